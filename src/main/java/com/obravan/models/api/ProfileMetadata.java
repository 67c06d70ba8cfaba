/*
 * Holds a profile's response figures, membership date and phone details. It parcels them as two
 * ints followed by four strings, in the order the constructor reads them back. ProfileData nests
 * it with writeParcelable.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Contains user related metadata information
 */
public class ProfileMetadata implements Parcelable {

    @SerializedName("response_rate")
    public int responseRate;

    /**
     * responseTime is a plain int, while responseTimeText holds a separate string from the JSON;
     * neither is derived from the other here.
     */
    @SerializedName("response_time")
    public int responseTime;

    @SerializedName("member_since")
    public String memberSince;

    @SerializedName("phone_number")
    public String phoneNumber;

    @SerializedName("country_code")
    public String countryCode;

    @SerializedName("response_time_text")
    public String responseTimeText;

    public ProfileMetadata(Parcel in) {
        responseRate = in.readInt();
        responseTime = in.readInt();
        memberSince = in.readString();
        phoneNumber = in.readString();
        countryCode = in.readString();
        responseTimeText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(responseRate);
        dest.writeInt(responseTime);
        dest.writeString(memberSince);
        dest.writeString(phoneNumber);
        dest.writeString(countryCode);
        dest.writeString(responseTimeText);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel code looks up this CREATOR by name when ProfileData reads its metadata.
     */
    public static final Creator<ProfileMetadata> CREATOR = new Creator<ProfileMetadata>() {
        @Override
        public ProfileMetadata createFromParcel(Parcel in) {
            return new ProfileMetadata(in);
        }

        @Override
        public ProfileMetadata[] newArray(int size) {
            return new ProfileMetadata[size];
        }
    };
}
