/*
 * Carries a user profile from JSON into the app, and across components as a Parcelable. The scalar
 * strings go first, then the nested ProfileMetadata and the three counts. Three typed lists of
 * listings, reviews and references follow. The credentials map comes last, as a count followed by
 * key and byte pairs. The constructor must read in exactly that order, and each list is rebuilt
 * through the CREATOR of its element type.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains user related profile information
 */
public class ProfileData implements Parcelable {

    /**
     * Maps a credential name to a Boolean flag. It is the only field parceled by hand, and it
     * comes after all the others.
     */
    @SerializedName("credentials")
    public Map<String, Boolean> credentials;

    @SerializedName("user_id")
    public String userUniqueId;

    @SerializedName("about_me")
    public String aboutMe;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("name")
    public String name;

    @SerializedName("location")
    public String location;

    @SerializedName("languages")
    public List<String> languages;

    @SerializedName("education")
    public String education;

    @SerializedName("work")
    public String work;

    @SerializedName("user_type")
    public String userType;

    @SerializedName("image")
    public String image;

    @SerializedName("metadata")
    public ProfileMetadata metadata;

    @SerializedName("total_references")
    public int totalReferences;

    @SerializedName("total_reviews")
    public int totalReviews;

    @SerializedName("total_listings")
    public int totalListings;

    /**
     * The Parcel constructor replaces this empty list with a fresh one, so the initial value
     * matters only outside that path.
     */
    @SerializedName("listings")
    public List<ProfileListing> listings = new ArrayList<>();

    @SerializedName("reviews")
    public List<Review> reviews = new ArrayList<>();

    @SerializedName("references")
    public List<References> referencesList = new ArrayList<>();

    public ProfileData(Parcel in) {
        userUniqueId = in.readString();
        aboutMe = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        name = in.readString();
        location = in.readString();
        // readStringList fills a list it is given rather than returning one, so a new list is
        // created first.
        languages = new ArrayList<>();
        in.readStringList(languages);
        education = in.readString();
        work = in.readString();
        userType = in.readString();
        image = in.readString();
        // The ProfileMetadata class loader lets readParcelable resolve the class name that
        // writeParcelable stored, and a null metadata round-trips as null.
        metadata = in.readParcelable(ProfileMetadata.class.getClassLoader());
        totalReferences = in.readInt();
        totalReviews = in.readInt();
        totalListings = in.readInt();

        // Each readTypedList call consumes exactly one list written by writeTypedList. Listings,
        // reviews and references must therefore keep this order on both sides, and the CREATOR
        // passed decides the element type.
        listings = new ArrayList<>();
        in.readTypedList(listings, ProfileListing.CREATOR);

        reviews = new ArrayList<>();
        in.readTypedList(reviews, Review.CREATOR);

        referencesList = new ArrayList<>();
        // References.CREATOR builds References objects, which read their Review fields first and
        // then guestId.
        in.readTypedList(referencesList, References.CREATOR);

        // The count comes first so the HashMap can be sized and the loop knows when to stop. A map
        // that was null before parceling arrives with count 0, so credentials is never null after
        // this constructor.
        int credentialCount = in.readInt();
        credentials = new HashMap<>(credentialCount);
        for (int i = 0; i < credentialCount; i++) {
            String key = in.readString();
            // Any non-zero byte reads as true, matching the 1 or 0 written for each entry.
            boolean value = (in.readByte() != 0);
            credentials.put(key, value);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userUniqueId);
        dest.writeString(aboutMe);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(name);
        dest.writeString(location);
        dest.writeStringList(languages);
        dest.writeString(education);
        dest.writeString(work);
        dest.writeString(userType);
        dest.writeString(image);
        dest.writeParcelable(metadata, flags);
        dest.writeInt(totalReferences);
        dest.writeInt(totalReviews);
        dest.writeInt(totalListings);
        dest.writeTypedList(listings);
        dest.writeTypedList(reviews);
        dest.writeTypedList(referencesList);
        // Every value in credentials must be non-null, because a null Boolean fails on
        // unboxing. HashMap order varies, but the count prefix lets the reader work in any order.
        // A missing credentials map is written as an empty one.
        Map<String, Boolean> creds = credentials != null ? credentials : new HashMap<String, Boolean>();
        dest.writeInt(creds.size());
        for (Map.Entry<String, Boolean> entry : creds.entrySet()) {
            String key = entry.getKey();
            Boolean value = entry.getValue();
            dest.writeString(key);
            dest.writeByte((byte) (value ? 1 : 0));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProfileData> CREATOR = new Creator<ProfileData>() {
        @Override
        public ProfileData createFromParcel(Parcel in) {
            return new ProfileData(in);
        }

        @Override
        public ProfileData[] newArray(int size) {
            return new ProfileData[size];
        }
    };
}
