/*
 * Describes a listing's room, beds, fees, stay limits and size as Gson reads them, plus display
 * helpers and Parcelable support. Two spellings of the guest capacity key are kept as separate
 * strings and merged by getAccommodatesNum, and the minimum stay arrives as an untyped Object that
 * getMinNights turns into an int. When parcelled, the minimum stay is written through getMinNights
 * and read back as an Integer, so after one round trip it always takes the Integer branch.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.obravan.utility.StringUtils;

import java.util.Locale;

public class ListingDataRoomDetails implements Parcelable {

    @SerializedName("property_type")
    public String propertyType;

    @SerializedName("property_type_display")
    public String propertyTypeDisplay;

    @SerializedName("room_type")
    public String roomType;

    @SerializedName("room_type_display")
    public String roomTypeDisplay;

    @SerializedName("accommodates")
    public String accommodatesValue;

    /**
     * Filled only when the JSON uses this spelling of the key; otherwise Gson leaves it null.
     */
    @SerializedName("accomodates")
    public String accomodatesValue;

    @SerializedName("bedrooms")
    public int bedrooms;

    @SerializedName("bathrooms")
    public float bathrooms;

    @SerializedName("beds")
    public int beds;

    @SerializedName("bed_type")
    public String bedType;

    @SerializedName("bed_type_display")
    public String bedTypeDisplay;

    @SerializedName("additional_guest_fees")
    public String additionalGuestFees;

    @SerializedName("additional_guest_fees_apply_after")
    public String additionalGuestFeesApplyAfter;

    @SerializedName("cleaning_fees")
    public double cleaningFee;

    @SerializedName("cleaning_fees_policy")
    public String cleaningFeesPolicy;

    @SerializedName("security_deposit")
    public float securityDepositAmount;

    @SerializedName("security_deposit_info")
    public String securityDepositInfo;

    @SerializedName("check_in_time")
    public String checkinTime;

    @SerializedName("check_out_time")
    public String checkoutTime;

    /**
     * Declared as Object so Gson accepts the value whether the JSON sends a string or a number;
     * numbers arrive as Double.
     */
    @SerializedName("min_nights")
    public Object minNightsInterim;

    @SerializedName("max_nights")
    public int maxNights;

    @SerializedName("room_size")
    public int roomSize;

    @SerializedName("room_size_units")
    public String roomSizeUnits;

    @SerializedName("room_unit_superscript")
    public int roomUnitSuperscript;

    public static final Parcelable.Creator<ListingDataRoomDetails> CREATOR = new Parcelable.Creator<ListingDataRoomDetails>() {
        public ListingDataRoomDetails createFromParcel(Parcel source) {
            return new ListingDataRoomDetails(source);
        }

        public ListingDataRoomDetails[] newArray(int size) {
            return new ListingDataRoomDetails[size];
        }
    };

    public ListingDataRoomDetails(Parcel source) {

        propertyType = source.readString();
        propertyTypeDisplay = source.readString();
        roomType = source.readString();
        roomTypeDisplay = source.readString();
        accommodatesValue = source.readString();
        accomodatesValue = source.readString();
        bedrooms = source.readInt();
        bathrooms = source.readFloat();
        beds = source.readInt();
        bedType = source.readString();
        bedTypeDisplay = source.readString();
        additionalGuestFees = source.readString();
        additionalGuestFeesApplyAfter = source.readString();
        cleaningFee = source.readDouble();
        cleaningFeesPolicy = source.readString();
        securityDepositAmount = source.readFloat();
        securityDepositInfo = source.readString();
        checkinTime = source.readString();
        checkoutTime = source.readString();
        // The minimum stay was written as an int, so it is stored here as an Integer whatever type
        // it had before parcelling.
        minNightsInterim = source.readInt();
        maxNights = source.readInt();
        roomSize = source.readInt();
        roomSizeUnits = source.readString();
        roomUnitSuperscript = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(propertyType);
        dest.writeString(propertyTypeDisplay);
        dest.writeString(roomType);
        dest.writeString(roomTypeDisplay);
        dest.writeString(accommodatesValue);
        dest.writeString(accomodatesValue);
        dest.writeInt(bedrooms);
        dest.writeFloat(bathrooms);
        dest.writeInt(beds);
        dest.writeString(bedType);
        dest.writeString(bedTypeDisplay);
        dest.writeString(additionalGuestFees);
        dest.writeString(additionalGuestFeesApplyAfter);
        dest.writeDouble(cleaningFee);
        dest.writeString(cleaningFeesPolicy);
        dest.writeFloat(securityDepositAmount);
        dest.writeString(securityDepositInfo);
        dest.writeString(checkinTime);
        dest.writeString(checkoutTime);
        // Writes the resolved int, so a missing or unparseable value goes out as 1.
        dest.writeInt(getMinNights());
        dest.writeInt(maxNights);
        dest.writeInt(roomSize);
        dest.writeString(roomSizeUnits);
        dest.writeInt(roomUnitSuperscript);
    }

    /**
     * Each display getter passes the raw server text through StringUtils.toCapitalCase.
     */
    public String getPropertyTypeDisplay() {
        return StringUtils.toCapitalCase(propertyTypeDisplay);
    }

    public String getRoomTypeDisplay() {
        return StringUtils.toCapitalCase(roomTypeDisplay);
    }

    public String getBedTypeDisplay() {
        return StringUtils.toCapitalCase(bedTypeDisplay);
    }

    /**
     * Strips any plus sign before parsing, e.g. "4+" becomes 4, and clamps zero or negative values
     * to 0. Worked case: accommodates "4+" with accomodates "6" gives 6, accomodates "0" leaves 4,
     * and both null gives 0.
     */
    public int getAccommodatesNum() {
        int accommodates = 0;
        if (accommodatesValue != null) {
            accommodates = Integer.parseInt(accommodatesValue.replace("+", ""));
            if (accommodates <= 0) {
                accommodates = 0;
            }
        }
        // a positive value under the alternate spelling takes precedence
        if (accomodatesValue != null) {
            int accomodates = Integer.parseInt(accomodatesValue.replace("+", ""));
            if (accomodates > 0) {
                accommodates = accomodates;
            }
        }
        return accommodates;
    }

    /**
     * Shows whole numbers without a decimal: 2.0 gives "2", while 1.5 differs from its int cast of
     * 1 and gives "1.5".
     */
    public String getBathroomsDisplay() {
        int i = (int)bathrooms;
        if (i != bathrooms) {
            return String.valueOf(bathrooms);
        }
        return String.valueOf(i);
    }

    /**
     * Builds an HTML fragment with the number raised, e.g. units "ft" and superscript 2 give
     * "ft<sup><small>2</small></sup>"; the default locale formats the digit.
     */
    public String getRoomSizeUnit() {
        return String.format(Locale.getDefault(), "%s<sup><small>%d</small></sup>",  roomSizeUnits, roomUnitSuperscript);
    }

    /**
     * Defaults to 1 and converts by runtime type: a string is parsed, an Integer is taken as is
     * and a Double is truncated, e.g. 2.0 gives 2; null or any other type keeps 1.
     */
    public int getMinNights() {
        int minNights = 1;
        try {
            if (minNightsInterim instanceof String) {
                minNights = Integer.valueOf((String) minNightsInterim);
            } else if (minNightsInterim instanceof Integer) {
                minNights = (Integer) minNightsInterim;
            } else if (minNightsInterim instanceof Double) {
                minNights = ((Double) minNightsInterim).intValue();
            }
        } catch (NumberFormatException e) {
            // unparseable value keeps the default of one night
        }
        return minNights;
    }
}
