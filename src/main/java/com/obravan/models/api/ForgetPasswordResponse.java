package com.obravan.models.api;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to a password-reset request: whether the reset mail went out, the server message, and
 * for an account that was only preregistered, its state and the user's details.
 */
public class ForgetPasswordResponse {
    @SerializedName("reset_flag")
    public boolean resetFlag;

    @SerializedName("message")
    public String message;

    @SerializedName("user_state")
    public String userState;

    @SerializedName("user_details")
    public User userDetails;
}
