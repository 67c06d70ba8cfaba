/*
 * Summarizes one listing shown on a user profile. Gson reads it from JSON, and it is parceled so
 * it can travel inside ProfileData lists through writeTypedList and readTypedList. Its fields are
 * written and read in one fixed order, with a nested Pricing in the middle.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Contains information about user's listing related details
 */
public class ProfileListing implements Parcelable {

    @SerializedName("listing_id")
    public String listingId;

    @SerializedName("title")
    public String listingTitle;

    @SerializedName("city")
    public String city;

    @SerializedName("country")
    public String country;

    @SerializedName("room_type")
    public String roomType;

    /**
     * Bedroom and guest counts are typed as strings, so any arithmetic on them needs parsing
     * first.
     */
    @SerializedName("bedrooms")
    public String bedrooms;

    @SerializedName("accommodates")
    public String accommodates;

    @SerializedName("pricing")
    public Pricing priceDetails;

    @SerializedName("total_review")
    public int total_review;

    @SerializedName("image")
    public String image;

    @SerializedName("rating")
    public float rating;

    public ProfileListing(Parcel in) {
        listingId = in.readString();
        listingTitle = in.readString();
        city = in.readString();
        country = in.readString();
        roomType = in.readString();
        bedrooms = in.readString();
        accommodates = in.readString();
        // The Pricing is nested with its own class name and fields. A null priceDetails is written
        // as a null marker and read back as null.
        priceDetails = in.readParcelable(Pricing.class.getClassLoader());
        total_review = in.readInt();
        image = in.readString();
        rating = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(listingId);
        dest.writeString(listingTitle);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(roomType);
        dest.writeString(bedrooms);
        dest.writeString(accommodates);
        dest.writeParcelable(priceDetails, flags);
        dest.writeInt(total_review);
        dest.writeString(image);
        dest.writeFloat(rating);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * ProfileData passes this CREATOR to readTypedList to rebuild each listing.
     */
    public static final Creator<ProfileListing> CREATOR = new Creator<ProfileListing>() {
        @Override
        public ProfileListing createFromParcel(Parcel in) {
            return new ProfileListing(in);
        }

        @Override
        public ProfileListing[] newArray(int size) {
            return new ProfileListing[size];
        }
    };
}
