/*
 * Different endpoints fill different keys. Gson leaves any key absent from a reply at its default:
 * false for the booleans and null for the map and the message.
 */
package com.obravan.models.api;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

// Holds the currencies, status flags and message returned by certain API endpoints.
public class ResponseHolder {
    @SerializedName("currency_description")
    public Map<String, String> currencies;

    @SerializedName("message_delivery_status")
    public boolean messageDeliveryStatus;

    @SerializedName("upload_status")
    public boolean imageUploaded;

    @SerializedName("update_status")
    public boolean statusUpdated;

    @SerializedName("review_submited")
    public boolean isReviewSubmitted;

    @SerializedName("message")
    public String message;
}
