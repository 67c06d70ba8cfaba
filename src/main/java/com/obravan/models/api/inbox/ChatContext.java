/*
 * Summary of a chat thread's booking context: sender, space status, dates, pricing and coupon
 * flags, decoded by Gson from the JSON keys shown. It is passed between components as a
 * Parcelable. writeToParcel and the Parcel constructor walk the fields in one shared order, which
 * is roughly alphabetical by field name rather than declaration order. Nested MetaData and Pricing
 * objects ride inside the same parcel.
 */
package com.obravan.models.api.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.obravan.models.api.Pricing;

public class ChatContext implements Parcelable {

    /**
     * Primitive booleans default to false when the JSON key is absent, so false also means "not
     * sent".
     */
    @SerializedName("sender_current_user")
    public boolean isSenderTheCurrentUser;

    @SerializedName("sender_id")
    public String senderId;

    @SerializedName("sender_image")
    public String senderImageUrl;

    @SerializedName("sender_name")
    public String senderName;

    @SerializedName("space_is_active")
    public boolean isSpaceActive;

    @SerializedName("space_is_instant_bookable")
    public boolean spaceIsInstantBookable;

    @SerializedName("space_is_available")
    public boolean isSpaceAvailable;

    @SerializedName("state")
    public String state;

    @SerializedName("proc_state")
    public String procState;

    /**
     * guests and nights are boxed so a missing value stays null; they are written with writeValue
     * for that reason.
     */
    @SerializedName("guests")
    public Integer guests;

    @SerializedName("ch_dates")
    public String checkinDates;

    @SerializedName("nights")
    public Integer nights;

    /**
     * Prices are kept as the strings the server sends; no number parsing happens here.
     */
    @SerializedName("discounted_price")
    public String discountedPrice;

    @SerializedName("regular_price")
    public String regularPrice;

    @SerializedName("discount_coupon_exists")
    public boolean isDiscountCouponExists;

    @SerializedName("discount_coupon_expired")
    public boolean isDiscountCouponExpired;

    @SerializedName("is_complete")
    public boolean isComplete;

    /**
     * Nested Parcelables; either may be null, since writeParcelable accepts null and
     * readParcelable returns it.
     */
    @SerializedName("metadata")
    public MetaData metadata;

    @SerializedName("price")
    public Pricing price;

    @SerializedName("orig_subtotal_price")
    public String origSubtotalPrice;

    @SerializedName("orig_currency")
    public String origCurrency;

    @SerializedName("subtotal_price")
    public String subtotalPrice;

    @SerializedName("total_nightly_price")
    public String totalNightlyPrice;

    @SerializedName("time_ago")
    public String timeStamp;

    /**
     * Booleans go out as one byte each, 1 for true and 0 for false, because the fields are
     * primitive. Adding, removing or reordering any write here must be matched in the Parcel
     * constructor, or every later field will be read from the wrong position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(checkinDates);
        dest.writeString(discountedPrice);
        dest.writeByte(this.isDiscountCouponExists ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isDiscountCouponExpired ? (byte) 1 : (byte) 0);
        dest.writeValue(guests);
        dest.writeByte(this.isComplete ? (byte) 1 : (byte) 0);
        // flags are forwarded so the nested objects see the same write context as this one.
        dest.writeParcelable(metadata, flags);
        dest.writeValue(nights);
        dest.writeString(origCurrency);
        dest.writeString(origSubtotalPrice);
        dest.writeParcelable(price, flags);
        dest.writeString(procState);
        dest.writeString(regularPrice);
        dest.writeByte(this.isSenderTheCurrentUser ? (byte) 1 : (byte) 0);
        dest.writeString(senderId);
        dest.writeString(senderImageUrl);
        dest.writeString(senderName);
        dest.writeByte(this.isSpaceActive ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSpaceAvailable ? (byte) 1 : (byte) 0);
        dest.writeString(state);
        dest.writeString(subtotalPrice);
        dest.writeString(timeStamp);
        dest.writeString(totalNightlyPrice);
        // Written last even though it is declared near the top; the constructor reads it last too.
        dest.writeByte(this.spaceIsInstantBookable ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ChatContext> CREATOR =
            new Parcelable.Creator<ChatContext>() {
                @Override
                public ChatContext createFromParcel(Parcel source) {
                    return new ChatContext(source);
                }

                @Override
                public ChatContext[] newArray(int count) {
                    return new ChatContext[count];
                }
            };

    /**
     * Reads in the same order as writeToParcel. Any nonzero byte counts as true, so the 1 and 0
     * written there decode back to true and false.
     */
    public ChatContext(Parcel in) {
        checkinDates = in.readString();
        discountedPrice = in.readString();

        isDiscountCouponExists = in.readByte() != 0;
        isDiscountCouponExpired = in.readByte() != 0;
        guests = (Integer) in.readValue(Integer.class.getClassLoader());
        isComplete = in.readByte() != 0;
        // The class loaders let the nested Parcelable types be found when the parcel is read in
        // another component.
        metadata = in.readParcelable(MetaData.class.getClassLoader());
        nights = (Integer) in.readValue(Integer.class.getClassLoader());
        origCurrency = in.readString();
        origSubtotalPrice = in.readString();
        price = in.readParcelable(Pricing.class.getClassLoader());
        procState = in.readString();
        regularPrice = in.readString();
        isSenderTheCurrentUser = in.readByte() != 0;
        senderId = in.readString();
        senderImageUrl = in.readString();
        senderName = in.readString();

        isSpaceActive = in.readByte() != 0;
        isSpaceAvailable = in.readByte() != 0;

        state = in.readString();
        subtotalPrice = in.readString();
        timeStamp = in.readString();
        totalNightlyPrice = in.readString();
        spaceIsInstantBookable = in.readByte() != 0;
    }

}
