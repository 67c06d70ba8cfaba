/*
 * Wraps one Pricing together with availability, coupon-check and instant-booking flags from a
 * pricing reply. It parcels them in a fixed order that the constructor reads back the same way.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Contains information about the pricing of property listing
 */
public class PricingResult implements Parcelable {

    @SerializedName("pricing")
    public Pricing pricing;

    @SerializedName("availability")
    public boolean available;

    @SerializedName("is_couponcode_valid")
    public boolean is_couponcode_valid;

    @SerializedName("couponcode_message")
    public String couponcode_message;

    @SerializedName("message")
    public String message;

    @SerializedName("instant_bookable")
    public boolean instant_bookable;

    public PricingResult(Parcel in) {
        // readParcelable first reads the class name that writeParcelable stored, so a null pricing
        // comes back as null. The Pricing class loader lets it resolve that class.
        pricing = in.readParcelable(Pricing.class.getClassLoader());
        // Each boolean is one byte, written as 1 or 0 and read back as true for any non-zero
        // value.
        available = in.readByte() != 0;
        is_couponcode_valid = in.readByte() != 0;
        couponcode_message = in.readString();
        message = in.readString();
        instant_bookable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(pricing, flags);
        dest.writeByte((byte) (available ? 1 : 0));
        dest.writeByte((byte) (is_couponcode_valid ? 1 : 0));
        dest.writeString(couponcode_message);
        dest.writeString(message);
        dest.writeByte((byte) (instant_bookable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel code uses this CREATOR to rebuild a PricingResult, so its name and its public static
     * form are required.
     */
    public static final Creator<PricingResult> CREATOR = new Creator<PricingResult>() {
        @Override
        public PricingResult createFromParcel(Parcel in) {
            return new PricingResult(in);
        }

        @Override
        public PricingResult[] newArray(int size) {
            return new PricingResult[size];
        }
    };
}
