/*
 * Holds two Gson-filled lists of amenity strings, selected and unselected, and carries them
 * through a Parcel in that order.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class ListingAmenities implements Parcelable {

    @SerializedName("unselected")
    public List<String> unselected;
    @SerializedName("selected")
    public List<String> selected;

    public static final Parcelable.Creator<ListingAmenities> CREATOR = new Parcelable.Creator<ListingAmenities>() {
        public ListingAmenities createFromParcel(Parcel source) {
            return new ListingAmenities(source);
        }

        public ListingAmenities[] newArray(int size) {
            return new ListingAmenities[size];
        }
    };

    public ListingAmenities(ArrayList<String> selected, ArrayList<String> unselected) {
        this.selected = selected;
        this.unselected = unselected;
    }

    /**
     * Reads selected before unselected, matching writeToParcel, even though the fields are
     * declared the other way round; swapping either side alone would swap the lists. Fresh lists
     * are made because readStringList fills an existing list, and a null list written on the other
     * side arrives as empty.
     */
    public ListingAmenities(Parcel source) {
        selected = new ArrayList<>();
        unselected = new ArrayList<>();
        source.readStringList(selected);
        source.readStringList(unselected);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(selected);
        dest.writeStringList(unselected);
    }
}
