// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): the Fabric kit whose static
// methods pass log lines, exceptions and user details to its core, which logs them.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * The crash reporting kit. The static methods use the instance started with Fabric.with; before
 * that they only log a warning.
 */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public final CrashlyticsCore core;

    public Crashlytics() {
        this(new CrashlyticsCore.Builder().build());
    }

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static void log(String message) {
        CrashlyticsCore core = startedCore();
        if (core != null) {
            core.log(message);
        }
    }

    public static void logException(Throwable throwable) {
        CrashlyticsCore core = startedCore();
        if (core != null) {
            core.logException(throwable);
        }
    }

    public static void setUserEmail(String email) {
        CrashlyticsCore core = startedCore();
        if (core != null) {
            core.setUserEmail(email);
        }
    }

    public static void setUserIdentifier(String identifier) {
        CrashlyticsCore core = startedCore();
        if (core != null) {
            core.setUserIdentifier(identifier);
        }
    }

    private static CrashlyticsCore startedCore() {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        if (kit == null) {
            Log.w(TAG, "Crashlytics must be started with Fabric.with before it is used");
            return null;
        }
        return kit.core;
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
