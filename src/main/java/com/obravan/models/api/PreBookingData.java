/*
 * Holds the user's phone country code and number, a cancellation policy, a table of country codes
 * and a status flag from the API, and carries them through a Parcel. The nested country code lists
 * have no single Parcel call, so writeToParcel writes their count and then each inner list, and
 * the constructor reads them back the same way.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PreBookingData implements Parcelable {


    @SerializedName("user_country_code")
    public String userCountryCode;

    @SerializedName("user_phone_no")
    public String userPhoneNo;

    @SerializedName("cancellation_policy")
    public CancellationPolicy cancellationPolicy;

    @SerializedName("country_codes")
    public ArrayList<ArrayList<String>> countryCodes;

    @SerializedName("status")
    public boolean Status;


    public static final Creator<PreBookingData> CREATOR = new Creator<PreBookingData>() {
        @Override
        public PreBookingData createFromParcel(Parcel source) {
            return new PreBookingData(source);
        }

        @Override
        public PreBookingData[] newArray(int size) {
            return new PreBookingData[size];
        }
    };

    public PreBookingData(Parcel source) {
        super();
        // Status is the first value on both sides; moving it on one side only would shift every
        // later read.
        Status = source.readByte() != 0;
        userCountryCode = source.readString();
        userPhoneNo = source.readString();
        cancellationPolicy = source.readParcelable(CancellationPolicy.class.getClassLoader());
        countryCodes = new ArrayList<>();
        int size = source.readInt();
        for(int i = 0; i < size; i++) {

            ArrayList<String> cc = new ArrayList<>();
            source.readStringList(cc);
            countryCodes.add(cc);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (Status ? 1 : 0));
        dest.writeString(userCountryCode);
        dest.writeString(userPhoneNo);
        dest.writeParcelable(cancellationPolicy, flags);
        // A null table is written as a count of 0, so it comes back as an empty list rather than
        // null.
        int size = 0;
        if (countryCodes != null) {
            size = countryCodes.size();
        }
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            dest.writeStringList(countryCodes.get(i));
        }
    }
}
