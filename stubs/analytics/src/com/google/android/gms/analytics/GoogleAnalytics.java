// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics): makes trackers
// and holds the dry-run switch. Nothing is sent anywhere; trackers log their hits.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

/**
 * The app-wide analytics instance.
 */
public class GoogleAnalytics {

    static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics instance;

    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
        Log.i(TAG, "Dry run " + (dryRun ? "on" : "off"));
    }

    public boolean isDryRunEnabled() {
        return dryRun;
    }

    public Tracker newTracker(String trackingId) {
        Log.i(TAG, "New tracker for " + trackingId);
        return new Tracker(this, trackingId);
    }
}
