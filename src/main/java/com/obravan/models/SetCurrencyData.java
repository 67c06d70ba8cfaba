package com.obravan.models;

import com.google.gson.annotations.SerializedName;

/**
 * Model for a deserialized set-currency response
 */

public class SetCurrencyData {
    /**
     * Both fields stay null when their keys are absent from the response.
     */
    @SerializedName("update_status")
    public String update_status;

    @SerializedName("message")
    public String message;
}
