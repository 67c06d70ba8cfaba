/*
 * Stores a user's recent searches in local shared preferences when logged out, or under a per-user
 * node in the Firebase database when logged in, and checks the login state again on every read and
 * save. A Firebase save first queries the whole node and looks for an entry with the same place
 * title that shouldAddNewToRecentSearches does not tell apart from the new search. It then writes
 * the encoded search, either over that entry or as a new one, deletes other similar entries for
 * the same title, and trims the node back to five. encodeValue and mDecodeValue convert between
 * SavedRecentSearch and the flat maps stored in the database, with dates held as epoch seconds.
 * Every decoded or local list then goes through the currency check and the past-date clean-up,
 * which change entries in place.
 */
package com.obravan.firebase.fir_models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.database.DatabaseReference;
import com.google.gson.reflect.TypeToken;
import com.obravan.firebase.HAFirebaseManager;
import com.obravan.firebase.HAFirebaseModel;
import com.obravan.firebase.HAFirebaseOpResults;
import com.obravan.firebase.HAFirebaseRunnable;
import com.obravan.firebase.models.RecentSearchData;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.models.DeviceManager;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.search.SavedRecentSearch;
import com.obravan.utility.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecentSearch extends HAFirebaseModel {
    /**
     * The cap is used in two places: decodeValue cuts lists to this size, and a Firebase save
     * trims the stored node when the count would go above it. Trimming keeps one fewer old entry
     * so the new one fits: with 5 stored and 1 new, 4 old entries are kept.
     */
    private static int kRecentSearchLimit = 5;
    /**
     * Gson needs the full generic type to rebuild the list, so this token is handed to every
     * SavedRecentSearch preference call in this class.
     */
    private static Type typeOfListArray = new TypeToken<ArrayList<SavedRecentSearch>>(){}.getType();

    @Override
    public Object getLastData() {
        MainApplication app = MainApplication.getInstance();

        // For a logged-out user the list is rebuilt from preferences on each call instead of
        // coming from the base class.
        if (!UserCredentials.getInstance().isLoggedIn(app)) {
            //Don't get data from Firebase if user is not logged in
            return getLocalSearchData();
        } else {
            return super.getLastData();
        }
    }

    //region Get Data
    private static Object getLocalSearchData() {
        Context app = MainApplication.getInstance();
        // The stored list may be null when nothing has been saved; in that case the method returns
        // an empty list. Entries built here have no key or timestamp because they never came from
        // the database, and no five-entry cap is applied, unlike decodeValue.
        List<SavedRecentSearch> results = SavedRecentSearch.getRecentSearchData(app, typeOfListArray);
        List<RecentSearchData> data = new ArrayList<>();
        if(results != null) {
            for (SavedRecentSearch result : results) {
                RecentSearchData recentSearchData = new RecentSearchData();
                recentSearchData.savedRecentSearch = result;
                data.add(recentSearchData);
            }
            // These are the same two rules mDecodeValue applies, so both stores show the same
            // result: prices are dropped after a currency change, then past dates are cleared.
            data = checkForChangeInCurrency(data);
            data = updateRecentSearchesForPastDates(data);
        }

        return data;
    }
    //endregion

    @Override
    public String updateBroadcastEventKey() {
        return broadcastEventKey();
    }

    /**
     * The same key is used for Firebase updates and for local saves, so one receiver handles both.
     */
    public static String broadcastEventKey() {
        Context applicationContext = MainApplication.getInstance();
        return applicationContext.getString(R.string.broadcast_firebase_recent_search_updated);
    }

    /**
     * A new list is built on each call, so callers can append a child key without affecting other
     * callers. The path is the database root, then the user id, then the recent-search segment;
     * when there is no user id, the user segment is left out.
     */
    public static ArrayList<String> firebasePaths() {
        Context applicationContext = MainApplication.getInstance();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(applicationContext.getString(R.string.firebase_database_path));
        String userId = UserCredentials.getInstance().getUserId(applicationContext);
        if(userId != null) {
            paths.add(userId);
        }
        paths.add(applicationContext.getString(R.string.firebase_database_recent_search_path));
        return paths;
    }

    //Save
    public static void save(Object data, boolean isEdit) {
        Context app = MainApplication.getInstance();
        // The login state chosen here decides the store for this single call only.
        boolean isLoggedIn = UserCredentials.getInstance().isLoggedIn(app);

        if (!isLoggedIn) {
            //Don't save anything in Firebase if user is not logged in
            saveToLocal(data,isEdit);
        } else {
            saveToFirebase(data);
        }
    }

    /**
     * This parameter receives save's isEdit. When it is true, updateSavedSearchResult gets the
     * same search as both of its search arguments; when it is false, only location_title is
     * passed, to saveRecentSearch. Afterwards the list is broadcast in the same result shape a
     * Firebase update uses.
     */
    private static void saveToLocal(Object data, boolean isAdvancedSearch){
        Context app = MainApplication.getInstance();
        ArrayList<SavedRecentSearch> savedSearches = SavedRecentSearch.getRecentSearchData(app, typeOfListArray);
        SavedRecentSearch recentSearchData = (SavedRecentSearch) data;

        // A null stored list is replaced with an empty one so that both helpers always receive a
        // list.
        if(savedSearches == null){
            savedSearches = new ArrayList<>();
        }

        if(isAdvancedSearch){
            SavedRecentSearch.updateSavedSearchResult(app,typeOfListArray,recentSearchData,recentSearchData,savedSearches);
        } else {
            SavedRecentSearch.saveRecentSearch(recentSearchData.location_title,app,typeOfListArray,savedSearches);
        }

        // The list is re-read after writing so the broadcast shows what the helpers stored,
        // already passed through the currency and past-date rules.
        Object searchList = getLocalSearchData();
        HAFirebaseOpResults results = new HAFirebaseOpResults();
        results.info = searchList;
        results.result = true;
        Intent intent = new Intent(broadcastEventKey());
        intent.putExtra(app.getString(R.string.firebase_result_key), results);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }

    private static void saveToFirebase(Object data){
        final SavedRecentSearch newSearch = (SavedRecentSearch) data;

        //Get data from Firebase
        HAFirebaseManager.query(firebasePaths(), null, new HAFirebaseRunnable() {
            @Override
            public void run(DatabaseReference databaseReference, Object results) {

                //Save object
                RecentSearch recentSearch = new RecentSearch();
                // info is the raw map of child key to entry map and can be null for an empty node;
                // mDecodeValue then returns null, and the count below treats the node as zero
                // entries.
                HashMap value = (HashMap) ((HAFirebaseOpResults) results).info;
                // false turns off the five-entry cap, so every stored entry is counted and can be
                // matched or trimmed.
                final List<RecentSearchData> decodedValue = (List<RecentSearchData>) recentSearch.mDecodeValue(value, false);
                String existingKey = null;
                List<RecentSearchData> existingSearches = new ArrayList<>();

                //Find out if the same search exists in firebase
                if (decodedValue != null) {
                    // The first entry in sorted order that counts as the same search becomes the
                    // one to overwrite, and the loop stops there.
                    for (RecentSearchData searchData : decodedValue) {
                        SavedRecentSearch search = searchData.savedRecentSearch;

                        // Example: stored "Paris" with no dates and new "paris" with no dates have
                        // titles that are equal ignoring case, and shouldAdd is false, so it is
                        // the same search. A new "Paris" with a check-in against a stored one
                        // without a check-in gives shouldAdd true, so it is not the same search.
                        boolean isSameSearch = newSearch.location_title.compareToIgnoreCase(search.location_title) == 0
                                && !shouldAddNewToRecentSearches(newSearch,search);

                        if (isSameSearch) {
                            existingKey = searchData.key;
                            break;
                        }
                    }
                }

                //Get similar searches
                if (existingKey != null) {
                    // This runs only when a match was found. It collects the other entries with
                    // the same title and a different key that SavedRecentSearch.isSimilar accepts;
                    // they are deleted after the save.
                    for (RecentSearchData searchData : decodedValue) {
                        SavedRecentSearch search = searchData.savedRecentSearch;

                        boolean shouldAdd = newSearch.location_title.compareToIgnoreCase(search.location_title) == 0
                                && existingKey.compareToIgnoreCase(searchData.key) != 0
                                && search.isSimilar(newSearch);

                        if (shouldAdd) {
                            existingSearches.add(searchData);
                        }
                    }
                }

                //Get number of searches including new search
                boolean shouldAddParam = existingKey == null;
                // This is the entry count after this save. Example: 5 stored and no match gives 5
                // + 1 - 0 = 6; 5 stored with a match and 1 similar entry gives 5 + 0 - 1 = 4.
                int totalSearches = (value != null ? value.size() : 0) + (shouldAddParam ? 1 : 0) - existingSearches.size();

                //Save recent search in Firebase
                HashMap mapData = (HashMap) RecentSearch.encodeValue(newSearch);
                // When a match exists, its key is appended so the write targets that child.
                // Otherwise the plain node path is used, and the second argument to save is true
                // only in that no-match case.
                final List changedPaths = firebasePaths();
                if (existingKey != null) {
                    changedPaths.add(existingKey);
                }

                final int newListCount = totalSearches;

                HAFirebaseManager.save(changedPaths, shouldAddParam, mapData, new Runnable() {
                    @Override
                    public void run() {
                        // This runs in the callback given to save. decodedValue is the list from
                        // before the save, so the new entry is not in it. Example: 6 after saving
                        // gives manageLimits(list, 4), which keeps 4 old entries; with the new one
                        // that makes 5.
                        if (newListCount > kRecentSearchLimit) {
                            manageLimits(decodedValue, kRecentSearchLimit - 1);
                        }
                    }
                });

                //Delete existing similar searches
                for (RecentSearchData searchData : existingSearches) {
                    // Each deletion gets its own fresh path from firebasePaths with that entry's
                    // key appended.
                    List deletedPaths = firebasePaths();
                    deletedPaths.add(searchData.key);
                    HAFirebaseManager.delete(deletedPaths, null);
                }
            }
        });

    }
    //endregion

    public RecentSearch(){
        super();
    }

    public void observe() {
        super.observe(firebasePaths());
    }

    //region Encoding and Decoding
    public static Object encodeValue(Object data) {
        // Any input that is not a SavedRecentSearch is returned unchanged.
        Object newData = data;

        if (data instanceof SavedRecentSearch) {
            Context app = MainApplication.getInstance();
            HashMap map = new HashMap<>();
            // The save time is stored in epoch seconds. The same variable is reused below for the
            // check-in and check-out conversions.
            Long timestamp = System.currentTimeMillis()/1000;
            map.put(app.getString(R.string.firebase_timestamp_key),timestamp);

            SavedRecentSearch recentSearchData = (SavedRecentSearch) data;

            map.put(app.getString(R.string.firebase_address_key),recentSearchData.location_title);

            if (recentSearchData.getIdentifier() != null){
                map.put(app.getString(R.string.firebase_identifier_key),recentSearchData.getIdentifier());
            }

            if (recentSearchData.getCurrency() != null) {
                map.put(app.getString(R.string.firebase_currency_key), recentSearchData.getCurrency());
            }

            if (recentSearchData.getCountryCode() != null){
                map.put(app.getString(R.string.firebase_country_code_key),recentSearchData.getCountryCode());
            }

            //Checkin date
            if (recentSearchData.getCheckin_date() != null) {
                // This uses the same date pattern resource that mDecodeValue formats with when it
                // turns the stored seconds back into a string.
                Date date = Utility.convertStringToDate(recentSearchData.getCheckin_date(), app.getString(R.string.date_format_year_month_day_without_separator));
                timestamp = date.getTime()/1000; //Firebase time is in seconds and Java gives it in milliseconds
                map.put(app.getString(R.string.firebase_checkin_key), timestamp);
            }

            //Checkout date
            if (recentSearchData.getCheckout_date() != null) {
                Date date = Utility.convertStringToDate(recentSearchData.getCheckout_date(), app.getString(R.string.date_format_year_month_day_without_separator));
                timestamp = date.getTime()/1000; //Firebase time is in seconds and Java gives it in milliseconds
                map.put(app.getString(R.string.firebase_checkout_key), timestamp);
            }

            // Guests are always written as a number: "3" becomes 3, while null or "two" becomes 1.
            // mDecodeValue also falls back to "1".
            if (recentSearchData.getGuests() != null) {
                try {
                    long guestCount = Long.parseLong(recentSearchData.getGuests());
                    map.put(app.getString(R.string.firebase_guests_key), guestCount); //number
                } catch (NumberFormatException e) {
                    map.put(app.getString(R.string.firebase_guests_key), 1); //number
                }
            } else {
                map.put(app.getString(R.string.firebase_guests_key), 1); //number
            }

            // Bedrooms, both prices and the coordinates are written with a null value when missing
            // or unparsable, so their keys are always put in the map. Identifier, currency and
            // country code are simply left out when null.
            if (recentSearchData.getBed_rooms() != null) {
                try {
                    long bedrooms = Long.parseLong(recentSearchData.getBed_rooms());
                    map.put(app.getString(R.string.firebase_bedrooms_key), bedrooms); //number
                } catch (NumberFormatException e) {
                    map.put(app.getString(R.string.firebase_bedrooms_key), null);
                }
            } else {
                map.put(app.getString(R.string.firebase_bedrooms_key), null);
            }

            if (recentSearchData.getStarting_price() != null) {
                try {
                    long minPrice = Long.parseLong(recentSearchData.getStarting_price());
                    map.put(app.getString(R.string.firebase_min_price_key), minPrice); //number
                } catch (NumberFormatException e) {
                    map.put(app.getString(R.string.firebase_min_price_key), null);
                }
            } else {
                map.put(app.getString(R.string.firebase_min_price_key), null);
            }

            if (recentSearchData.getEnd_price() != null) {
                try {
                    long maxPrice = Long.parseLong(recentSearchData.getEnd_price());
                    map.put(app.getString(R.string.firebase_max_price_key), maxPrice); //number
                } catch (NumberFormatException e) {
                    map.put(app.getString(R.string.firebase_max_price_key), null);
                }
            } else {
                map.put(app.getString(R.string.firebase_max_price_key), null);
            }

            //Latitude
            if (recentSearchData.latitude != null){
                try {
                    // Latitude is written as a double; mDecodeValue reads it back only when the
                    // stored value is a Double.
                    double latitude = Double.parseDouble(recentSearchData.latitude);
                    map.put(app.getString(R.string.firebase_latitude_key),latitude);
                }catch(NumberFormatException e){
                    map.put(app.getString(R.string.firebase_latitude_key),null);
                }
            } else {
                map.put(app.getString(R.string.firebase_latitude_key),null);
            }

            //Longitude
            if(recentSearchData.longitude != null) {
                try {
                   double longitude = Double.parseDouble(recentSearchData.longitude);
                    map.put(app.getString(R.string.firebase_longitude_key),longitude);
                }catch(NumberFormatException e){
                    map.put(app.getString(R.string.firebase_longitude_key),null);
                }
            } else {
                map.put(app.getString(R.string.firebase_longitude_key),null);
            }

            newData = map;
        }

        return newData;
    }

    @Override
    public Object decodeValue(Object data) {
        return mDecodeValue(data,true);
    }

    /**
     * decodeValue passes true to cap the list at five, and saveToFirebase passes false to see
     * every entry. Null input gives null, and any non-map input is returned as it is. Inside the
     * map, only children whose value is itself a map become entries; other children are skipped.
     */
    private Object mDecodeValue(Object data, boolean shouldLimitList) {
        Object newData = data;

        if (data == null){
            newData = null;
        } else if (data instanceof HashMap) {
            Context app = MainApplication.getInstance();
            HashMap map = (HashMap) data;
            List values = new ArrayList();
            Set set = map.entrySet();
            for (Object aSet : set) {
                Map.Entry entry = (Map.Entry) aSet;
                Object nestedMap = entry.getValue();

                if (nestedMap instanceof HashMap) {
                    RecentSearchData value = new RecentSearchData();
                    value.key = (String) entry.getKey();
                    HashMap nestedMapValue = (HashMap) nestedMap;

                    Object obj = nestedMapValue.get(app.getString(R.string.firebase_timestamp_key));
                    // The timestamp is accepted as either a Double or a Long; any other type
                    // leaves it at its default.
                    if (obj instanceof Double) {
                        value.timestamp = (double) obj;
                    } else if (obj instanceof Long) {
                        Long longValue = (Long) obj;
                        value.timestamp = longValue;
                    }

                    SavedRecentSearch savedRecentSearch = new SavedRecentSearch();

                    //Checkin
                    obj = nestedMapValue.get(app.getString(R.string.firebase_checkin_key));
                    // The check-in is read only when it is a Long of seconds. It is multiplied by
                    // 1000 into milliseconds and then formatted with the pattern encodeValue
                    // parses with.
                    if (obj instanceof Long){
                        Long longValue = (Long) obj;
                        Date checkinDate = new Date(longValue * 1000);
                        String strDate = Utility.convertDateToString(checkinDate,app.getString(R.string.date_format_year_month_day_without_separator));
                        savedRecentSearch.setCheckin_date(strDate);
                    }

                    //Checkout
                    obj = nestedMapValue.get(app.getString(R.string.firebase_checkout_key));
                    if (obj instanceof Long){
                        Long longValue = (Long) obj;
                        Date checkoutDate = new Date(longValue*1000);
                        String strDate = Utility.convertDateToString(checkoutDate,app.getString(R.string.date_format_year_month_day_without_separator));
                        savedRecentSearch.setCheckout_date(strDate);
                    }

                    //Identifier
                    obj = nestedMapValue.get(app.getString(R.string.firebase_identifier_key));
                    if (obj instanceof String){
                        String identifier = (String) obj;
                        savedRecentSearch.identifier = identifier;
                    }

                    //Address
                    obj = nestedMapValue.get(app.getString(R.string.firebase_address_key));
                    if (obj instanceof String){
                        String address = (String) obj;
                        savedRecentSearch.location_title = address;
                    }

                    //Country Code
                    obj = nestedMapValue.get(app.getString(R.string.firebase_country_code_key));
                    if (obj instanceof String){
                        String countryCode = (String) obj;
                        savedRecentSearch.countryCode = countryCode;
                    }

                    //Currency
                    obj = nestedMapValue.get(app.getString(R.string.firebase_currency_key));
                    if (obj instanceof String){
                        String currency = (String) obj;
                        savedRecentSearch.setCurrency(currency);
                    }

                    //Guest
                    obj = nestedMapValue.get(app.getString(R.string.firebase_guests_key));
                    // When guests are missing or not a Long, they default to "1", which matches
                    // encodeValue's fallback.
                    if(obj instanceof Long) {
                        Long guest = (Long) obj;
                        savedRecentSearch.setGuests(String.valueOf(guest));
                    } else {
                        savedRecentSearch.setGuests(String.valueOf(1));
                    }

                    //Bedroom
                    obj = nestedMapValue.get(app.getString(R.string.firebase_bedrooms_key));
                    // Bedrooms and both prices are set only when stored as a Long, so values
                    // written as null stay unset here.
                    if(obj instanceof Long){
                        Long bedroom = (Long) obj;
                        savedRecentSearch.setBed_rooms(String.valueOf(bedroom));
                    }

                    //MinPrice
                    obj = nestedMapValue.get(app.getString(R.string.firebase_min_price_key));
                    if(obj instanceof Long){
                        Long minPrice = (Long) obj;
                        savedRecentSearch.setStarting_price(String.valueOf(minPrice));
                    }

                    //MaxPrice
                    obj = nestedMapValue.get(app.getString(R.string.firebase_max_price_key));
                    if(obj instanceof Long){
                        Long maxPrice = (Long) obj;
                        savedRecentSearch.setEnd_price(String.valueOf(maxPrice));
                    }

                    //Latitude
                    obj = nestedMapValue.get(app.getString(R.string.firebase_latitude_key));
                    if(obj instanceof Double){
                        Double lat = (Double) obj;
                        savedRecentSearch.latitude = String.valueOf(lat);
                    }

                    //Longitude
                    obj = nestedMapValue.get(app.getString(R.string.firebase_longitude_key));
                    if(obj instanceof  Double){
                        Double lng = (Double)obj;
                        savedRecentSearch.longitude = String.valueOf(lng);
                    }

                    value.savedRecentSearch = savedRecentSearch;
                    values.add(value);
                }
            }
            // The order comes from RecentSearchData's compareTo, and the cap below keeps the first
            // five of that order.
            Collections.sort(values);

            if (shouldLimitList && values.size() > kRecentSearchLimit){
                values = values.subList(0,kRecentSearchLimit);
            }

            // The currency and date rules run after the cap, so they touch only the entries that
            // were kept.
            values = checkForChangeInCurrency(values);
            values = updateRecentSearchesForPastDates(values);
            return values;
        }

        return newData;
    }
    //endregion

    //region Manage Limits
    private static List<RecentSearchData> manageLimits(List<RecentSearchData> decodedValue, int increasedLimit) {
        // The given list is sorted in place. Every entry from index increasedLimit onward is
        // deleted from Firebase, except entries with a null key, and a subList view of the first
        // increasedLimit is returned. Example: 7 entries with limit 4 deletes indexes 4 to 6 and
        // returns 4.
        if (decodedValue != null && decodedValue.size() > increasedLimit) {
            Collections.sort(decodedValue);
            List<RecentSearchData> results = decodedValue.subList(increasedLimit,decodedValue.size());
            for(RecentSearchData data : results){
                if (data.key != null){
                    List deletedPaths = firebasePaths();
                    deletedPaths.add(data.key);
                    HAFirebaseManager.delete(deletedPaths,null);
                }
            }

            return decodedValue.subList(0,increasedLimit);
        }

        return decodedValue;
    }
    //endregion

    //region Helper Methods

    /**
     * Decides whether a new item should be added to recent searches next to an existing one:
     * 1. Not if both have the same identifier
     * 2. If both have check-in and check-out dates, only when either date differs
     * 3. Otherwise only when exactly one of them has a check-in date
     * @param newSearch
     * @param search
     * @return true if new item should be added else false
     */
    private static boolean shouldAddNewToRecentSearches(SavedRecentSearch newSearch, SavedRecentSearch search) {
        if (newSearch.identifier != null && search.identifier != null){
            if (newSearch.identifier.compareTo(search.identifier) == 0){
                return false;
            }
        }

        // Example: if the new search has both dates and the stored one has none, this branch is
        // skipped and the next returns true, so the new search is added.
        if ((newSearch.getCheckin_date() != null && newSearch.getCheckout_date() != null) && (search.getCheckin_date() != null && search.getCheckout_date() != null)) {
            return newSearch.getCheckin_date().compareToIgnoreCase(search.getCheckin_date()) != 0 ||
                    newSearch.getCheckout_date().compareToIgnoreCase(search.getCheckout_date()) != 0;
        } else if ((search.getCheckin_date() == null && newSearch.getCheckin_date() != null) || (search.getCheckin_date() != null && newSearch.getCheckin_date() == null)) {
            return true;
        }
        // This is reached when neither search has a check-in, or both have one but a check-out is
        // missing on either side; such pairs count as the same search.
        return false;
    }

    public static List<RecentSearchData> checkForChangeInCurrency(List<RecentSearchData> data) {
        Context app = MainApplication.getInstance();
        String usersCurrency = UserCredentials.getInstance().getCurrency(app);

        // A null or empty user currency leaves the list as it is.
        if(usersCurrency == null || usersCurrency.isEmpty()){
            return data;
        }

        boolean isSame = true;
        // Entries without a currency are ignored. One mismatch clears prices and currency on every
        // entry, including those that matched. Example: user "EUR" with entries "eur", null and
        // "USD": "USD" differs, so all three entries lose their prices.
        for(RecentSearchData recentSearchData : data){
            String currency = recentSearchData.savedRecentSearch.getCurrency();
            if (currency == null) { continue; }
            if(!currency.equalsIgnoreCase(usersCurrency)){
                isSame = false;
                break;
            }
        }

        if(!isSame){
            for(RecentSearchData obj : data){
                obj.savedRecentSearch.setStarting_price(null);
                obj.savedRecentSearch.setEnd_price(null);
                obj.savedRecentSearch.setCurrency(null);
            }
        }

        return data;
    }

    /**
     * A check-in earlier than today clears dates, prices, guests, currency and
     * bedrooms, leaving title, identifier and coordinates. Entries without a parsable check-in are
     * left as they are. The list is changed in place.
     */
    private static List<RecentSearchData> updateRecentSearchesForPastDates(List<RecentSearchData> data) {
        MainApplication app = MainApplication.getInstance();
        String dateFormat = app.getString(R.string.date_format_year_month_day_without_separator);
        // This is the start of today, used as the cutoff below.
        Date currentDate = Utility.getStartDatePart(new Date()).getTime();

        for (RecentSearchData recentSearchData : data) {
            SavedRecentSearch newSavedRecentSearch = recentSearchData.savedRecentSearch;
            Date checkinDate = Utility.convertStringToDate(newSavedRecentSearch.getCheckin_date(), dateFormat);
            // Compared with the start of today, so a check-in on today's date does not count as
            // past.
            if (checkinDate != null && currentDate.compareTo(checkinDate) > 0) {
                //Delete dates
                newSavedRecentSearch.setCheckin_date(null);
                newSavedRecentSearch.setCheckout_date(null);

                //Delete prices
                newSavedRecentSearch.setStarting_price(null);
                newSavedRecentSearch.setEnd_price(null);

                //Guests
                newSavedRecentSearch.setGuests(null);
                newSavedRecentSearch.setCurrency(null);
                newSavedRecentSearch.setBed_rooms(null);
            }
        }

        return data;
    }
    //endregion

    //region Migration
    //Remove old persistance and add from new persistance in firebase

    public void migrateToFirebase(){
        Context app = MainApplication.getInstance();
        SharedPreferences pref = app.getSharedPreferences(app.getResources().getString(R.string.app_name), 0);
        // The migration flag is an int in the preferences file named after the app. A missing
        // value reads as 0, so the migration runs.
        int migrationVersion = pref.getInt(app.getString(R.string.firebase_search_migration_key_2_1), 0);

        //Make sure migration has not happened yet

        boolean isMigrated = migrationVersion >= DeviceManager.RELEASE_BUILDS.BUILD_2_2.getVersionCode();

        // This block runs only while the stored code is below BUILD_2_2's version code.
        if(!isMigrated){
            List<SavedRecentSearch> listData = SavedRecentSearch.getRecentSearchData(app, typeOfListArray);
            if (listData != null) {
                //Reverse the items and save at beginning to get the true order of recent searches in Firebase
                Collections.reverse(listData);
                // Each entry goes through save, so where it ends up depends on the login state at
                // this point: logged in sends it to Firebase, and logged out sends it back into
                // the local list through saveToLocal.
                for (SavedRecentSearch recentSearchData : listData) {
                    save(recentSearchData, false);
                }
                // The old preference entry is cleared only when a stored list was found.
                String key = app.getString(R.string.key_recent_searches_with_filters);
                Utility.editItemInPrefs(key, null, app);
            }

            //Regardless of migration happening successfully or not, update the migrated version
            try {
              // If this throws NumberFormatException, the flag is not written and the migration
              // runs again on the next call.
              int appVersionCode = Utility.getAppVersionCode(app);
              Utility.editItemInPrefs(app.getString(R.string.firebase_search_migration_key_2_1), appVersionCode,app);
            } catch(NumberFormatException e){
              //Do Nothing
            }

        }
    }
    //endregion
}
