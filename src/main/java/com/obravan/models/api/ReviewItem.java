/*
 * Gson target for one review entry in a paged list. It has a ratings map of names to text values,
 * and the review's context is given by the ctx, ctx_id and ctx_owner keys.
 */
package com.obravan.models.api;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ReviewItem {

    /**
     * Gson leaves this null when the JSON has no ratings key, so readers must check before
     * iterating.
     */
    @SerializedName("ratings")
    public Map<String, String> ratings;

    @SerializedName("body")
    public String reviewText;

    @SerializedName("reviewer")
    public String reviewerId;

    @SerializedName("created_at")
    public String createdTime;

    @SerializedName("ctx")
    public String reviewContext;

    @SerializedName("ctx_id")
    public String reviewContextId;

    @SerializedName("ctx_owner")
    public String reviewContextOwner;

    @SerializedName("reviewer_name")
    public String reviewerName;

    @SerializedName("reviewer_first_name")
    public String reviewerFirstName;

    @SerializedName("reviewer_last_name")
    public String reviewerLastName;

    @SerializedName("reviewer_profile_image")
    public String reviewerImage;

    public ReviewItem() {

    }
}
