/*
 * Runs app-wide startup work in a content provider's onCreate, which Android calls as the process
 * starts, before any activity is created. It installs the crash handler and Crashlytics, migrates
 * stored preferences, then sets up the request manager, Fresco image loading over OkHttp,
 * analytics and the Firebase observer manager, in that order. It also holds two process-wide flags
 * that start false here and are changed only through the static setters. The provider serves no
 * data.
 */
package com.obravan.main;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.obravan.analytics.Analytics;
import com.obravan.events.CrashEvent;
import com.obravan.firebase.HAFirebaseObserverManager;
import com.obravan.models.DeviceManager;
import com.obravan.models.RequestManager;
import com.obravan.utility.Utility;

import io.fabric.sdk.android.Fabric;

import okhttp3.OkHttpClient;

public class MainInitContentProvider extends ContentProvider {

    private static boolean initialized = false;
    private static boolean activityLifecycleCallbacksInitialized = false;

    private static String TAG = "MAIN_INITIALIZATION";

    @Override
    public boolean onCreate() {
        Log.d(TAG, "onCreate");

        initialized = false;
        activityLifecycleCallbacksInitialized = false;

        Context context = getContext();

        Log.d(TAG, "Initializing Fabric/Crashlytics");

        // Set before Fabric starts, so any uncaught exception goes to CrashEvent, which is handed
        // MainActivity.class.
        Thread.setDefaultUncaughtExceptionHandler(new CrashEvent(context, MainActivity.class));

        // Fabric is started in both cases, so later Crashlytics calls such as logException have a
        // kit registered; when ENABLE_CRASHLYTICS is off, the core is built disabled.
        if (BuildConfig.ENABLE_CRASHLYTICS) {
            Fabric.with(context, new Crashlytics());
        }
        else {
            Fabric.with(context,
                    new Crashlytics.Builder()
                            .core(new CrashlyticsCore.Builder()
                                    .disabled(true)
                                    .build()
                            )
                            .build()
            );
        }

        // A failed migration is logged and startup continues.
        try {
            doAppDataMigration(context);
        }
        catch (Exception exception) {
            Crashlytics.logException(exception);
        }


        Log.d(TAG, "Initializing Network Request Manager");
        RequestManager.init(context);

        Log.d(TAG, "Initializing Fresco Image Library");

        // use okhttp
        ImagePipelineConfig config = OkHttpImagePipelineConfigFactory
                .newBuilder(context, new OkHttpClient())
                .build();

        Fresco.initialize(context, config);

        Log.d(TAG, "Initializing Analytics");
        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.initialize(context.getApplicationContext());
        }

        Log.d(TAG, "Initializing Firebase Broadcaster");
        HAFirebaseObserverManager.getInstance().initialize(context);

        return true;
    }

    /**
     * For version codes below BUILD_2_2, except versions 2.1 and 2.1-INT, moves saved login keys:
     * the key_userid value goes to key_email, the key_uid value goes to key_userid, and key_uid is
     * cleared. commit writes synchronously before the rest of startup runs.
     */
    private void doAppDataMigration(Context context) {
        String appVersion = DeviceManager.getAppVersion(context);
        int appVBersionCode = DeviceManager.getAppVersionCode(context);

        String currentAppVersion = Utility.getAppVersion(context);
        int currentAppVersionCode = Utility.getAppVersionCode(context);

        if (currentAppVersionCode < DeviceManager.RELEASE_BUILDS.BUILD_2_2.getVersionCode() &&
                !currentAppVersion.equalsIgnoreCase("2.1") &&
                !currentAppVersion.equalsIgnoreCase("2.1-INT")) {

            String error = "MIGRATING - From Current Version: " + currentAppVersion;
            Crashlytics.log(error);
            Log.d(TAG, error);

            // Migrate uid to userid
            String uid = Utility.getStringValue(context, context.getResources().getString(R.string.key_uid));

            String userid = Utility.getStringValue(context, context.getResources().getString(R.string.key_userid));

            SharedPreferences preferences = context.getSharedPreferences(context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(context.getResources().getString(R.string.key_email), userid);
            editor.putString(context.getResources().getString(R.string.key_userid), uid);
            editor.putString(context.getResources().getString(R.string.key_uid), null);
            editor.commit();
        }

        // Writes the DeviceManager version and code through Utility only when that code is higher,
        // e.g. 25 against 24 stores 25; an equal or lower code changes nothing. The check above
        // used the values read before this write.
        if (appVBersionCode > currentAppVersionCode) {
            Utility.setAppVersion(appVersion, context);
            Utility.setAppVersionCode(appVBersionCode, context);
        }
    }

    /**
     * Static, so shared across the process; onCreate resets it to false.
     */
    public static void setInitialized(boolean done) {
        initialized = done;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setActivityLifeCycleCallbacksDone(boolean done) {
        activityLifecycleCallbacksInitialized = done;
    }

    public static boolean isActivityLifeCycleCallbacksDone() {
        return activityLifecycleCallbacksInitialized;
    }


    /**
     * Each data method returns null or 0, so no rows are ever stored or served.
     */
    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }


    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
