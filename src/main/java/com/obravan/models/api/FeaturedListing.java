/*
 * Carries one featured listing summary that Gson fills from the JSON keys named in each
 * annotation, and that Android can pass between components as a Parcelable. The CREATOR rebuilds
 * an instance through the Parcel constructor, which must read fields in exactly the order
 * writeToParcel writes them: image through roomType as strings with the Pricing object third, then
 * the two ints, then the booking flag as a byte.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FeaturedListing implements Parcelable {

    @SerializedName("image")
    public String image;
    @SerializedName("listing_id")
    public String listingId;
    @SerializedName("pricing")
    public Pricing pricing;
    @SerializedName("title")
    public String title;
    @SerializedName("discount_type")
    public String discountType;
    @SerializedName("location")
    public String location;
    @SerializedName("url")
    public String url;
    @SerializedName("bedrooms")
    public String bedrooms;
    @SerializedName("accommodates")
    public String accommodates;
    @SerializedName("room_type")
    public String roomType;
    @SerializedName("reviews_count")
    public int reviewCount;
    @SerializedName("rating")
    public int rating;
    @SerializedName("instant_booking")
    public boolean instantBookable;

    /**
     * Android looks up this static field by name to unparcel the class; both methods only delegate
     * to the constructor or an array of the requested size.
     */
    public static final Creator<FeaturedListing> CREATOR = new Creator<FeaturedListing>() {
        @Override
        public FeaturedListing createFromParcel(Parcel source) {
            return new FeaturedListing(source);
        }

        @Override
        public FeaturedListing[] newArray(int size) {
            return new FeaturedListing[size];
        }
    };

    public FeaturedListing(Parcel source) {

        image = source.readString();
        listingId = source.readString();
        // Uses Pricing's class loader so the nested Parcelable can be rebuilt; a null pricing
        // written by writeParcelable comes back as null.
        pricing = source.readParcelable(Pricing.class.getClassLoader());
        title = source.readString();
        discountType = source.readString();
        location = source.readString();
        url = source.readString();
        bedrooms = source.readString();
        accommodates = source.readString();
        roomType = source.readString();
        reviewCount = source.readInt();
        rating = source.readInt();
        // The flag travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        instantBookable = source.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image);
        dest.writeString(listingId);
        dest.writeParcelable(pricing, flags);
        dest.writeString(title);
        dest.writeString(discountType);
        dest.writeString(location);
        dest.writeString(url);
        dest.writeString(bedrooms);
        dest.writeString(accommodates);
        dest.writeString(roomType);
        dest.writeInt(reviewCount);
        dest.writeInt(rating);
        dest.writeByte((byte) (instantBookable ? 1 : 0));
    }
}
