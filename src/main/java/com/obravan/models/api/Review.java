/*
 * Holds one review as Gson maps it from JSON and lets it move between Android components as a
 * Parcelable. A Parcel carries no field names, so the Parcel constructor must read the ten strings
 * in exactly the order writeToParcel writes them. CREATOR is the hook the platform calls to
 * rebuild a Review from that stream.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Review implements Parcelable {

    @SerializedName("reviewer_id")
    public String reviewerId;

    @SerializedName("review_text")
    public String reviewText;

    /**
     * The JSON key is "ratings", but the value is kept as one string and never parsed to a number
     * here.
     */
    @SerializedName("ratings")
    public String rating;

    @SerializedName("review_id")
    public String reviewId;

    @SerializedName("updated_at")
    public String updatedAt;

    @SerializedName("reviewer_image")
    public String reviewerImage;

    @SerializedName("reviewer_name")
    public String reviewerName;

    @SerializedName("reviewer_first_name")
    public String reviewerFirstName;

    @SerializedName("reviewer_last_name")
    public String reviewerLastName;

    @SerializedName("listing_id")
    public String listingId;

    /**
     * Gson can use this no-arg constructor to create the object before it fills the fields by
     * reflection.
     */
    public Review() {
    }

    /**
     * The parameter order differs from the field order: reviewId comes first, reviewerId fourth,
     * and stars is stored in rating. Callers must pass the arguments by position, not by field
     * layout.
     */
    public Review(String reviewId, String reviewText, String stars, String reviewerId, String updatedAt, String reviewerName, String reviewerFisrtName, String reviewerLastName, String reviewerImage, String listingId) {
        this.reviewerId = reviewerId;
        this.reviewText = reviewText;
        this.rating = stars;
        this.reviewId = reviewId;
        this.updatedAt = updatedAt;
        this.reviewerImage = reviewerImage;
        this.reviewerName = reviewerName;
        this.reviewerFirstName = reviewerFisrtName;
        this.reviewerLastName = reviewerLastName;
        this.listingId = listingId;
    }

    /**
     * Reading order must match writeToParcel line for line. Swapping two reads would silently put
     * one string in the other's field.
     */
    public Review(Parcel in) {
        this.reviewerId = in.readString();
        this.reviewText = in.readString();
        this.rating = in.readString();
        this.reviewId = in.readString();
        this.updatedAt = in.readString();
        this.reviewerImage = in.readString();
        this.reviewerName = in.readString();
        this.reviewerFirstName = in.readString();
        this.reviewerLastName = in.readString();
        this.listingId = in.readString();
    }

    public static final Creator<Review> CREATOR = new Creator<Review>() {
        @Override
        public Review createFromParcel(Parcel in) {
            return new Review(in);
        }

        @Override
        public Review[] newArray(int size) {
            return new Review[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written, only strings.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence defines the wire order that the Parcel constructor reads back.
        dest.writeString(reviewerId);
        dest.writeString(reviewText);
        dest.writeString(rating);
        dest.writeString(reviewId);
        dest.writeString(updatedAt);
        dest.writeString(reviewerImage);
        dest.writeString(reviewerName);
        dest.writeString(reviewerFirstName);
        dest.writeString(reviewerLastName);
        dest.writeString(listingId);
    }
}
