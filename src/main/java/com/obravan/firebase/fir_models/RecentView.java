/*
 * Records listings the user has viewed under a per-user Firebase node, with the listing id as each
 * child key, and keeps that node at ten entries. save encodes the listing's title, image URL and a
 * formatted time, then writes them. In the write's callback it queries the whole node, decodes it
 * without a cap and deletes every entry past the tenth in sorted order. decodeValue turns the
 * node's map back into a sorted list of RecentViewData capped at ten.
 */
package com.obravan.firebase.fir_models;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.obravan.firebase.HAFirebaseManager;
import com.obravan.firebase.HAFirebaseModel;
import com.obravan.firebase.HAFirebaseOpResults;
import com.obravan.firebase.HAFirebaseRunnable;
import com.obravan.firebase.models.RecentViewData;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ListingData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RecentView extends HAFirebaseModel {

    /**
     * The cap is used in two places: decodeValue returns at most ten entries, and save trims the
     * stored node to ten.
     */
    private static int kRecentViewLimit = 10;

    @Override
    public String updateBroadcastEventKey() {
        return broadcastEventKey();
    }

    public static String broadcastEventKey() {
        Context applicationContext = MainApplication.getInstance();
        return applicationContext.getString(R.string.broadcast_firebase_recent_view_updated);
    }

    /**
     * A new list is built on each call so callers can append a listing id. When there is no user
     * id, the user segment is left out.
     */
    public static ArrayList<String> firebasePaths() {
        ArrayList<String> paths = new ArrayList<>();
        Context application = MainApplication.getInstance();
        paths.add(application.getString(R.string.firebase_database_path));
        String userId = UserCredentials.getInstance().getUserId(application);
        if(userId != null) {
            paths.add(userId);
        }
        paths.add(application.getString(R.string.firebase_database_recent_view_path));
        return paths;
    }

    //region Save

    public static void save(Object data) {
        // The listing id is the child key, so repeat views of one listing target the same child.
        // For data that is not a ListingData, the key segment is the empty string and the map
        // holds only the timestamp.
        HashMap mapData = (HashMap) RecentView.encodeValue(data);
        List changedPaths = firebasePaths();
        changedPaths.add(listingId(data));
        HAFirebaseManager.save(changedPaths, false, mapData, new Runnable() {
            @Override
            public void run() {
                // The node is queried after the write, so the new view is included. mDecodeValue
                // gets false so the full list is checked. Example: with 11 entries, manageLimits
                // deletes index 10.
                HAFirebaseManager.query(RecentView.firebasePaths(), null, new HAFirebaseRunnable() {
                    @Override
                    public void run(DatabaseReference databaseReference, Object results) {
                        RecentView recentView = new RecentView();
                        Object value = ((HAFirebaseOpResults) results).info;
                        List<RecentViewData> decodedValue = (List<RecentViewData>) recentView.mDecodeValue(value, false);
                        if (decodedValue.size() > kRecentViewLimit) {
                            manageLimits(decodedValue,kRecentViewLimit);
                        }
                    }
                });
            }
        });
    }

    //region Encode and Decode
    private static Object encodeValue(Object data) {
        Context app = MainApplication.getInstance();

        HashMap map = new HashMap<>();
        if (data instanceof ListingData) {
            ListingData recentViewData = (ListingData) data;
            map.put(app.getString(R.string.firebase_name_key),recentViewData.listingTitle);

            String imageUrl = null;

            // coverImage is preferred over image; when both are null, no image key is written.
            if(recentViewData.coverImage != null){
                imageUrl = recentViewData.coverImage;
            } else if (recentViewData.image != null){
                imageUrl = recentViewData.image;
            }

            if(imageUrl != null) {
               map.put(app.getString(R.string.firebase_image_url_key), imageUrl); //string
            }
        }
        // The timestamp is stored as a formatted string, not a number. mDecodeValue parses the
        // fields of this pattern up to the seconds and ignores the trailing marker; if they differ,
        // parsing fails and the timestamp stays unset. HH gives a 24-hour
        // hour followed by the AM/PM marker.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/d/yyyy', 'HH:mm:ssa", Locale.US);
        map.put(app.getString(R.string.firebase_timestamp_key),simpleDateFormat.format(new Date()));
        return map;
    }

    private static String listingId(Object data) {
        // Data that is not a ListingData gives the empty string.
        String listingId = "";
        if (data instanceof  ListingData){
            ListingData recentViewData = (ListingData) data;
            listingId = recentViewData.listingId;
        }
        return listingId;
    }

    @Override
    public Object decodeValue(Object data) {
        return mDecodeValue(data,true);
    }

    private Object mDecodeValue(Object data, boolean shouldLimitList) {
        Object newData = data;

        if (data == null){
            newData = null;
        } else if (data instanceof HashMap) {
            Context app = MainApplication.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/d/yyyy', 'HH:mm:ss", Locale.US);
            HashMap map = (HashMap) data;
            List values = new ArrayList();
            Set set = map.entrySet();
            for (Object aSet : set) {
                Map.Entry entry = (Map.Entry) aSet;
                Object nestedMap = entry.getValue();
                // Children that are not maps are skipped, and each entry's listing id comes from
                // its child key.
                if (nestedMap instanceof HashMap) {
                    RecentViewData value = new RecentViewData();
                    value.listingId = (String) entry.getKey();

                    HashMap nestedMapValue = (HashMap) nestedMap;

                    Object obj = nestedMapValue.get(app.getString(R.string.firebase_image_url_key));
                    if (obj instanceof String) {
                        String thumbMobile = (String) obj;
                        value.imageUrl = thumbMobile;
                    }

                    obj = nestedMapValue.get(app.getString(R.string.firebase_name_key));
                    if(obj instanceof String){
                        String name = (String) obj;
                        value.name = name;
                    }

                    obj = nestedMapValue.get(app.getString(R.string.firebase_timestamp_key));
                    // When the timestamp cannot be parsed it stays unset, but the entry is still
                    // added.
                    if (obj instanceof String) {
                        String dateString = (String) obj;
                        try {
                            Date time = simpleDateFormat.parse(dateString);
                            value.timestamp = time;
                        } catch(ParseException e){
                            //Do nothing
                        }
                    }

                    values.add(value);
                }
            }
            // The order comes from RecentViewData's compareTo, and the cap keeps the first ten of
            // that order.
            Collections.sort(values);
            if(shouldLimitList && values.size() > kRecentViewLimit){
                values = values.subList(0, kRecentViewLimit);
            }
            newData =  values;
        }
        return  newData;
    }
    //endregion

    //region Manage Limits

    private static List<RecentViewData> manageLimits(List<RecentViewData> decodedValue, int increasedLimit) {
        // The list is sorted in place, entries from index increasedLimit onward with a non-null
        // listing id are deleted from Firebase, and a subList view of the first increasedLimit is
        // returned. save passes ten itself because the queried list already holds the new view.
        if (decodedValue != null && decodedValue.size() > increasedLimit) {
            Collections.sort(decodedValue);
            List<RecentViewData> results = decodedValue.subList(increasedLimit,decodedValue.size());
            for(RecentViewData data : results){
                if (data.listingId != null){
                    List deletedPaths = firebasePaths();
                    deletedPaths.add(data.listingId);
                    HAFirebaseManager.delete(deletedPaths,null);
                }
            }

            return decodedValue.subList(0,increasedLimit);
        }

        return decodedValue;
    }

    //endregion
}
