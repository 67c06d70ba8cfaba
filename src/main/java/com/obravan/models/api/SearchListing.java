/*
 * Describes one listing from a search response, filled by Gson and passed between components as a
 * Parcelable with nested Pricing and SearchListingHost parcelables. getLocation builds a
 * comma-joined place string from city, state and country and caches it in location. That cache is
 * parcelled too, so a rebuilt copy keeps it. The Parcel constructor and writeToParcel must keep
 * the same field order. bookingPeriod is left out of the Parcel, so a copy rebuilt from one has it
 * null.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.obravan.utility.StringUtils;

import java.util.ArrayList;

public class SearchListing implements Parcelable {

    @SerializedName("listing_id")
    public String listingId;

    @SerializedName("title")
    public String title;

    @SerializedName("city")
    public String city;

    @SerializedName("country")
    public String country;

    @SerializedName("bedrooms")
    public int bedrooms;

    @SerializedName("accommodates")
    public String accommodates;

    @SerializedName("room_type")
    public String roomType;

    @SerializedName("cover_image")
    public String coverImageUrl;

    @SerializedName("small_image")
    public String smallImageUrl;

    @SerializedName("thumb_image")
    public String thumbImageUrl;

    @SerializedName("total_review")
    public int totalReview;

    @SerializedName("pricing")
    public Pricing pricing;

    /**
     * Elements are untyped, so Gson gives each one its default object mapping.
     */
    @SerializedName("booking_period")
    public ArrayList<Object> bookingPeriod;

    @SerializedName("state")
    public String state;

    @SerializedName("host")
    public SearchListingHost host;

    @SerializedName("lat")
    public String latitude;

    @SerializedName("long")
    public String longitude;

    @SerializedName("rating")
    public float rating;

    @SerializedName("instant_booking")
    public boolean instantBookable;

    /**
     * Cache for getLocation, where null means not built yet. Once set, it is not rebuilt even if
     * city, state or country change later.
     */
    private String location;

    /**
     * Reads in writeToParcel's order, in which state follows country rather than matching the
     * field declarations.
     */
    public SearchListing(Parcel in) {
        listingId = in.readString();
        title = in.readString();
        city = in.readString();
        country = in.readString();
        state = in.readString();
        bedrooms = in.readInt();
        accommodates = in.readString();
        roomType = in.readString();
        coverImageUrl = in.readString();
        smallImageUrl = in.readString();
        thumbImageUrl = in.readString();
        totalReview = in.readInt();
        // Nested objects are restored with their own class loaders. A null written by
        // writeParcelable comes back as null.
        pricing = in.readParcelable(Pricing.class.getClassLoader());
        host = in.readParcelable(SearchListingHost.class.getClassLoader());
        latitude = in.readString();
        longitude = in.readString();
        rating = in.readFloat();
        // The boolean travels as one byte, and any non-zero value counts as true.
        instantBookable = in.readByte() != 0;
        location = in.readString();
    }

    /**
     * Leaves bedrooms at 0 and accommodates and roomType null. location stays null, so the first
     * getLocation call computes it.
     */
    public SearchListing(String listingId, String title, String city, String country,String state, String coverImageUrl, String smallImageUrl, String thumbImageUrl, int totalReview, Pricing pricing, SearchListingHost host, ArrayList<Object> bookingPeriod, String latitude, String longitude, float rating, boolean instantBookable) {
        this.listingId = listingId;
        this.title = title;
        this.city = city;
        this.country = country;
        this.state = state;
        this.coverImageUrl = coverImageUrl;
        this.smallImageUrl = smallImageUrl;
        this.thumbImageUrl = thumbImageUrl;
        this.totalReview = totalReview;
        this.pricing = pricing;
        this.host = host;
        this.bookingPeriod = bookingPeriod;
        this.latitude = latitude;
        this.longitude = longitude;
        this.rating = rating;
        this.instantBookable = instantBookable;
    }

    /**
     * A part is used only when StringUtils.isValid accepts it, and ", " is added only after text
     * already in place. For example, city "Lyon", state rejected and country "France" give "Lyon,
     * France". If no part passes, "" is cached, and because it is non-null, later calls return it
     * without checking again.
     */
    public String getLocation() {
        if (location != null) {
            return location;
        }
        location = "";
        if (StringUtils.isValid(city)) {
            location = city;
        }
        if (StringUtils.isValid(state)) {
            location += (location.isEmpty() ? "" : ", ") + state;
        }
        if (StringUtils.isValid(country)) {
            location += (location.isEmpty() ? "" : ", ") + country;
        }
        return location;
    }

    public static final Creator<SearchListing> CREATOR = new Creator<SearchListing>() {
        @Override
        public SearchListing createFromParcel(Parcel in) {
            return new SearchListing(in);
        }

        @Override
        public SearchListing[] newArray(int size) {
            return new SearchListing[size];
        }
    };

    /**
     * Returns null when there is no host, instead of throwing.
     */
    public String getHostID(){
        String hostId = null;
        if (host != null) {
            hostId = host.hostId;
        }
        return hostId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(listingId);
        dest.writeString(title);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(state);
        dest.writeInt(bedrooms);
        dest.writeString(accommodates);
        dest.writeString(roomType);
        dest.writeString(coverImageUrl);
        dest.writeString(smallImageUrl);
        dest.writeString(thumbImageUrl);
        dest.writeInt(totalReview);
        // writeParcelable records the class with the contents, which is why the reader passes a
        // class loader.
        dest.writeParcelable(pricing, flags);
        dest.writeParcelable(host, flags);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeFloat(rating);
        dest.writeByte((byte) (instantBookable ? 1 : 0));
        // The cached location is written as well and is null if getLocation was never called.
        dest.writeString(location);
    }
}
