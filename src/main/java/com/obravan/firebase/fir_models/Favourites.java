/*
 * Reads and writes favourites groups, stored as child nodes of a group collection. That collection
 * sits under the database root, then the user id when known, then the favourites path. Static save
 * methods encode a group's name, image URL or URLs, count, timestamp and optionally its
 * default-list flag, then hand the path and map to HAFirebaseManager. Decoding runs on an
 * instance, whose firebaseKey decides whether a value is read as one group or as a map of groups,
 * and a generated default list can be appended when none is flagged. get and delete chain
 * asynchronous work through HAFirebaseRunnable callbacks, while observe prefixes the
 * group-collection path to the given keys.
 */
package com.obravan.firebase.fir_models;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.obravan.firebase.HAFirebaseManager;
import com.obravan.firebase.HAFirebaseModel;
import com.obravan.firebase.HAFirebaseOpResults;
import com.obravan.firebase.HAFirebaseRunnable;
import com.obravan.firebase.models.FavouritesData;
import com.obravan.firebase.models.FavouritesListingData;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.models.UserCredentials;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Favourites extends HAFirebaseModel {
    /**
     * SimpleDateFormat pattern used both to write and to parse timestamps: two-digit day, unpadded
     * month, two-digit year, a literal comma and space, then 24-hour time. The US locale is used
     * on both sides so the strings match.
     */
    private static String dateFormat = "dd/M/yy\', \'HH:mm:ss";

    public Favourites() {
    }

    /**
     * Binds the instance to one group; the key then shapes broadcast keys, path matching and
     * decoding.
     */
    public Favourites(String key) {
        firebaseKey = key;
    }

    // Paths
    @Override
    public boolean pathContainsKey(String key) {
        // A key equal to this group's own key counts as part of the path; otherwise the base class
        // decides.
        if (firebaseKey != null && firebaseKey.compareTo(key) == 0) {
            return true;
        }

        return super.pathContainsKey(key);
    }

    // Broadcast
    @Override
    public String updateBroadcastEventKey() {
        String key = Favourites.broadcastEventKey();

        if (firebaseKey != null) {
            // Each group gets its own event: for example, key "g1" gives the base event key
            // followed by "_g1", so listeners for different groups are not mixed.
            key += "_" + firebaseKey;
        }

        return key;
    }

    public static String broadcastEventKey() {
        return MainApplication.getInstance().getString(R.string.broadcast_firebase_favourites_updated);
    }

    // Firebase Paths
    public static ArrayList<String> firebasePaths() {
        Context applicationContext = MainApplication.getInstance();

        ArrayList<String> paths = new ArrayList<>();

        String databasePath = applicationContext.getString(R.string.firebase_database_path);
        paths.add(databasePath);

        // When no user id is available, the user segment is left out and the path goes straight
        // from the root to the favourites path.
        String username = UserCredentials.getInstance().getUserId(applicationContext);
        if (username != null) {
            paths.add(username);
        }

        String favouritesPath = applicationContext.getString(R.string.firebase_database_favourites_path);
        paths.add(favouritesPath);

        String groupPath = applicationContext.getString(R.string.firebase_database_favourites_group_path);
        paths.add(groupPath);

        return paths;
    }

    // Save
    public static String save(FavouritesData metadata) {
        // Always saves without incrementing and includes the default-list flag, since it uses the
        // seven-argument overload.
        return save(metadata.key, metadata.name, metadata.isDefaultList, metadata.imageURLString, metadata.imageURLS, metadata.favCount, false);
    }

    public static String save(String groupKey, String name, String image, long count, boolean shouldIncrement) {
        // Passes no image list, so encodeValue builds a one-element list from a non-empty image.
        return save(groupKey, name, image, null, count, shouldIncrement);
    }

    public static String save(String groupKey, String name, String image, List<String> images, long count, boolean shouldIncrement) {
        HashMap<String, Object> values = (HashMap<String, Object>) encodeValue(name, image, images, count);

        List<String> paths = firebasePaths();

        // With a null groupKey the path ends at the group collection itself; the returned string
        // is whatever HAFirebaseManager.save returns for that path.
        if (groupKey != null) {
            paths.add(groupKey);
        }

        if (shouldIncrement) {
            return HAFirebaseManager.save(paths, shouldIncrement, values, null);
        } else {
            return HAFirebaseManager.save(paths, shouldIncrement, values, null);
        }
    }

    public static String save(String groupKey, String name, boolean defaultList, String image, List<String> images, long count, boolean shouldIncrement) {
        // Same as the six-argument save, except that the encoded map also carries the default-list
        // flag.
        HashMap<String, Object> values = (HashMap<String, Object>) encodeValue(name, defaultList, image, images, count);

        List<String> paths = firebasePaths();

        if (groupKey != null) {
            paths.add(groupKey);
        }

        return HAFirebaseManager.save(paths, shouldIncrement, values, null);
    }

    // Delete
    public static void delete(String groupKey, final String updatedGroupName) {
        List<String> paths = firebasePaths();

        // A null key returns before any delete, so nothing is removed and no listings are looked
        // up.
        if (groupKey == null) {
            return;
        }
        paths.add(groupKey);

        // The group node delete is issued first. The listings are then looked up by group key, and
        // each one is deleted through FavouritesListing with updatedGroupName passed along.
        HAFirebaseManager.delete(paths, null);

        // Delete the favourites listings
        HAFirebaseRunnable deleteListingsRunnable = new HAFirebaseRunnable() {
            @Override
            public void run(DatabaseReference ref, Object data) {
                // With a null result the callback stops without deleting any listing.
                if (data == null) {
                    return;
                }
                List<FavouritesListingData> listings = (List<FavouritesListingData>) data;
                Log.e("TAG_FAVOURITES", "");
                for (FavouritesListingData listing : listings) {
                    FavouritesListing.delete(listing.listingId, null, null,
                            false, false, updatedGroupName);
                }
            }
        };
        FavouritesListing.getListingsInGroup(groupKey, deleteListingsRunnable);
    }

    // Fetch
    public static void get(String name, final String firebaseKey, final HAFirebaseRunnable runnable) {
        // With a firebaseKey the query targets that group's node, and with a name the results are
        // filtered on the name field. With neither, the whole group collection is queried.
        List<String> paths = firebasePaths();

        if (firebaseKey != null) {
            paths.add(firebaseKey);
        }

        HashMap<String, String> query = null;
        if (name != null) {
            query = new HashMap<>();

            String nameKey = MainApplication.getInstance().getString(R.string.firebase_name_key);
            query.put(nameKey, name);
        }

        HAFirebaseRunnable newRunnable = new HAFirebaseRunnable() {
            @Override
            public void run(DatabaseReference reference, Object results) {
                // This fresh instance has no firebaseKey, so decodeValue reads the result as one
                // group when it holds a name field, or otherwise as a map of groups keyed by their
                // node keys.
                Favourites model = new Favourites();

                HAFirebaseOpResults listingResults = (HAFirebaseOpResults) results;
                // addDefault is false, so no generated default list is mixed into query results.
                List<FavouritesData> decodedVals = (List<FavouritesData>) model.decodeValue(listingResults.info, false);

                if (listingResults.info != null) {
                    // The decoded list is sorted by name, so with several matches the
                    // alphabetically first group is passed on. Its key is then replaced by the
                    // requested key when one was given, since a single-group result carries no key
                    // of its own.
                    FavouritesData favourites = decodedVals.get(0);
                    if (firebaseKey != null) {
                        favourites.key = firebaseKey;
                    }

                    runnable.data = favourites;
                }

                // The caller's runnable always runs; when the query returned nothing, its data
                // field keeps whatever it held before.
                runnable.run();
            }
        };

        HAFirebaseManager.query(paths, query, newRunnable);

    }

    // Observe
    @Override
    public void observe(List<String> keys) {
        List<String> paths = firebasePaths();

        // Keys are appended after the group-collection path, so a keys list holding "g1" watches
        // just that group.
        for (String key: keys) {
            paths.add(key);
        }

        super.observe(paths);
    }

    @Override
    public void observe() {
        super.observe(firebasePaths());
    }


    // Encode
    public static Object encodeValue(String groupName, String image, List<String> images, long count) {
        Context applicationContext = MainApplication.getInstance();

        HashMap<String, Object> value = new HashMap<>();

        // A new formatter is made on each call; the timestamp records the current device time in
        // the dateFormat pattern.
        SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.US);
        String timeStamp = df.format(new Date());
        String timeStampKey = applicationContext.getString(R.string.firebase_timestamp_key);
        value.put(timeStampKey, timeStamp);

        if (groupName != null) {
            String nameKey = applicationContext.getString(R.string.firebase_name_key);
            value.put(nameKey, groupName);
        }

        // An explicit image list is written first, and the image branches below may override it.
        if (images != null) {
            String imageURLS = applicationContext.getString(R.string.firebase_image_urls_string_key);
            value.put(imageURLS, images);
        }

        if (image != null) {
            // An empty image string clears the cover: both the single URL and the URL list are
            // written as null, replacing any list put above.
            if (image.length() == 0) {
                String imageURL = applicationContext.getString(R.string.firebase_image_url_string_key);
                value.put(imageURL, null);

                String imageURLS = applicationContext.getString(R.string.firebase_image_urls_string_key);
                value.put(imageURLS, null);

            } else {
                String imageURLKey = applicationContext.getString(R.string.firebase_image_url_string_key);
                value.put(imageURLKey, image);

                // Without an explicit list, a non-empty image becomes a one-element list: for
                // example, image "a.jpg" gives imageURL "a.jpg" and imageURLS holding just
                // "a.jpg".
                if (images == null) {
                    ArrayList<String> imagesArray = new ArrayList<>();
                    imagesArray.add(image);
                    String imageURLSKey = applicationContext.getString(R.string.firebase_image_urls_string_key);
                    value.put(imageURLSKey, imagesArray);
                }
            }
        } else {
            // A null image writes only the single URL as null; any image list passed in is kept.
            String imageURL = applicationContext.getString(R.string.firebase_image_url_string_key);
            value.put(imageURL, null);
        }

        String favCountKey = applicationContext.getString(R.string.firebase_fav_count_key);
        // The count is always written, 0 included.
        value.put(favCountKey, count);

        return value;
    }

    public static Object encodeValue(String groupName, boolean defaultList, String image, List<String> images, long count) {
        Context applicationContext = MainApplication.getInstance();

        // The cast holds because the four-argument encodeValue always returns a HashMap.
        HashMap<String, Object> value = (HashMap<String, Object>) encodeValue(groupName, image, images, count);

        String isDefaultListKey = applicationContext.getString(R.string.firebase_is_default_list_key);
        value.put(isDefaultListKey, defaultList);

        return value;
    }

    // Decode
    private Object decodeValue(Object value, boolean addDefault) {
        List<FavouritesData> groups = new ArrayList<>();

        // Null data still yields a list holding only the generated default list, even when
        // addDefault is false.
        if (value == null) {
            addDefaultList(groups);
        } else if (value instanceof HashMap) {
            HashMap<String, Object> map = (HashMap<String, Object>) value;

            // With a group key set, the whole map is read as one group's fields.
            if (firebaseKey != null) {
                FavouritesData metadata = (FavouritesData) mDecodeValue(value);
                groups.add(metadata);

            } else {
                Context applicationContext = MainApplication.getInstance();

                String nameKey = applicationContext.getString(R.string.firebase_name_key);
                // A map with a name field at its top level is taken as a single group. Otherwise
                // every entry is decoded as a group and given its node key.
                if (map.keySet().contains(nameKey)) {
                    FavouritesData metadata = (FavouritesData) mDecodeValue(map);
                    if (metadata instanceof FavouritesData) {
                        groups.add(metadata);
                    }

                } else {
                    for (Map.Entry<String, Object> entry: map.entrySet()) {
                        FavouritesData metadata = (FavouritesData) mDecodeValue(entry.getValue());
                        // mDecodeValue returns null only for a null entry, so this check drops
                        // null entries; non-map entries still produce a group with no fields set.
                        if (metadata instanceof FavouritesData) {
                            metadata.key = entry.getKey();

                            groups.add(metadata);
                        }
                    }

                } // End else
            } // End else

            // The generated default list is added only when reading the whole collection and no
            // decoded group is flagged as default.
            if (addDefault && firebaseKey == null) {
                addDefaultList(groups);
            }
        } // End else if

        // Entries with a null name sort last. A record without a string name decodes with a
        // null name.
        Collections.sort(groups, new Comparator<FavouritesData>() {
            @Override
            public int compare(FavouritesData f1, FavouritesData f2) {
                if (f1.name == null || f2.name == null) {
                    return f1.name == null ? (f2.name == null ? 0 : 1) : -1;
                }
                // String.compareTo is case-sensitive, so "Zoo" sorts before "apple"; the default
                // list is placed by its resource name like any other group.
                return f1.name.compareTo(f2.name);
            }
        });

        return groups;
    }

    @Override
    public Object decodeValue(Object value) {
        // This override always asks for a default list, which decodeValue adds only when the
        // instance has no key.
        return this.decodeValue(value, true);
    }

    private void addDefaultList(List<FavouritesData> groups) {
        boolean containDefaultList = false;

        for (FavouritesData model: groups) {
            // One flagged group is enough to skip adding another.
            if (model.isDefaultList) {
                containDefaultList = true;
                break;
            }
        }

        if (!containDefaultList) {
            Context applicationContext = MainApplication.getInstance();

            FavouritesData defaultList = new FavouritesData();
            // The default list gets its name from a string resource, but no key, count or image.
            defaultList.name = applicationContext.getString(R.string.FAVOURITES_LIST_DEFAULT);
            defaultList.isDefaultList = true;

            groups.add(defaultList);
        }
    }

    /**
     * Builds a FavouritesData for any non-null value. Fields are taken from a map only when their
     * stored type matches; any other value leaves the field at its FavouritesData default.
     */
    private static Object mDecodeValue(Object value) {
        if (value == null) {
            return null;
        }

        Context applicationContext = MainApplication.getInstance();

        FavouritesData metadata = new FavouritesData();

        if (value instanceof HashMap) {
            HashMap<String, Object> map = (HashMap<String, Object>) value;

            String nameKey = applicationContext.getString(R.string.firebase_name_key);
            Object nameValue = map.get(nameKey);
            if (nameValue instanceof String) {
                metadata.name = (String) nameValue;
            }

            String imageURLKey = applicationContext.getString(R.string.firebase_image_url_string_key);
            Object imageURLValue = map.get(imageURLKey);
            if (imageURLValue instanceof String) {
                metadata.imageURLString = (String) imageURLValue;
            }

            String imageURLSKey = applicationContext.getString(R.string.firebase_image_urls_string_key);
            Object imageURLSValue = map.get(imageURLSKey);
            if (imageURLSValue instanceof List) {
                metadata.imageURLS = (List<String>) imageURLSValue;
            }

            String favCountKey = applicationContext.getString(R.string.firebase_fav_count_key);
            Object favCountValue = map.get(favCountKey);
            // Only a Long is accepted, which is how the Firebase database client returns whole
            // numbers; a count stored as a fraction is ignored.
            if (favCountValue instanceof Long) {
                metadata.favCount = (Long) favCountValue;
            }

            SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.US);

            String timeStampKey = applicationContext.getString(R.string.firebase_timestamp_key);
            Object timeStampValue = map.get(timeStampKey);
            if (timeStampValue instanceof String) {
                try {
                    // A timestamp that does not match dateFormat leaves the timestamp unset
                    // instead of failing the decode.
                    Date timeStampDate = df.parse((String) timeStampValue);
                    metadata.timestamp = timeStampDate;
                } catch (ParseException e) {
                    // Do nothing
                }
            }

            String isDefaultListKey = applicationContext.getString(R.string.firebase_is_default_list_key);
            Object isDefaultListValue = map.get(isDefaultListKey);
            if (isDefaultListValue instanceof Boolean) {
                metadata.isDefaultList = (Boolean) isDefaultListValue;
            }
        }

        return metadata;
    }
}
