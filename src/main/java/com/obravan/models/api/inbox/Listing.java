/*
 * Describes the listing tied to a conversation, with stay dates, place, host, image, price and
 * instant-booking flag, filled by Gson and passed as a Parcelable. guestName has no
 * @SerializedName, so Gson maps it from a JSON key of the same name. The Parcel constructor and
 * writeToParcel share one field order. The cached location text is not parcelled, so getLocation
 * rebuilds it after a round trip.
 */
package com.obravan.models.api.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.obravan.models.api.Pricing;

public class Listing implements Parcelable {
    @SerializedName("accommodates")
    public String accommodates;

    @SerializedName("ch_in")
    public String checkinDate;

    @SerializedName("ch_out")
    public String checkoutDate;

    @SerializedName("city")
    public String city;

    @SerializedName("country")
    public String country;

    public String guestName;

    @SerializedName("host_id")
    public String hostId;

    @SerializedName("id")
    public String listingId;

    @SerializedName("image")
    public String imageUrl;

    @SerializedName("pricing")
    public Pricing price;

    @SerializedName("title")
    public String listingName;

    @SerializedName("space_is_instant_bookable")
    public boolean spaceIsInstantBookable;

    private String location;

    /**
     * Builds the text once and caches it in location, so later changes to city or country are not
     * seen; for city "Porto" and country "Portugal" it returns "Porto, Portugal", and with both
     * null it caches and returns an empty string.
     */
    public String getLocation() {
        if(location != null) return location;

        location = "";
        if(city != null) location = city;
        if(country != null) location += (", "+country);
        return location;
    }

    public Listing()
    {

    }

    public Listing(Parcel parcel) {
        this.accommodates = parcel.readString();
        this.checkinDate = parcel.readString();
        this.checkoutDate = parcel.readString();
        this.city = parcel.readString();
        this.country = parcel.readString();
        this.guestName = parcel.readString();
        this.hostId = parcel.readString();
        this.listingId = parcel.readString();
        this.imageUrl = parcel.readString();
        // The nested Pricing is read with its own class loader, in the same slot that
        // writeToParcel uses; a null price written there comes back as null.
        this.price = parcel.readParcelable(Pricing.class.getClassLoader());
        this.listingName = parcel.readString();
        // The boolean travels as one byte: writeToParcel stores 1 or 0, and any nonzero byte reads
        // as true.
        this.spaceIsInstantBookable = parcel.readByte() != 0;
    }

    public static final Parcelable.Creator<Listing> CREATOR = new Parcelable.Creator<Listing>() {
        public Listing createFromParcel(Parcel in) {
            return new Listing(in);
        }

        public Listing[] newArray(int size) {
            return new Listing[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accommodates);
        dest.writeString(checkinDate);
        dest.writeString(checkoutDate);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(guestName);
        dest.writeString(hostId);
        dest.writeString(listingId);
        dest.writeString(imageUrl);
        dest.writeParcelable(price, flags);
        dest.writeString(listingName);
        dest.writeByte((byte) (spaceIsInstantBookable ? 1 : 0));
    }
}
