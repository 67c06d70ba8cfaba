/*
 * Pairs a host's id and name from a search listing. Both travel through a Parcel as two strings,
 * which the Parcel constructor reads back in the same order.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SearchListingHost implements Parcelable{

    @SerializedName("id")
    public String hostId;

    @SerializedName("name")
    public String name;

    /**
     * The id is stored in hostId, which SearchListing.getHostID returns.
     */
    public SearchListingHost(String id, String name) {
        this.hostId = id;
        this.name = name;
    }

    public SearchListingHost(Parcel in) {
        hostId = in.readString();
        name = in.readString();
    }

    public static final Creator<SearchListingHost> CREATOR = new Creator<SearchListingHost>() {
        @Override
        public SearchListingHost createFromParcel(Parcel in) {
            return new SearchListingHost(in);
        }

        @Override
        public SearchListingHost[] newArray(int size) {
            return new SearchListingHost[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // hostId is written first and name second, and the Parcel constructor must keep this
        // order.
        dest.writeString(hostId);
        dest.writeString(name);
    }
}
