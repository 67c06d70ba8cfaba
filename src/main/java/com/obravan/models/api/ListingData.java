/*
 * Holds the full detail of one listing as Gson reads it from the API, with nested objects for
 * pricing, cancellation policy, host, room details, amenities, images and reviews, and travels
 * between Android components as a Parcelable. Its getters flatten those nested objects for display
 * code: host getters guard against a missing host with empty text or -1, while the pricing, room
 * detail, amenity and cancellation getters reach into their objects directly, so those objects
 * must be present. The Parcel constructor and writeToParcel share one fixed field order that both
 * must keep in step.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.obravan.models.Images;
import com.obravan.utility.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ListingData implements Parcelable {

    @SerializedName("listing_id")
    public String listingId;

    @SerializedName("title")
    public String listingTitle;

    @SerializedName("address_line1")
    public String listingAddressLine1;

    @SerializedName("address_line2")
    public String listingAddressLine2;

    @SerializedName("city")
    public String city;

    @SerializedName("country")
    public String country;

    @SerializedName("country_code")
    public String countryCode;

    @SerializedName("zip")
    public String zip;

    @SerializedName("lat")
    public String latitude;

    @SerializedName("long")
    public String longitude;

    @SerializedName("url_alias")
    public String urlAlias;

    @SerializedName("share_link")
    public String shareLink;

    @SerializedName("description")
    public String description;

    @SerializedName("total_review_count")
    public int totalReviewCount;

    @SerializedName("cover_image")
    public String coverImage;

    @SerializedName("image")
    public String image;

    @SerializedName("house_rules")
    public String houseRules;

    @SerializedName("rating")
    public float rating;

    @SerializedName("last_calendar_update")
    public String lastCalendarUpdate;

    @SerializedName("check_in_time")
    public String checkInTime;

    @SerializedName("check_out_time")
    public String checkOutTime;

    @SerializedName("address")
    public String address;

    @SerializedName("instant_booking")
    public boolean instantBookable;

    @SerializedName("availability")
    public boolean availability;

    @SerializedName("license_compliant")
    public boolean licenseCompliant;

    @SerializedName("pricing")
    public Pricing price;

    @SerializedName("cancellation_policy")
    public CancellationPolicy cancellationPolicy;

    @SerializedName("host")
    public User host;

    @SerializedName("room_details")
    public ListingDataRoomDetails details;

    @SerializedName("amenities")
    public ListingAmenities amenities;

    @SerializedName("images")
    public List<Images> imageList;

    @SerializedName("reviews")
    public List<Review> reviews;

    /**
     * Joins city and country with a comma when both exist, e.g. "Kyoto" and "Japan" give "Kyoto,
     * Japan"; with only one it returns that one, and with neither it returns an empty string
     * rather than null.
     */
    public String getLocation() {

        String locationStr = null;
        if (city != null) {
            locationStr = city;
        }
        if (country != null) {
            if (locationStr == null) {
                locationStr = country;
            } else {
                locationStr = locationStr + ", " + country;
            }
        }
        if (locationStr == null) {
            locationStr = "";
        }
        return locationStr;
    }

    /**
     * Parses the room details fee string when StringUtils.isValid accepts it and falls back to 0
     * otherwise; the apply-after getter below does the same with an int.
     */
    public float getRoomAdditionalGuestFees() {
        return StringUtils.isValid(details.additionalGuestFees) ? Float.parseFloat(details.additionalGuestFees) : 0;
    }

    public int getRoomAdditionalGuestFeesAfter() {
        return StringUtils.isValid(details.additionalGuestFeesApplyAfter) ? Integer.parseInt(details.additionalGuestFeesApplyAfter) : 0;
    }

    public String getHostImageUrl() {
        if (host == null) {
            return "";
        }
        return host.imageUrl;
    }

    public String getHostName() {
        if (host == null) {
            return "";
        }
        return host.name;
    }

    public String getHostFirstName() {
        if (host == null) {
            return "";
        }
        return host.firstName;
    }

    public String getHostLastName() {
        if (host == null) {
            return "";
        }
        return host.lastName;
    }

    /**
     * Returns -1 without a host, which keeps a missing rate apart from a real rate of 0; the
     * response time getter below does the same.
     */
    public int getHostResponseRate() {
        if (host == null) {
            return -1;
        }
        return host.responseRate;
    }

    public int getHostResponseTime() {
        if (host == null) {
            return -1;
        }
        return host.responseTime;
    }

    public String getHostResponseTimeText() {
        if (host == null) {
            return "";
        }
        return host.responseTimeText;
    }

    public String getHostAboutMe() {
        if (host == null) {
            return "";
        }
        return host.aboutMe;
    }

    /**
     * Takes the larger of the two Pricing fee fields, e.g. 0 and 15 give 15, so whichever one the
     * API filled wins when the other is 0.
     */
    public float getAdditionalGuestFee() {
        return Math.max(price.additionalGuestFee, price.additionalGuestsFee);
    }

    /**
     * Returns the raw string, unlike getRoomAdditionalGuestFeesAfter, which parses it to an int.
     */
    public String getAdditionalGuestFeeApplyAfter() {
        return details.additionalGuestFeesApplyAfter;
    }

    /**
     * True only when the country code is "JP" in any letter case and the license flag is set; any
     * other country gives false whatever the flag says.
     */
    public boolean isLicenseCompliant() {
        return countryCode.equalsIgnoreCase("JP") && licenseCompliant;
    }

    /**
     * Exposes only the selected list; the unselected amenities stay inside the amenities object.
     */
    public List<String> getAvailableAmenities() {
        return amenities.selected;
    }

    /**
     * These three getters read the cancellation policy's header, title and text lines.
     */
    public String getCancellationPolicyType() {
        return cancellationPolicy.header;
    }

    public String getCancellationPolicyTitle() {
        return cancellationPolicy.title;
    }

    public List<String> getCancellationPolicyText() {
        return cancellationPolicy.text;
    }

    public static final Parcelable.Creator<ListingData> CREATOR = new Parcelable.Creator<ListingData>() {
        public ListingData createFromParcel(Parcel source) {
            return new ListingData(source);
        }

        public ListingData[] newArray(int size) {
            return new ListingData[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them: strings and the review count,
     * the float rating, the three flags as bytes, the nested Parcelables, then the two typed
     * lists. A change to one side has to be mirrored on the other, or every later read shifts.
     */
    public ListingData(Parcel source) {

        listingId = source.readString();
        listingTitle = source.readString();
        listingAddressLine1 = source.readString();
        listingAddressLine2 = source.readString();
        city = source.readString();
        country = source.readString();
        countryCode = source.readString();
        zip = source.readString();
        latitude = source.readString();
        longitude = source.readString();
        urlAlias = source.readString();
        shareLink = source.readString();
        description = source.readString();
        totalReviewCount = source.readInt();
        coverImage = source.readString();
        image = source.readString();
        houseRules = source.readString();
        rating = source.readFloat();
        lastCalendarUpdate = source.readString();
        checkInTime = source.readString();
        checkOutTime = source.readString();
        address = source.readString();
        // Each flag comes back true for any nonzero byte, matching the 1 or 0 that is written.
        instantBookable = source.readByte() != 0;
        availability = source.readByte() != 0;
        licenseCompliant = source.readByte() != 0;
        price = source.readParcelable(Pricing.class.getClassLoader());
        cancellationPolicy = source.readParcelable(CancellationPolicy.class.getClassLoader());
        host = source.readParcelable(User.class.getClassLoader());
        details = source.readParcelable(ListingDataRoomDetails.class.getClassLoader());
        amenities = source.readParcelable(ListingAmenities.class.getClassLoader());
        // The lists are created here because readTypedList fills a given list, building each
        // element through its CREATOR.
        imageList = new ArrayList<>();
        source.readTypedList(imageList, Images.CREATOR);
        reviews = new ArrayList<>();
        source.readTypedList(reviews, Review.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(listingId);
        dest.writeString(listingTitle);
        dest.writeString(listingAddressLine1);
        dest.writeString(listingAddressLine2);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(countryCode);
        dest.writeString(zip);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(urlAlias);
        dest.writeString(shareLink);
        dest.writeString(description);
        dest.writeInt(totalReviewCount);
        dest.writeString(coverImage);
        dest.writeString(image);
        dest.writeString(houseRules);
        dest.writeFloat(rating);
        dest.writeString(lastCalendarUpdate);
        dest.writeString(checkInTime);
        dest.writeString(checkOutTime);
        dest.writeString(address);
        dest.writeByte((byte) (instantBookable ? 1 : 0));
        dest.writeByte((byte) (availability ? 1 : 0));
        dest.writeByte((byte) (licenseCompliant ? 1 : 0));
        // Nested objects go through writeParcelable, which records the class name so the
        // constructor can rebuild them with the matching class loader.
        dest.writeParcelable(price, flags);
        dest.writeParcelable(cancellationPolicy, flags);
        dest.writeParcelable(host, flags);
        dest.writeParcelable(details, flags);
        dest.writeParcelable(amenities, flags);
        // writeTypedList writes a count and then each element; a null list is read back as an
        // empty one.
        dest.writeTypedList(imageList);
        dest.writeTypedList(reviews);
    }
}
