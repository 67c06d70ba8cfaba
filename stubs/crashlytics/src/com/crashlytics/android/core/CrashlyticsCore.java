// Stand-in for Crashlytics (com.crashlytics.android.core.CrashlyticsCore): the crash reporting
// core; it logs what it is given instead of reporting it.
package com.crashlytics.android.core;

import android.util.Log;

/**
 * Takes log lines, caught exceptions and user details for crash reports, and logs them. A
 * disabled core drops them.
 */
public class CrashlyticsCore {

    private static final String TAG = "Crashlytics";

    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public void log(String message) {
        if (!disabled) {
            Log.i(TAG, message);
        }
    }

    public void logException(Throwable throwable) {
        if (!disabled) {
            Log.w(TAG, "Non-fatal exception", throwable);
        }
    }

    public void setUserEmail(String email) {
        if (!disabled) {
            Log.i(TAG, "User email: " + email);
        }
    }

    public void setUserIdentifier(String identifier) {
        if (!disabled) {
            Log.i(TAG, "User identifier: " + identifier);
        }
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
