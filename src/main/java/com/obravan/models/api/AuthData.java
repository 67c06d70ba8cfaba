/*
 * Holds the server's authentication reply, which Gson parses from the JSON keys named in the
 * annotations, and offers a constructor for building one locally from a validity flag and a token.
 * Keys missing from the JSON leave fields at false, null or 0, and the boolean accessors report
 * those defaults directly.
 */
package com.obravan.models.api;

import com.google.gson.annotations.SerializedName;

public class AuthData {

    @SerializedName("valid")
    private boolean isValid;

    @SerializedName("token")
    private String authToken;

    @SerializedName("type")
    public String userType;

    @SerializedName("profile_image")
    public String profileImageUrl;

    @SerializedName("email")
    public String email;

    @SerializedName("firebase_token_v2")
    public String firebaseToken;

    @SerializedName("user_notify_count")
    public int userNotificationCount;

    @SerializedName("country_code")
    public String countryCode;

    @SerializedName("name")
    public String name;

    @SerializedName("userid")
    public String userId;

    @SerializedName("signin_status")
    private boolean isSignedIn;

    @SerializedName("signup_status")
    private boolean isSignedup;

    @SerializedName("status")
    private boolean status;

    @SerializedName("message")
    public String message;

    @SerializedName("url")
    public String killswitchURL;

    public AuthData(boolean isValid, String authToken) {
        this.isValid = isValid;
        this.authToken = authToken;
    }

    public boolean isTokenValid() {
        return isValid;
    }

    public String getAuthToken() {
        return authToken;
    }

    /**
     * Signed in requires both a non-null token and signin_status true; either one alone returns
     * false.
     */
    public boolean userSignedIn() {
        return authToken != null && isSignedIn;
    }

    public boolean userSignedUp() {

        return isSignedup;
    }

    /**
     * Reports the status key as it is, with no other check.
     */
    public boolean userLoggedOut() {
        return status;
    }

    /**
     * True only when url is non-empty; null or "" returns false.
     */
    public boolean isMigratedUser() {
        return killswitchURL != null && !killswitchURL.isEmpty();
    }
}
