/*
 * Carries two image URLs that Gson fills from large_size and full_size and that can be passed
 * between Android components as a Parcel.
 */
package com.obravan.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Images implements Parcelable {

    @SerializedName("large_size")
    public String largeSize;

    @SerializedName("full_size")
    public String fullSize;

    public Images(String largeSize, String fullSize){
        this.largeSize = largeSize;
        this.fullSize = fullSize;
    }

    /**
     * Reads the strings in the same order writeToParcel writes them; if the two orders differed,
     * the URLs would be swapped.
     */
    public Images(Parcel in ) {
        this.largeSize = in.readString();
        this.fullSize = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(largeSize);
        out.writeString(fullSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Images> CREATOR = new Parcelable.Creator<Images>() {
        public Images createFromParcel(Parcel in) {
            return new Images(in);
        }

        public Images[] newArray(int size) {
            return new Images[size];
        }
    };
}
