/*
 * Holds a user profile as Gson maps it from JSON and carries it between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor handle the thirteen fields in one fixed
 * order: eleven strings plus responseRate and responseTime as ints. CREATOR rebuilds instances
 * from that stream. Any new field must go into both methods at the same position.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class User implements Parcelable {

    @SerializedName("id")
    public String uniqueId;

    @SerializedName("name")
    public String name;

    @SerializedName("email")
    public String email;

    @SerializedName("phone")
    public String phoneNo;

    @SerializedName("location")
    public String location;

    @SerializedName("image")
    public String imageUrl;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    /**
     * Gson leaves this at 0 when the key is absent, the same default as responseTime.
     */
    @SerializedName("response_rate")
    public int responseRate;

    @SerializedName("response_time")
    public int responseTime;

    @SerializedName("response_time_text")
    public String responseTimeText;

    @SerializedName("member_since")
    public String memberSince;

    @SerializedName("about_me")
    public String aboutMe;

    /**
     * This is the only constructor, so Gson has to create instances without running one.
     */
    public User(Parcel in) {
        uniqueId = in.readString();
        name = in.readString();
        email = in.readString();
        phoneNo = in.readString();
        location = in.readString();
        imageUrl = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        // The two ints sit between lastName and responseTimeText in the stream, so the reads must
        // use readInt exactly here.
        responseRate = in.readInt();
        responseTime = in.readInt();
        responseTimeText = in.readString();
        memberSince = in.readString();
        aboutMe = in.readString();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uniqueId);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(phoneNo);
        dest.writeString(location);
        dest.writeString(imageUrl);
        dest.writeString(firstName);
        dest.writeString(lastName);
        // The ints are written after lastName to match the readInt calls in the Parcel
        // constructor.
        dest.writeInt(responseRate);
        dest.writeInt(responseTime);
        dest.writeString(responseTimeText);
        dest.writeString(memberSince);
        dest.writeString(aboutMe);
    }
}
