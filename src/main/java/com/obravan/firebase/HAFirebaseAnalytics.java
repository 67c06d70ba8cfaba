/*
 * Wraps Firebase Analytics in two ways: static calls that set or clear the user identity on one
 * shared FirebaseAnalytics instance, and per-object event builders. A builder holds an event name
 * and a parameter map. logEvent copies the parameters into a Bundle and sends them. logEvent does
 * nothing while the name is still null.
 */
package com.obravan.firebase;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obravan.main.R;
import com.obravan.utility.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Wrapper for Firebase Analytics.
 */
public class HAFirebaseAnalytics {
    private static String TAG = "HA_FIREBASE_ANALYTICS";
    /**
     * Obtained on first use by any static or instance method and reused after that.
     */
    private static FirebaseAnalytics _firebaseAnalytics;

    private String eventName;
    /**
     * Holds only String, Integer or Float values, and a repeated key overwrites the earlier value.
     */
    private HashMap<String, Object> _params = new HashMap<String, Object>();

    private static FirebaseAnalytics getFirebaseAnalyticsInstance(Context context) {
        if (_firebaseAnalytics == null) {
            _firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        return _firebaseAnalytics;
    }

    public static void initialize(Context context) {
        getFirebaseAnalyticsInstance(context);
    }

    public static void setUser(Context context, String userId, String userEmail, String deviceId) {
        FirebaseAnalytics instance = getFirebaseAnalyticsInstance(context);

        instance.setUserId(userId);
        instance.setUserProperty(context.getString(R.string.key_email), userEmail);
        instance.setUserProperty(context.getString(R.string.key_device_id), deviceId);
    }

    public static void clearUser(Context context) {
        // clear user id, email and device id
        FirebaseAnalytics instance = getFirebaseAnalyticsInstance(context);
        instance.setUserId(null);
        instance.setUserProperty(context.getString(R.string.key_email), null);
        instance.setUserProperty(context.getString(R.string.key_device_id), null);
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * String values are stored only when both key and value pass StringUtils.isValid.
     */
    public void addParams(String key, String value) {
        if (StringUtils.isValid(key) && StringUtils.isValid(value)) {
            _params.put(key, value);
        }
    }

    /**
     * Only the key is checked here, so a null value can be stored. logEvent then leaves it out of
     * the Bundle, because null fails every instanceof test.
     */
    public void addParams(String key, Integer value) {
        if (StringUtils.isValid(key)) {
            _params.put(key, value);
        }
    }

    public void addParams(String key, Float value) {
        if (StringUtils.isValid(key)) {
            _params.put(key, value);
        }
    }

    public void logEvent(Context context) {
        if (eventName == null) { return; }

        Bundle bundle = new Bundle();
        Iterator it = _params.entrySet().iterator();

        while(it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            String key = (String)entry.getKey();
            Object object = entry.getValue();

            if (object instanceof String) {
                bundle.putString(key, (String)object);
            } else if (object instanceof Integer) {
                bundle.putInt(key, (Integer)object);
            } else if (object instanceof Float) {
                bundle.putFloat(key, (Float)object);
            }
        }

        // Only the event name is logged, not its parameters.
        Log.d(TAG, eventName);
        getFirebaseAnalyticsInstance(context).logEvent(eventName, bundle);
    }
}
