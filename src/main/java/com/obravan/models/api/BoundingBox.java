/*
 * Stores a map rectangle as its south-west and north-east corners, filled by Gson from sw_lat,
 * sw_long, ne_lat and ne_long or by either constructor, and converts the corners to Google Maps
 * LatLng values on demand. It compares itself with another box or a LatLngBounds using exact
 * double equality. It moves between Android components as a Parcelable made of its four doubles.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.annotations.SerializedName;

public class BoundingBox implements Parcelable{

    @SerializedName("sw_lat")
    public double southWestLatitude;
    @SerializedName("sw_long")
    public double southWestLongitude;
    @SerializedName("ne_lat")
    public double northEastLatitude;
    @SerializedName("ne_long")
    public double northEastLongitude;

    /**
     * The LatLng is built on first access and then kept, so later changes to the public coordinate
     * fields do not update an already cached value. The cache is not parcelled, so a restored box
     * rebuilds it from the doubles.
     */
    private LatLng southWestPosition;
    public LatLng getSouthWestPosition() {
        if (southWestPosition == null) {
            southWestPosition = new LatLng(southWestLatitude, southWestLongitude);
        }
        return southWestPosition;
    }

    private LatLng northEastPosition;
    public LatLng getNorthEastPosition() {
        if (northEastPosition == null) {
            northEastPosition = new LatLng(northEastLatitude, northEastLongitude);
        }
        return northEastPosition;
    }

    public BoundingBox(double swLat, double swLong, double neLat, double neLong) {
        southWestLatitude = swLat;
        southWestLongitude = swLong;
        northEastLatitude = neLat;
        northEastLongitude = neLong;
    }

    /**
     * Uses exact == on doubles, so boxes that differ by any rounding count as different; a null
     * argument throws NullPointerException.
     */
    public boolean isSame(BoundingBox otherBoundingBox) {
        return  this.southWestLatitude == otherBoundingBox.southWestLatitude &&
                this.southWestLongitude == otherBoundingBox.southWestLongitude &&
                this.northEastLatitude == otherBoundingBox.northEastLatitude &&
                this.northEastLongitude == otherBoundingBox.northEastLongitude;
    }

    /**
     * Compares each corner of the maps bounds with the matching field, using the same exact
     * comparison.
     */
    public boolean equalsTo(LatLngBounds otherLatLngBounds) {
        return  this.southWestLatitude == otherLatLngBounds.southwest.latitude &&
                this.southWestLongitude == otherLatLngBounds.southwest.longitude &&
                this.northEastLatitude == otherLatLngBounds.northeast.latitude &&
                this.northEastLongitude == otherLatLngBounds.northeast.longitude;
    }

    // Base constructor for parcelable
    public BoundingBox(Parcel in) {
        // Reads in the order writeToParcel writes: south-west latitude, south-west longitude,
        // north-east latitude, north-east longitude. Changing one order without the other swaps
        // coordinates.
        this.southWestLatitude = in.readDouble();
        this.southWestLongitude = in.readDouble();
        this.northEastLatitude = in.readDouble();
        this.northEastLongitude = in.readDouble();
    }

    public static final Creator<BoundingBox> CREATOR = new Creator<BoundingBox>() {
        @Override
        public BoundingBox createFromParcel(Parcel in) {
            return new BoundingBox(in);
        }

        @Override
        public BoundingBox[] newArray(int size) {
            return new BoundingBox[size];
        }
    };

    // Default method
    @Override
    public int describeContents() {
        return 0;
    }

    // Write required params to parcelable
    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeDouble(this.southWestLatitude);
        dest.writeDouble(this.southWestLongitude);
        dest.writeDouble(this.northEastLatitude);
        dest.writeDouble(this.northEastLongitude);
    }
}
