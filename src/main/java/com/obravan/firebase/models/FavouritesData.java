package com.obravan.firebase.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One favourites group as decoded by Favourites. Parcelable so it can be passed between the
 * favourites screens; the parcel carries every field, including the Firebase key.
 */
public class FavouritesData implements Parcelable {
    public String key;
    public String name;
    public boolean isDefaultList;
    public String imageURLString;
    public List<String> imageURLS;
    public long favCount;
    public Date timestamp;

    public FavouritesData() {
    }

    protected FavouritesData(Parcel in) {
        key = in.readString();
        name = in.readString();
        isDefaultList = in.readByte() != 0;
        imageURLString = in.readString();
        imageURLS = in.createStringArrayList();
        favCount = in.readLong();
        long time = in.readLong();
        timestamp = time == -1 ? null : new Date(time);
    }

    /**
     * Takes over the other group's values. The key is kept when the other one has none, as a
     * single group decodes without its key.
     */
    public void updateFrom(FavouritesData other) {
        if (other == null) return;

        if (other.key != null) {
            key = other.key;
        }
        name = other.name;
        isDefaultList = other.isDefaultList;
        imageURLString = other.imageURLString;
        imageURLS = other.imageURLS != null ? new ArrayList<>(other.imageURLS) : null;
        favCount = other.favCount;
        timestamp = other.timestamp;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(name);
        dest.writeByte((byte) (isDefaultList ? 1 : 0));
        dest.writeString(imageURLString);
        dest.writeStringList(imageURLS);
        dest.writeLong(favCount);
        dest.writeLong(timestamp != null ? timestamp.getTime() : -1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FavouritesData> CREATOR = new Parcelable.Creator<FavouritesData>() {
        @Override
        public FavouritesData createFromParcel(Parcel in) {
            return new FavouritesData(in);
        }

        @Override
        public FavouritesData[] newArray(int size) {
            return new FavouritesData[size];
        }
    };
}
