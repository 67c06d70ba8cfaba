/*
 * Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig, the API with
 * setDefaults(int) and activateFetched()): serves the active values, else the defaults set from
 * an XML resource (<defaultsMap><entry><key>..</key><value>..</value></entry></defaultsMap>),
 * else "", 0 or false.
 *
 * fetch() reads the parameters from the node "remote_config" at the top of the in-process
 * Firebase Database tree (stubs/firebase/.../database), where the server side (the API server
 * stand-in or a test) puts them as key -> value; a fetch within cacheExpirationSeconds of the last
 * one is served from that last fetch. activateFetched() makes the fetched values active.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds defaults, the last fetched and the active parameter values of this process.
 */
public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";
    private static final String SERVER_NODE = "remote_config";
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings settings =
            new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long fetchTimeMillis;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * The settings are only stored, for getInfo; developer mode changes nothing in this stub,
     * whereas the Firebase SDK uses it to lift its limit on how often fetches reach the server.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /**
     * The info here holds only the settings; the Firebase SDK's also reports the last fetch time
     * and status.
     */
    public FirebaseRemoteConfigInfo getInfo() {
        final FirebaseRemoteConfigSettings current = settings;
        return new FirebaseRemoteConfigInfo() {
            @Override
            public FirebaseRemoteConfigSettings getConfigSettings() {
                return current;
            }
        };
    }

    public void setDefaults(int resourceId) {
        Map<String, String> values = new HashMap<>();
        try {
            XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId);
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                }
                else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        values.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
                else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    }
                    else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Encountered an error while parsing the defaults XML file.", e);
        }
        synchronized (this) {
            defaults = values;
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        synchronized (this) {
            // A fetch is never throttled here, and only one inside the cache window is skipped,
            // whereas the Firebase SDK fails too-frequent fetches with a throttled exception.
            if (fetchTimeMillis != 0
                    && System.currentTimeMillis() - fetchTimeMillis < cacheExpirationSeconds * 1000) {
                return Tasks.forResult(null);
            }
        }
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        FirebaseDatabase.getInstance().getReference().child(SERVER_NODE)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        Map<String, String> values = new HashMap<>();
                        Object parameters = snapshot.getValue();
                        if (parameters instanceof Map) {
                            for (Map.Entry<?, ?> entry : ((Map<?, ?>) parameters).entrySet()) {
                                values.put((String) entry.getKey(), String.valueOf(entry.getValue()));
                            }
                        }
                        synchronized (FirebaseRemoteConfig.this) {
                            fetched = values;
                            fetchTimeMillis = System.currentTimeMillis();
                        }
                        source.setResult(null);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        source.setException(error.toException());
                    }
                });
        return source.getTask();
    }

    /**
     * Makes the last fetched values active; false when there are none newer than the active ones.
     */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public String getString(String key) {
        String value = valueOf(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        String value = valueOf(key);
        try {
            return value == null ? 0L : Long.parseLong(value.trim());
        }
        catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean getBoolean(String key) {
        String value = valueOf(key);
        return value != null && TRUE.matcher(value).matches();
    }

    private synchronized String valueOf(String key) {
        return active.containsKey(key) ? active.get(key) : defaults.get(key);
    }
}
