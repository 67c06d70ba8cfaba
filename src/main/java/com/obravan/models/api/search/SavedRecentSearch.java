/*
 * Models one recent search: location, dates, price range, guests, bedrooms, currency, coordinates
 * and amenities. It is stored through Gson under short keys and passed between components as a
 * Parcelable. The display strings for dates and for the combined filters are built lazily, and
 * every setter that feeds one of them clears its cache. Static helpers load the list of recent
 * searches, keep it newest first and capped, update entries, and clear prices after a currency
 * change. Each of them writes the whole list back under the recent-searches key.
 */
package com.obravan.models.api.search;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.obravan.main.R;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class SavedRecentSearch  implements Parcelable {

    /**
     * The key that saveRecentSearch, updateSavedSearchResult and isSimilar match
     * case-insensitively to find an existing entry.
     */
    @SerializedName("location_title")
    public String location_title;

    /**
     * Dates are strings in the format named by date_format_year_month_day_without_separator;
     * updateFields writes that format and getDisplayDates parses it.
     */
    @SerializedName("ch_in")
    private String checkin_date;

    @SerializedName("ch_out")
    private String checkout_date;

    /**
     * Null when the price equals its range bound after updateFields, or after a currency change
     * clears it.
     */
    @SerializedName("st_price")
    private String starting_price;

    @SerializedName("end_price")
    private String end_price;

    @SerializedName("guests")
    private String guests;

    @SerializedName("bed_rooms")
    private String bed_rooms;

    @SerializedName("currency")
    private String currency;

    @SerializedName("latitude")
    public String latitude;

    @SerializedName("longitude")
    public String longitude;

    @SerializedName("country_code")
    public String countryCode;

    /**
     * A random UUID for each new entry, kept by getCopy and the parcel; isSimilar treats equal or
     * missing ids as the same search.
     */
    @SerializedName("identifier")
    public String identifier;

    /**
     * Not parcelled. After unparcelling, these caches are rebuilt on demand.
     */
    private String displayDates;
    private String compositeData;

    public ArrayList<String> amenities;

    public boolean use_current_location;

    /**
     * Each new instance gets a fresh UUID and an empty amenity list; getCopy relies on that list
     * being non-null before addAll.
     */
    public SavedRecentSearch() {
        identifier = UUID.randomUUID().toString();

        amenities = new ArrayList<>();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value.
     */
    public SavedRecentSearch(Parcel in) {
        location_title = in.readString();
        checkin_date = in.readString();
        checkout_date = in.readString();
        starting_price = in.readString();
        end_price = in.readString();
        guests = in.readString();
        bed_rooms = in.readString();
        currency = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        countryCode = in.readString();
        identifier = in.readString();

        // Only the no-arg constructor creates amenities, so it is still null here, and
        // readStringList needs an existing list to fill.
        if ( amenities == null ) {
            amenities = new ArrayList<>();
        }

        in.readStringList(amenities);
        // The boolean travels as a byte: writeToParcel writes 1 or 0, and any non-zero value reads
        // back as true.
        use_current_location = in.readByte() != 0;
    }

    public static final Parcelable.Creator<SavedRecentSearch> CREATOR = new Parcelable.Creator<SavedRecentSearch>() {
        @Override
        public SavedRecentSearch createFromParcel(Parcel in) {
            return new SavedRecentSearch(in);
        }

        @Override
        public SavedRecentSearch[] newArray(int size) {
            return new SavedRecentSearch[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(location_title);
        parcel.writeString(checkin_date);
        parcel.writeString(checkout_date);
        parcel.writeString(starting_price);
        parcel.writeString(end_price);
        parcel.writeString(guests);
        parcel.writeString(bed_rooms);
        parcel.writeString(currency);
        parcel.writeString(latitude);
        parcel.writeString(longitude);
        parcel.writeString(countryCode);
        parcel.writeString(identifier);
        parcel.writeStringList(amenities);
        parcel.writeByte((byte) (use_current_location ? 1 : 0));
    }

    /**
     * Builds the date text on the first call and reuses it until setCheckin_date or
     * setCheckout_date clears the cache; the Context is only used when rebuilding.
     */
    public String getDisplayDates(Context context) {
        if(displayDates == null) {
            displayDates = Utility.getDisplayDateString(checkin_date, checkout_date, context.getString(R.string.date_format_year_month_day_without_separator), context);
        }

        return displayDates;
    }

    /**
     * Cached like the dates, and cleared by the price, guests, bedrooms and currency setters.
     */
    public CharSequence getCompositeData(Context context) {
        if (compositeData == null) {
            compositeData = Utility.getCompositeData(guests, bed_rooms, starting_price, end_price, currency, context);
        }


        return compositeData;
    }

    /**
     * Clears the cached date text so the next getDisplayDates call rebuilds it from the new value.
     */
    public void setCheckin_date(String checkin_date) {
        displayDates = null;
        this.checkin_date = checkin_date;
    }

    public void setCheckout_date(String checkout_date) {
        displayDates = null;
        this.checkout_date = checkout_date;
    }

    /**
     * Each price, guests, bedrooms and currency setter clears compositeData, so getCompositeData
     * never shows stale filters.
     */
    public void setStarting_price(String starting_price) {
        compositeData = null;
        this.starting_price = starting_price;
    }

    public void setEnd_price(String end_price) {
        compositeData = null;

        this.end_price = end_price;
    }

    public void setGuests(String guests) {
        compositeData = null;

        this.guests = guests;
    }

    public void setBed_rooms(String bed_rooms) {
        compositeData = null;

        this.bed_rooms = bed_rooms;
    }

    public String getCheckin_date() {
        return checkin_date;
    }

    public String getCheckout_date() {
        return checkout_date;
    }

    public String getStarting_price() {
        return starting_price;
    }

    public String getEnd_price() { return end_price; }

    public String getGuests() {
        return guests;
    }

    public String getBed_rooms() {
        return bed_rooms;
    }

    public String getCurrency() {
        return currency;
    }
    public void setCurrency(String value){compositeData=null;this.currency=value;}

    public String getCountryCode() {
        return countryCode;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * The copy keeps the identifier and the cached display strings. amenities gets a new list
     * holding the same strings, so adding to or removing from one list leaves the other alone.
     */
    public SavedRecentSearch getCopy() {
        SavedRecentSearch copy = new SavedRecentSearch();

        copy.location_title = location_title;
        copy.checkin_date = checkin_date;
        copy.checkout_date = checkout_date;
        copy.starting_price = starting_price;
        copy.end_price = end_price;
        copy.guests = guests;
        copy.bed_rooms = bed_rooms;
        copy.currency = currency;
        copy.latitude = latitude;
        copy.longitude = longitude;
        copy.displayDates = displayDates;
        copy.compositeData = compositeData;
        copy.use_current_location = use_current_location;
        copy.countryCode = countryCode;
        copy.identifier = identifier;
        copy.amenities.addAll(amenities);

        return copy;
    }

    /**
     * Compares each stored currency, skipping nulls, with the user's current currency, ignoring
     * case. At the first mismatch it clears the price bounds and currency of every entry and saves
     * the list. With no current currency, or when every currency matches or is null, nothing
     * changes. Example: current EUR, entries [null, EUR, USD] gives a mismatch at USD, so all
     * three entries lose their prices.
     */
    public static void checkForChangeInCurrency(Context context, ArrayList<SavedRecentSearch>  savedResults, Type savedSearchType) {
        String currentCurrency = UserCredentials.getInstance().getCurrency(context);
        if(currentCurrency == null || currentCurrency.isEmpty()) {
            return;
        }

        // Stays true while every non-null currency matches; the first mismatch sets it false,
        // which triggers the update below.
        boolean isChanged = true;
        for(SavedRecentSearch sr : savedResults) {
            String currency = sr.getCurrency();
            if(currency == null) {
                continue;
            }

            if(currency.equalsIgnoreCase(currentCurrency) == false) {
                isChanged = false;
                break;
            }
        }

        if(isChanged == false) {
            updateCurrencyChange(context, savedResults, savedSearchType);
        }
    }

    /**
     * Clears through the setters so each entry's cached composite text is dropped as well, then
     * writes the whole list back.
     */
    private static void updateCurrencyChange(Context context, ArrayList<SavedRecentSearch>  savedResults, Type savedSearchType) {
        for(SavedRecentSearch sr : savedResults) {
            sr.setStarting_price(null);
            sr.setEnd_price(null);
            sr.setCurrency(null);
        }

        Utility.saveDeserializedObject(context, savedResults, savedSearchType, context.getString(R.string.key_recent_searches_with_filters));
    }

    /**
     * Returns null, not an empty list, when nothing is stored under the key, so callers must check
     * before iterating. The cast is unchecked and holds only if savedSearchType describes a list
     * of this class.
     */
    public static ArrayList<SavedRecentSearch> getRecentSearchData( Context context, Type savedSearchType) {
        String key = context.getString(R.string.key_recent_searches_with_filters);
        Object obj = Utility.getSerializedObject(context, savedSearchType, key);
        ArrayList<SavedRecentSearch> recentSearchResults = null;

        if(obj != null) {
            recentSearchResults = (ArrayList<SavedRecentSearch>)obj;
        }

        return recentSearchResults;
    }

    /**
     * Null or empty data returns null. A case-insensitive title match moves that entry to the
     * front and returns it; otherwise a new entry is inserted at the front after the list is
     * trimmed. recentSearchResults must be non-null.
     */
    public static SavedRecentSearch saveRecentSearch(String data, Context context, Type savedSearchType, ArrayList<SavedRecentSearch> recentSearchResults) {
        if(data == null || data.isEmpty()) {
            return null;
        }

        SavedRecentSearch existingSearch = null;
        // Counts positions up to the match; 0 means the entry is already first, so no reorder and
        // no save are needed.
        Integer index = 0;
        for (SavedRecentSearch temp: recentSearchResults) {
            String locationTitle = temp.location_title;

            if(locationTitle != null) {
                if (locationTitle.equalsIgnoreCase(data) == true) {
                    existingSearch = temp;
                    // Set on the matched entry even when it is already first and the list is not
                    // saved.
                    existingSearch.use_current_location = false;
                    break;
                }
            }

            ++index;
        }

        if(existingSearch != null) {
            if(index != 0) {
                recentSearchResults.remove(existingSearch);
                recentSearchResults.add(0, existingSearch);
                Utility.saveDeserializedObject(context, recentSearchResults, savedSearchType, context.getString(R.string.key_recent_searches_with_filters));
            }

            return existingSearch;
        }

        SavedRecentSearch newData = new SavedRecentSearch();
        newData.location_title = data;
        newData.use_current_location = false;
        String stringKey = context.getString(R.string.key_max_elements_in_recent_saved_search);
        // The limit is a string resource parsed as an integer; a non-numeric value throws
        // NumberFormatException.
        Integer maxCount = Integer.parseInt(stringKey);

        // Drops the entry at maxCount-1 until there is room for one more, e.g. maxCount 5 with 5
        // entries removes index 4, and the insert at 0 brings the size back to 5.
        while(recentSearchResults.size() >= maxCount) {
            recentSearchResults.remove(maxCount-1);
        }

        recentSearchResults.add(0, newData);
        Utility.saveDeserializedObject(context, recentSearchResults, savedSearchType, context.getString(R.string.key_recent_searches_with_filters));

        return newData;
    }

    /**
     * Finds the stored entry whose title matches result's, ignoring case; with no match it returns
     * result unchanged. Every stored entry needs a non-null location_title, since equalsIgnoreCase
     * is called on it. If currentSearch has both dates, their values are copied into the stored
     * entry and the list is saved. The stored entry is returned either way.
     */
    public static SavedRecentSearch updateSavedSearchResult(Context context, Type savedSearchType, SavedRecentSearch currentSearch, SavedRecentSearch result, ArrayList<SavedRecentSearch> recentSearchResults) {
        if(result == null) {
            return null;
        }

        String searchData = result.location_title;

        SavedRecentSearch temp = null;
        for (SavedRecentSearch sr : recentSearchResults) {
            if(sr.location_title.equalsIgnoreCase(searchData) == true) {
                temp = sr;
                break;
            }
        }

        if(temp == null) {
            return result;
        }

        // currentSearch must be non-null; both dates must be non-empty before any field is copied.
        boolean isDataAvailable = (currentSearch.getCheckin_date() != null && ! currentSearch.getCheckin_date().isEmpty() &&
                                    currentSearch.getCheckout_date() != null && ! currentSearch.getCheckout_date().isEmpty());

        if (isDataAvailable) {
            temp.setCheckin_date(isDataAvailable ? currentSearch.getCheckin_date() : null);
            temp.setCheckout_date(isDataAvailable ? currentSearch.getCheckout_date() : null);
            temp.setStarting_price(isDataAvailable ? currentSearch.getStarting_price() : null);
            temp.setEnd_price(isDataAvailable ? currentSearch.getEnd_price() : null);
            String userCurrency = UserCredentials.getInstance().getCurrency(context);
            // Falls back to "USD" when the user has no currency, and guests falls back to "1".
            temp.setCurrency(isDataAvailable ? userCurrency != null ? userCurrency : "USD" : null);
            temp.setGuests(isDataAvailable ? currentSearch.getGuests() != null ? currentSearch.getGuests() : "1" : null);
            temp.setBed_rooms(isDataAvailable ? currentSearch.getBed_rooms() ==null ? null : currentSearch.getBed_rooms() : null);
            Utility.saveDeserializedObject(context, recentSearchResults, savedSearchType, context.getString(R.string.key_recent_searches_with_filters));
        }

        return temp;
    }

    /**
     * Side effect: a null guests count on either object becomes "1", so the later compareTo never
     * sees null. Titles must match ignoring case, and this object's title must be non-null.
     * Example: same title, different ids, with dates only on this side, gives false.
     */
    public boolean isSimilar(SavedRecentSearch savedRecentSearch) {
        if(guests == null) {
            guests = "1";
        }

        if(savedRecentSearch.guests == null) {
            savedRecentSearch.guests = "1";
        }

        if((location_title.compareToIgnoreCase(savedRecentSearch.location_title)) != 0) {
            return false;
        }

        // Equal identifiers, or a missing one on either side, count as similar without checking
        // dates, guests or bedrooms.
        if (identifier == null || savedRecentSearch.identifier == null || identifier.compareTo(savedRecentSearch.identifier) == 0)
            return true;

        String ch_in = getCheckin_date();
        String ch_in1 = savedRecentSearch.getCheckin_date();

        String ch_out = getCheckout_date();
        String ch_out1 = savedRecentSearch.getCheckout_date();

        String bedroom = getBed_rooms();
        String bedroom1 = savedRecentSearch.getBed_rooms();

        // A date present on one side only makes the searches differ; after these two checks, each
        // date pair is either both null or both set.
        if((ch_in == null && ch_in1 != null) || (ch_in != null && ch_in1 == null)) {
            return false;
        }

        if((ch_out == null && ch_out1 != null) || (ch_out != null && ch_out1 == null)) {
            return false;
        }

        if((guests.compareTo(savedRecentSearch.guests)) != 0) {
            return false;
        }

        // Bedrooms are compared only when both sides set them; a null on either side is ignored.
        if(bedroom != null && bedroom1 != null) {
            boolean roomCheck = bedroom.compareToIgnoreCase(bedroom1)==0;
            if(!roomCheck)
                return false;
        }

        // Dates are compared only when all four are present; if either pair is null on both sides,
        // the searches still count as similar.
        if((ch_in != null && ch_in1 != null) && (ch_out != null && ch_out1 != null)) {
            return ((ch_in.compareToIgnoreCase(ch_in1) == 0) &&
                (ch_out.compareToIgnoreCase(ch_out1) == 0)) ? true : false;
        } else {
            return true;
        }
    }

    /**
     * Writes the filter values into this search and returns a copy. Blank prices fall back to the
     * range bounds, then any price equal to its bound is cleared to null on both this object and
     * the copy, so only a narrowed range is kept. Example: range 20..500 with start "" and end
     * "300" sets start to "20" and then to null, while end stays "300".
     */
    public SavedRecentSearch updateFields(Context mContext, String starting_price, String end_price, String currency, String guests, Date checkInDate, Date checkOutDate,ArrayList<SizeType> additionalFiltersToShow) {
        // A non-positive value from ApiManager means no range is known, so the value from Utility
        // is parsed instead; a non-numeric string throws NumberFormatException.
        int minPriceValue = ApiManager.getInstance().getMinSearchRange();
        if (minPriceValue <= 0) {
            String minPriceValueString = Utility.getMin_price_range(mContext);
            minPriceValue = Integer.parseInt(minPriceValueString);
        }

        int maxPriceValue = ApiManager.getInstance().getMaxSearchRange();
        if (maxPriceValue <= 0) {
            String maxPriceValueString = Utility.getMax_price_range(mContext);
            maxPriceValue = Integer.parseInt(maxPriceValueString);
        }

        String minVal = Integer.toString(minPriceValue);
        String maxVal = Integer.toString(maxPriceValue);

        if(StringUtils.isValid(starting_price) == false) {
            starting_price = minVal;
        }

        if(StringUtils.isValid(end_price) == false) {
            end_price = maxVal;
        }

        setStarting_price(starting_price);
        setEnd_price(end_price);
        setCurrency(currency);
        setGuests(guests);

        // A null date leaves the stored date unchanged instead of clearing it.
        if(checkInDate != null) {
            String checkinDateString = Utility.convertDateToString(checkInDate, mContext.getString(R.string.date_format_year_month_day_without_separator));
            setCheckin_date(checkinDateString);
        }

        if(checkOutDate != null) {
            String checkoutDateString = Utility.convertDateToString(checkOutDate, mContext.getString(R.string.date_format_year_month_day_without_separator));
            setCheckout_date(checkoutDateString);
        }

        // Only the filter whose name equals the BEDROOMS_AMN string sets bedrooms, using
        // values[selectedPosition], so selectedPosition must be a valid index.
        if(additionalFiltersToShow != null  && additionalFiltersToShow.size()>0) {

            for(SizeType object : additionalFiltersToShow) {
                if(object.name.compareTo(mContext.getString(R.string.BEDROOMS_AMN))==0) {
                    setBed_rooms(object.values[object.selectedPosition]);
                    break;
                }
            }
        }

        // The copy is taken after all setters, so it carries the new values; clearing both sides
        // below keeps it in step with this object.
        SavedRecentSearch copy = getCopy();
        if(starting_price.equalsIgnoreCase(minVal)) {
            setStarting_price(null);
            copy.setStarting_price(null);

        }

        if(end_price.equalsIgnoreCase(maxVal)) {
            setEnd_price(null);
            copy.setEnd_price(null);
        }
        return copy;
    }
}
