/*
 * Describes a featured banner by its url plus a location id and an optional display label, parsed
 * from JSON or built in code. It is parcelled as three strings in the order url, location,
 * locationDisplay.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.obravan.utility.StringUtils;

public class FeaturedBanner implements Parcelable {

    @SerializedName("url")
    public String url;

    @SerializedName("location")
    public String location;

    @SerializedName("location_display")
    public String locationDisplay;

    // Base constructor for parcelable
    public FeaturedBanner(Parcel in) {
        this.url = in.readString();
        this.location = in.readString();
        this.locationDisplay = in.readString();
    }

    public static final Creator<FeaturedBanner> CREATOR = new Creator<FeaturedBanner>() {
        @Override
        public FeaturedBanner createFromParcel(Parcel in) {
            return new FeaturedBanner(in);
        }

        @Override
        public FeaturedBanner[] newArray(int size) {
            return new FeaturedBanner[size];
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
        dest.writeString(this.url);
        dest.writeString(this.location);
        dest.writeString(this.locationDisplay);
    }

    /**
     * The locationId argument is stored in the location field.
     */
    public FeaturedBanner(String url,
                          String locationId,
                          String locationDisplay) {
        this.url = url;
        this.location = locationId;
        this.locationDisplay = locationDisplay;
    }

    /**
     * Prefers the display label and falls back to the raw location, passing either through
     * StringUtils.toCapitalCase; returns "" when both are null. An empty label still wins over
     * location, because only null is checked.
     */
    public String getLocationDisplayText() {
        if (locationDisplay != null) {
            return StringUtils.toCapitalCase(locationDisplay);

        } else if (location != null) {
            return StringUtils.toCapitalCase(location);
        }
        return "";
    }
}
