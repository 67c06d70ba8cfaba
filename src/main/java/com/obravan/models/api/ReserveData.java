/*
 * Holds the reply to placing an order on a listing: creation and coupon flags, messages, the order
 * id, guest pricing, three URLs and a payment map. Gson fills it from JSON, and as a Parcelable it
 * can pass between components. The constructor reads fields in the order writeToParcel writes
 * them. The payment map comes last and uses Parcel's generic map encoding.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains information fields related to order placed at property listing.
 */
public class ReserveData implements Parcelable {

    @SerializedName("order_created")
    public boolean isOrderCreated;

    @SerializedName("status")
    public boolean status;

    @SerializedName("message")
    public String message;

    @SerializedName("is_couponcode_valid")
    public boolean isCouponCodeValid;

    @SerializedName("couponcode_message")
    public String couponCodeMessage;

    @SerializedName("order_id")
    public String orderId;

    @SerializedName("guest_pricing")
    public Pricing guestPricing;

    /**
     * The submit, success and failure URLs are held as plain strings and are not checked here.
     */
    @SerializedName("submit_url")
    public String submitUrl;

    @SerializedName("success_url")
    public String success_url;

    @SerializedName("failure_url")
    public String failure_url;

    @SerializedName("instant_booking")
    public boolean instantBookable;

    /**
     * Maps String keys to String values. Parcel's map routines store each value with a type tag,
     * so only types Parcel can write may be stored.
     */
    @SerializedName("payment")
    public Map<String, String> paymentInfo;

    public ReserveData(Parcel in) {
        isOrderCreated = in.readByte() != 0;
        status = in.readByte() != 0;
        message = in.readString();
        isCouponCodeValid = in.readByte() != 0;
        couponCodeMessage = in.readString();
        orderId = in.readString();
        guestPricing = in.readParcelable(Pricing.class.getClassLoader());
        submitUrl = in.readString();
        success_url = in.readString();
        failure_url = in.readString();
        instantBookable = in.readByte() != 0;
        // readMap adds entries to a map it is given, so a fresh HashMap is created first. The
        // String class loader is passed for loading values, which here are plain strings.
        paymentInfo = new HashMap<>();
        in.readMap(paymentInfo, String.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isOrderCreated ? 1 : 0));
        dest.writeByte((byte) (status ? 1 : 0));
        dest.writeString(message);
        dest.writeByte((byte) (isCouponCodeValid ? 1 : 0));
        dest.writeString(couponCodeMessage);
        dest.writeString(orderId);
        dest.writeParcelable(guestPricing, flags);
        dest.writeString(submitUrl);
        dest.writeString(success_url);
        dest.writeString(failure_url);
        dest.writeByte((byte) (instantBookable ? 1 : 0));
        dest.writeMap(paymentInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReserveData> CREATOR = new Creator<ReserveData>() {
        @Override
        public ReserveData createFromParcel(Parcel in) {
            return new ReserveData(in);
        }

        @Override
        public ReserveData[] newArray(int size) {
            return new ReserveData[size];
        }
    };
}
