/*
 * Holds four Gson-mapped fields: a listing status flag with its message, and an update status flag
 * with its message.
 */
package com.obravan.models.api;

import com.google.gson.annotations.SerializedName;

public class ListingActivateData {

    @SerializedName("listing_status")
    public boolean listingStatus;

    @SerializedName("message")
    public String message;

    @SerializedName("update_message")
    public String updateMessage;

    @SerializedName("update_status")
    public boolean updateStatus;
}
