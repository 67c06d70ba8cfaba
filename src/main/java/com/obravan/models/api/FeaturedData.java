/*
 * Groups the featured banners and listings returned together under the banners and listings keys,
 * and passes them between components as a Parcelable made of two lists.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FeaturedData implements Parcelable {

    @SerializedName("banners")
    public List<FeaturedBanner> banners = new ArrayList<>();

    @SerializedName("listings")
    public List<FeaturedListing> listings = new ArrayList<>();

    // Base constructor for parcelable
    public FeaturedData(Parcel in) {
        // Reads listings before banners, matching writeToParcel, and rebuilds each list with its
        // element class's loader. A list written as null comes back as null, replacing the empty
        // default.
        this.listings = in.readArrayList(FeaturedListing.class.getClassLoader());
        this.banners = in.readArrayList(FeaturedBanner.class.getClassLoader());
    }

    public static final Creator<FeaturedData> CREATOR = new Creator<FeaturedData>() {
        @Override
        public FeaturedData createFromParcel(Parcel in) {
            return new FeaturedData(in);
        }

        @Override
        public FeaturedData[] newArray(int size) {
            return new FeaturedData[size];
        }
    };

    // Default method
    @Override
    public int describeContents() {
        return 0;
    }

    // Write required params to parcelable
    @Override
    public void writeToParcel(Parcel dest, int i) {
        // writeList serializes each element through Parcel.writeValue, so every element must be a
        // type Parcel can write, as FeaturedBanner is by implementing Parcelable.
        dest.writeList(this.listings);
        dest.writeList(this.banners);
    }
}
