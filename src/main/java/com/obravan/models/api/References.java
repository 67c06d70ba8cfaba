/*
 * A Review with an added guest id. The superclass parcels the Review part first, and guestId is
 * appended after it.
 */
package com.obravan.models.api;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

/**
 * User reference.
 */
public class References extends Review {

    @SerializedName("guest_id")
    public String guestId;

    /**
     * super(in) must run first so the Review fields are read before guestId, mirroring
     * writeToParcel.
     */
    public References(Parcel in) {
        super(in);
        guestId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(guestId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Hides Review's CREATOR, so readTypedList with References.CREATOR yields References objects
     * rather than plain Review objects.
     */
    public static final Creator<References> CREATOR = new Creator<References>() {
        @Override
        public References createFromParcel(Parcel in) {
            return new References(in);
        }

        @Override
        public References[] newArray(int size) {
            return new References[size];
        }
    };
}
