/*
 * Booking request details attached to an inbox message. Gson fills the fields from the JSON keys,
 * and the Parcelable methods carry the object between Android components. writeToParcel and the
 * Parcel constructor must use the same field order.
 */
package com.obravan.models.api.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BookingInfo implements Parcelable {


    @SerializedName("id")
    public String id;

    @SerializedName("space_id")
    public String spaceId;

    @SerializedName("ch_in")
    public String checkinDate;

    @SerializedName("ch_out")
    public String checkoutDate;

    /**
     * Boxed Integer, so a booking without a guest count stays null instead of 0.
     */
    @SerializedName("people")
    public Integer people;

    @SerializedName("coupon")
    public String coupon;

    /**
     * The order is check-in, check-out, id, people, space id, coupon, not the order the fields are
     * declared in. The Parcel constructor must read them in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(checkinDate);
        dest.writeString(checkoutDate);
        dest.writeString(id);
        // writeValue records a type tag, so a null count survives the round trip; writeInt would
        // not allow null.
        dest.writeValue(people);
        dest.writeString(spaceId);
        dest.writeString(coupon);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BookingInfo> CREATOR =
            new Parcelable.Creator<BookingInfo>() {
                @Override
                public BookingInfo createFromParcel(Parcel source) {
                    return new BookingInfo(source);
                }

                @Override
                public BookingInfo[] newArray(int count) {
                    return new BookingInfo[count];
                }
            };

    /**
     * Mirrors writeToParcel step by step; readValue returns null or an Integer for people.
     */
    public BookingInfo(Parcel in) {
        checkinDate = in.readString();
        checkoutDate = in.readString();
        id = in.readString();
        people = (Integer) in.readValue(Integer.class.getClassLoader());
        spaceId = in.readString();
        coupon = in.readString();
    }


}
