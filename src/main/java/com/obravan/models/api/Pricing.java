/*
 * Models one price quote for a listing stay. Gson reads it from JSON through the SerializedName
 * keys, and as a Parcelable it can cross Android component boundaries. A Parcel holds no field
 * names, so the Parcel constructor and writeToParcel must handle the same fields in the same order
 * with the same types. A field added to only one side corrupts every value read after it. Other
 * models in this package nest it with writeParcelable and readParcelable.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Contains information about the pricing details of property listing
 */
public class Pricing implements Parcelable {

    @SerializedName("currency")
    public String currency;

    @SerializedName("guests")
    public int guests;

    @SerializedName("nights")
    public int nights;

    @SerializedName("regular_nightly_price")
    public float regularNightlyPrice;

    @SerializedName("discounted_nightly_price")
    public float discountedNightlyPrice;

    @SerializedName("total_nightly_price")
    public float totalNightlyPrice;

    @SerializedName("total_discount")
    public float totalDiscount;

    /**
     * Filled from additional_guests_fee. The next field comes from the separate key
     * additional_guest_fee, and the two are parceled one after the other, so their order must
     * match in both methods.
     */
    @SerializedName("additional_guests_fee")
    public float additionalGuestsFee;

    @SerializedName("additional_guest_fee")
    public float additionalGuestFee;


    @SerializedName("cleaning_fee")
    public float cleaningFee;

    @SerializedName("service_fee")
    public float serviceFee;

    @SerializedName("security_deposit")
    public float securityDepositAmount;

    @SerializedName("subtotal_price")
    public float subTotalPrice;

    @SerializedName("total_price")
    public float totalPrice;

    @SerializedName("total_display_price")
    public float totalDisplayPrice;

    @SerializedName("subtotal_display_price")
    public float subTotalDisplayPrice;

    @SerializedName("nightly_display_price")
    public float nightlyDisplayPrice;

    @SerializedName("discount_given")
    public boolean isDiscounted;

    @SerializedName("special_price_flag")
    public boolean isSpecialPrice;

    @SerializedName("discount_type")
    public String discountType;

    /**
     * Check-in and check-out dates stay as the raw strings from the reply; nothing here parses
     * them.
     */
    @SerializedName("ch_in")
    public String checkinDate;

    @SerializedName("ch_out")
    public String checkoutDate;

    @SerializedName("subtotal_strike_price")
    public float subtotalStrikePrice;

    @SerializedName("total_strike_price")
    public float totalStrikePrice;

    @SerializedName("nightly_strike_price")
    public float nightlyStrikePrice;

    /**
     * Rebuilds a Pricing from a Parcel written by writeToParcel. Each read takes the next value in
     * turn, so this sequence must mirror writeToParcel exactly, field for field and type for type.
     */
    public Pricing(Parcel in) {
        currency = in.readString();
        guests = in.readInt();
        nights = in.readInt();
        regularNightlyPrice = in.readFloat();
        discountedNightlyPrice = in.readFloat();
        totalNightlyPrice = in.readFloat();
        totalDiscount = in.readFloat();
        additionalGuestsFee = in.readFloat();
        additionalGuestFee = in.readFloat();
        cleaningFee = in.readFloat();
        serviceFee = in.readFloat();
        securityDepositAmount = in.readFloat();
        subTotalPrice = in.readFloat();
        totalPrice = in.readFloat();
        totalDisplayPrice = in.readFloat();
        subTotalDisplayPrice = in.readFloat();
        nightlyDisplayPrice = in.readFloat();
        // Booleans travel as one byte each, written as 1 or 0, and any non-zero byte reads back as
        // true.
        isDiscounted = in.readByte() != 0;
        isSpecialPrice = in.readByte() != 0;
        discountType = in.readString();
        checkinDate = in.readString();
        checkoutDate = in.readString();
        subtotalStrikePrice = in.readFloat();
        totalStrikePrice = in.readFloat();
        nightlyStrikePrice = in.readFloat();
    }

    /**
     * Writes all 25 fields in the exact order the constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(currency);
        dest.writeInt(guests);
        dest.writeInt(nights);
        dest.writeFloat(regularNightlyPrice);
        dest.writeFloat(discountedNightlyPrice);
        dest.writeFloat(totalNightlyPrice);
        dest.writeFloat(totalDiscount);
        dest.writeFloat(additionalGuestsFee);
        dest.writeFloat(additionalGuestFee);
        dest.writeFloat(cleaningFee);
        dest.writeFloat(serviceFee);
        dest.writeFloat(securityDepositAmount);
        dest.writeFloat(subTotalPrice);
        dest.writeFloat(totalPrice);
        dest.writeFloat(totalDisplayPrice);
        dest.writeFloat(subTotalDisplayPrice);
        dest.writeFloat(nightlyDisplayPrice);
        dest.writeByte((byte) (isDiscounted ? 1 : 0));
        dest.writeByte((byte) (isSpecialPrice ? 1 : 0));
        dest.writeString(discountType);
        dest.writeString(checkinDate);
        dest.writeString(checkoutDate);
        dest.writeFloat(subtotalStrikePrice);
        dest.writeFloat(totalStrikePrice);
        dest.writeFloat(nightlyStrikePrice);
    }

    /**
     * Returning 0 declares that the Parcel carries no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this public static field by the name CREATOR when a Pricing is read with
     * readParcelable or readTypedList. newArray only allocates an empty array of the given size.
     */
    public static final Creator<Pricing> CREATOR = new Creator<Pricing>() {
        @Override
        public Pricing createFromParcel(Parcel in) {
            return new Pricing(in);
        }

        @Override
        public Pricing[] newArray(int size) {
            return new Pricing[size];
        }
    };
}
