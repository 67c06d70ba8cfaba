/*
 * Holds the booking details attached to a conversation, such as stay dates, guest count, guest and
 * host Pricing, coupon, order and space ids, and the procState of the request. Gson fills it, and
 * it is passed as a Parcelable. isReply, isInquiry and isOffer read procState directly, matching
 * text in any letter case and returning false when it is null. The Parcel constructor and
 * writeToParcel must agree on one field order, with guests sent as a nullable value and both
 * prices as nested Parcelables.
 */
package com.obravan.models.api.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.obravan.models.api.Pricing;

public class MetaData implements Parcelable{

    @SerializedName("ch_in")
    public String checkinDate;

    @SerializedName("ch_out")
    public String checkoutDate;

    @SerializedName("code")
    public String code;

    @SerializedName("coupon_id")
    public String couponId;

    @SerializedName("created_at")
    public String createdTimestamp;

    @SerializedName("created_by")
    public String createdBy;

    /**
     * Boxed, so a response without guests leaves it null; writeValue and readValue keep that null
     * across parcelling.
     */
    @SerializedName("guests")
    public Integer guests;

    @SerializedName("guest_price")
    public Pricing guestPrice;

    @SerializedName("host_price")
    public Pricing hostPrice;


    @SerializedName("order_id")
    public String orderId;

    @SerializedName("proc_state")
    public String procState;

    @SerializedName("referrer")
    public String referrer;

    @SerializedName("region")
    public String region;

    @SerializedName("space_id")
    public String spaceId;

    @SerializedName("type")
    public String type;

    @SerializedName("updated_at")
    public String updatedTimestamp;

    @SerializedName("_id")
    public String id;

    @SerializedName("_rev")
    public String rev;

    public boolean isReply()
    {
        // The null check comes first, so a missing procState yields false; "REPLY" or "Reply" also
        // count.
        return this.procState != null && this.procState.equalsIgnoreCase("reply");
    }
    public boolean isInquiry()
    {
        return this.procState != null && this.procState.equalsIgnoreCase("inquiry");
    }

    public boolean isOffer()
    {
        return this.procState != null && this.procState.equalsIgnoreCase("offer");
    }

    /**
     * Each read takes the next value in the sequence writeToParcel wrote, so changing the order or
     * type of one field in only one of the two methods shifts every field after it.
     */
    public MetaData(Parcel parcel)
    {
        this.checkinDate = parcel.readString();
        this.checkoutDate = parcel.readString();
        this.code = parcel.readString();
        this.couponId = parcel.readString();
        this.createdTimestamp = parcel.readString();
        this.createdBy = parcel.readString();
        // guests travels as a nullable Integer value between createdBy and guestPrice.
        this.guests = (Integer) parcel.readValue(Integer.class.getClassLoader());
        // guestPrice is read before hostPrice, matching the write order; swapping either pair
        // would exchange the two prices.
        this.guestPrice = parcel.readParcelable(Pricing.class.getClassLoader());
        this.hostPrice = parcel.readParcelable(Pricing.class.getClassLoader());
        this.orderId = parcel.readString();
        this.procState = parcel.readString();
        this.referrer = parcel.readString();
        this.region = parcel.readString();
        this.spaceId = parcel.readString();
        this.type = parcel.readString();
        this.updatedTimestamp = parcel.readString();
        this.id = parcel.readString();
        this.rev = parcel.readString();
    }

    public static final Parcelable.Creator<MetaData> CREATOR = new Parcelable.Creator<MetaData>() {
        public MetaData createFromParcel(Parcel in) {
            return new MetaData(in);
        }

        public MetaData[] newArray(int size) {
            return new MetaData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.checkinDate);
        dest.writeString(this.checkoutDate);
        dest.writeString(this.code);
        dest.writeString(this.couponId);
        dest.writeString(this.createdTimestamp);
        dest.writeString(this.createdBy);
        // writeValue stores a type tag with the number, so a null guests value survives the trip,
        // which writeInt could not do.
        dest.writeValue(this.guests);
        dest.writeParcelable(this.guestPrice,flags);
        dest.writeParcelable(this.hostPrice,flags);
        dest.writeString(this.orderId);
        dest.writeString(this.procState);
        dest.writeString(this.referrer);
        dest.writeString(this.region);
        dest.writeString(this.spaceId);
        dest.writeString(this.type);
        dest.writeString(this.updatedTimestamp);
        dest.writeString(this.id);
        dest.writeString(this.rev);
    }
}
