/*
 * Carries a cancellation policy's header, title and lines of text, filled by Gson from JSON or
 * built in code. It passes between Android components as a Parcelable, written and read in the
 * order header, title, text.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CancellationPolicy implements Parcelable {

    @SerializedName("header")
    public String header;

    @SerializedName("title")
    public String title;

    /**
     * Initialized here so the Parcel constructor has a list to read into, because readStringList
     * fills an existing list instead of returning a new one.
     */
    @SerializedName("text")
    public List<String> text = new ArrayList<>();

    // Base constructor for parcelable
    public CancellationPolicy(Parcel in) {
        this.header = in.readString();
        this.title = in.readString();
        in.readStringList(this.text);
    }

    public static final Creator<CancellationPolicy> CREATOR = new Creator<CancellationPolicy>() {
        @Override
        public CancellationPolicy createFromParcel(Parcel in) {
            return new CancellationPolicy(in);
        }

        @Override
        public CancellationPolicy[] newArray(int size) {
            return new CancellationPolicy[size];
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
        dest.writeString(this.header);
        dest.writeString(this.title);
        dest.writeStringList(this.text);
    }

    /**
     * Leaves title null and assigns the caller's own list reference to text.
     */
    public CancellationPolicy(String header, List<String> text) {
        this.header = header;
        this.text = text;
    }

}
