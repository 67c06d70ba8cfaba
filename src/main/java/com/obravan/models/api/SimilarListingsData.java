/*
 * Gson target for a listing shown as similar to another. getLocation caches a "city, country"
 * string, and getListing copies the basic fields into an inbox Listing.
 */
package com.obravan.models.api;

import com.google.gson.annotations.SerializedName;
import com.obravan.models.api.inbox.Listing;

public class SimilarListingsData {

    @SerializedName("listing_id")
    public String listingId;

    @SerializedName("title")
    public String title;

    @SerializedName("rating")
    public float rating;

    public boolean isActive;

    @SerializedName("city")
    public String city;

    @SerializedName("country")
    public String country;

    @SerializedName("image")
    public String imageUrl;

    @SerializedName("lat")
    public String latitude;

    @SerializedName("long")
    public String longitude;

    @SerializedName("room_type")
    public String roomType;

    @SerializedName("accommodates")
    public String accommodates;

    /**
     * Kept as a string here, whereas SearchListing stores bedrooms as an int.
     */
    @SerializedName("bedrooms")
    public String bedrooms;

    @SerializedName("address")
    public String address;

    @SerializedName("address_line1")
    public String addressLine1;

    @SerializedName("address_line2")
    public String addressLine2;

    @SerializedName("zip")
    public String zipCode;

    @SerializedName("pricing")
    public Pricing pricing;

    @SerializedName("house_rules")
    public String houseRules;

    @SerializedName("total_review_count")
    public int totalReviewCount;

    @SerializedName("cleaning_fees_policy")
    public String cleaningFeesPolicy;

    private String location;


    public String getImageUrl(){
        return imageUrl;
    }

    /**
     * Only null parts are skipped here, with no StringUtils check. City "Porto" and country
     * "Portugal" give "Porto, Portugal", while an empty city yields just "Portugal" because no
     * separator follows empty text. The result is cached and is never null.
     */
    public String getLocation() {
        if (location != null) {
            return location;
        }
        location = "";
        if (city != null) {
            location = city;
        }

        if (country != null) {
            location += (location.isEmpty() ? "" : ", ") + country;
        }
        return location;
    }

    /**
     * Builds a new Listing on each call. pricing is assigned by reference, so both objects share
     * one Pricing, and other Listing fields keep whatever Listing's constructor sets.
     */
    public Listing getListing() {
            Listing listing = new Listing();
            listing.listingId = listingId;
            listing.listingName = title;
            listing.city = city;
            listing.country = country;
            listing.price = pricing;
            listing.imageUrl = imageUrl;
            return listing;
    }
}
