// Stand-in for the Kochava tracker (com.kochava.android.tracker.Feature): logs the events and
// identities it is given instead of sending them.
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * The attribution tracker for one Kochava app id.
 */
public class Feature {

    static final String TAG = "Kochava";

    private final String appId;

    public Feature(Context context, String appId) {
        this.appId = appId;
        Log.i(TAG, "Tracker started for " + appId);
    }

    public void event(String name, String data) {
        Log.i(TAG, appId + " event " + name + ": " + data);
    }

    /**
     * Null clears the linked identity.
     */
    public void linkIdentity(Map<String, String> identity) {
        Log.i(TAG, appId + " identity: " + identity);
    }
}
