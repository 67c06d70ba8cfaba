/*
 * Describes one trip booking: order id and state, guest and host users, separate host and guest
 * pricing, dates, review flags and the listing itself. Gson reads it from JSON, and it is parceled
 * in a fixed order that includes five nested Parcelables of three types. getStatus turns the raw
 * order status string into an enum by comparing it with string resources. The mapping therefore
 * depends on the app's resource values and needs a Context.
 */
package com.obravan.models.api;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.obravan.main.R;

/**
 * Contains information related to the trip
 */
public class Reservation implements Parcelable {

    @SerializedName("order_id")
    public String orderId;

    @SerializedName("state")
    public String orderState;

    @SerializedName("order_status")
    public String orderStatus;

    @SerializedName("total_guests")
    public int totalGuests;

    @SerializedName("guest_details")
    public User guest;

    @SerializedName("host_details")
    public User host;

    /**
     * The host and the guest each get their own Pricing, and the host's is parceled first.
     */
    @SerializedName("host_pricing")
    public Pricing hostPricing;

    @SerializedName("guest_pricing")
    public Pricing guestPricing;

    @SerializedName("listing_id")
    public String listingId;

    @SerializedName("created_at")
    public String creationTime;

    /**
     * Dates and the elapsed and remaining times stay as the raw strings from the reply; nothing
     * here parses them.
     */
    @SerializedName("check_in")
    public String checkInDate;

    @SerializedName("check_out")
    public String checkOutDate;

    @SerializedName("prev_trip")
    public boolean isPreviousTrip;

    @SerializedName("host_review_pending")
    public boolean isHostReviewPending;

    @SerializedName("guest_reference_pending")
    public boolean isGuestReferencePending;

    @SerializedName("ratings")
    public String ratings;

    @SerializedName("time_since_creation")
    public String timeElapsed;

    @SerializedName("time_left")
    public String timeRemaining;

    @SerializedName("listing_detail")
    public ListingData listingDetail;

    @SerializedName("security_deposit_info")
    public String securityDepositInfo;

    /**
     * getStatus yields PENDING, ACCEPTED, REJECTED, EXPIRED, EXPIRING or UNCONFIRMED, and it never
     * returns CANCELLED.
     */
    public enum RESERVATION_STATUS {
        PENDING, ACCEPTED,REJECTED, EXPIRED,EXPIRING, CANCELLED, UNCONFIRMED
    }

    public Reservation(Parcel in) {
        orderId = in.readString();
        orderState = in.readString();
        orderStatus = in.readString();
        totalGuests = in.readInt();
        // Each nested Parcelable is read with its own type's class loader. writeParcelable stored
        // each class name first, so null values round-trip as null.
        guest = in.readParcelable(User.class.getClassLoader());
        host = in.readParcelable(User.class.getClassLoader());
        hostPricing = in.readParcelable(Pricing.class.getClassLoader());
        guestPricing = in.readParcelable(Pricing.class.getClassLoader());
        listingId = in.readString();
        creationTime = in.readString();
        checkInDate = in.readString();
        checkOutDate = in.readString();
        isPreviousTrip = in.readByte() != 0;
        isHostReviewPending = in.readByte() != 0;
        isGuestReferencePending = in.readByte() != 0;
        ratings = in.readString();
        timeElapsed = in.readString();
        timeRemaining = in.readString();
        listingDetail = in.readParcelable(ListingData.class.getClassLoader());
        securityDepositInfo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(orderState);
        dest.writeString(orderStatus);
        dest.writeInt(totalGuests);
        dest.writeParcelable(guest, flags);
        dest.writeParcelable(host, flags);
        dest.writeParcelable(hostPricing, flags);
        dest.writeParcelable(guestPricing, flags);
        dest.writeString(listingId);
        dest.writeString(creationTime);
        dest.writeString(checkInDate);
        dest.writeString(checkOutDate);
        dest.writeByte((byte) (isPreviousTrip ? 1 : 0));
        dest.writeByte((byte) (isHostReviewPending ? 1 : 0));
        dest.writeByte((byte) (isGuestReferencePending ? 1 : 0));
        dest.writeString(ratings);
        dest.writeString(timeElapsed);
        dest.writeString(timeRemaining);
        dest.writeParcelable(listingDetail, flags);
        dest.writeString(securityDepositInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Compares orderStatus with five resource strings in turn, ignoring case, and returns on the
     * first match. orderStatus must not be null, because equalsIgnoreCase is called on it. For
     * example, if orderStatus matches the accepted key in any letter case, the pending check fails
     * and ACCEPTED is returned. Each call loads the strings again through the Context.
     */
    public RESERVATION_STATUS getStatus(Context context) {
        if (orderStatus.equalsIgnoreCase(context.getString(R.string.key_reservation_status_pending))) {
            return RESERVATION_STATUS.PENDING;
        } else if (orderStatus.equalsIgnoreCase(context.getString(R.string.key_reservation_status_accepted))) {
            return RESERVATION_STATUS.ACCEPTED;
        } else if (orderStatus.equalsIgnoreCase(context.getString(R.string.key_reservation_status_rejected))) {
            return RESERVATION_STATUS.REJECTED;
        } else if (orderStatus.equalsIgnoreCase(context.getString(R.string.key_reservation_status_expired))) {
            return RESERVATION_STATUS.EXPIRED;
        } else if (orderStatus.equalsIgnoreCase(context.getString(R.string.key_reservation_status_expiring))) {
            return RESERVATION_STATUS.EXPIRING;
        }

        // Reached when none of the five keys matched.
        return RESERVATION_STATUS.UNCONFIRMED;
    }

    /**
     * Parcel code finds this CREATOR by name to rebuild Reservation objects.
     */
    public static final Creator<Reservation> CREATOR = new Creator<Reservation>() {
        @Override
        public Reservation createFromParcel(Parcel in) {
            return new Reservation(in);
        }

        @Override
        public Reservation[] newArray(int size) {
            return new Reservation[size];
        }
    };
}
