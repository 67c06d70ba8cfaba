/*
 * Wraps Firebase Remote Config as a lazily created singleton that supplies feature settings to the
 * app. update() first applies the settings and the XML defaults. It then starts an asynchronous
 * fetch, and the fetch's completion listener activates the fetched values and copies the
 * bucket-variant string into an Analytics user property. The getters read long or boolean values
 * under keys taken from string resources, and the two enums turn the long values into typed
 * choices.
 */
package com.obravan.firebase;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.obravan.main.MainApplication;
import com.obravan.main.R;

public class HAFirebaseRemoteConfig {
    // Constants
    private static final String FIR_REMOTE_CONFIG_TAG = "FIR_Remote_Config";

    /**
     * Analytics user-property name under which the fetched bucket variant is recorded.
     */
    private String kFirebaseABTestBuckets = "AB_Tests";
    /**
     * Remote Config key holding the A/B test bucket variant; an empty value is never recorded.
     */
    private String kFirebaseBucketVariant = "general_bucket_variant";

    public enum LandingPage {
        FEATURED(0),
        DESTINATION(1);

        /**
         * Numeric code compared against the long value stored in Remote Config.
         */
        private int intValue;

        LandingPage(int value) {
            intValue = value;
        }

        /**
         * Linear search over the constants by code. A code with no constant, such as 2, returns
         * null, which getFeaturedLandingPage passes straight on to its caller.
         */
        public static LandingPage fromLong(long value) {
            LandingPage[] dictionary = LandingPage.values();

            for (LandingPage landingPage: dictionary) {
                if (value == landingPage.intValue) {
                    return landingPage;
                }
            }

            return null;
        }
    }

    public enum SearchResultsStyle {
        DEFAULT(0),
        STYLE1(1);

        private int intValue;

        SearchResultsStyle(int value) {
            intValue = value;
        }

        /**
         * Same lookup as LandingPage.fromLong: 1 gives STYLE1, and any unmatched code gives null.
         */
        public static SearchResultsStyle fromLong(long value) {
            SearchResultsStyle[] dictionary = SearchResultsStyle.values();

            for (SearchResultsStyle srStyle : dictionary) {
                if (value == srStyle.intValue) {
                    return srStyle;
                }
            }

            return null;
        }
    }

    // Member fields
    private static HAFirebaseRemoteConfig sharedInstance;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    // Constructor
    private HAFirebaseRemoteConfig() {

    }

    /**
     * Creates the single instance on the first call; the constructor is private, so every later
     * call returns this same object.
     */
    public static HAFirebaseRemoteConfig getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new HAFirebaseRemoteConfig();
        }

        return sharedInstance;
    }

    // Private methods
    private FirebaseRemoteConfig getRemoteConfigInstance() {
        // Goes through sharedInstance but returns this object's field; the two are the same object
        // because getInstance is the only place an instance is made.
        if (sharedInstance.mFirebaseRemoteConfig == null) {
            sharedInstance.mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        }

        return mFirebaseRemoteConfig;
    }

    private void initializeRemoteConfig() {
        // Developer mode is switched off here, so after update() the developer-mode check in
        // fetchRemoteConfig finds it false and the one-hour cache stays in effect.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings
                .Builder()
                .setDeveloperModeEnabled(false)
                .build();

        getRemoteConfigInstance().setConfigSettings(configSettings);
        // The getters return these XML defaults for a key until fetched values have been
        // activated.
        getRemoteConfigInstance().setDefaults(R.xml.remote_config_defaults);
    }

    private void fetchRemoteConfig() {
        long cacheExpiration = 3600; // 1 hour in seconds.

        // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (getRemoteConfigInstance().getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        // The fetch runs asynchronously; a cached result younger than cacheExpiration seconds is
        // reused rather than requested again.
        getRemoteConfigInstance().fetch(cacheExpiration).addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Fetched values only become visible to the getters once activated, so
                            // the bucket string below is read after this call.
                            getRemoteConfigInstance().activateFetched();

                            String bucketString = getRemoteConfigInstance().getString(kFirebaseBucketVariant);
                            // Only a non-empty variant is written, so a blank value leaves any
                            // user property set earlier unchanged.
                            if (bucketString != null && bucketString.length() > 0) {
                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MainApplication.getInstance());
                                firebaseAnalytics.setUserProperty(kFirebaseABTestBuckets, bucketString);
                            }
                        }
                    }
                }
        );
    }

    // Public methods
    public void update() {
        // Settings and defaults must be in place before the fetch starts. Getters called before
        // the fetch completes return the values that were already active, or the defaults.
        initializeRemoteConfig();
        fetchRemoteConfig();
    }

    public LandingPage getFeaturedLandingPage() {
        Context applicationContext = MainApplication.getInstance();

        // The key name comes from a string resource, and the long is mapped through
        // LandingPage.fromLong, so a value without a constant yields null; the search-style getter
        // below works the same way.
        long landingPageLong = getRemoteConfigInstance().getLong(applicationContext.getString(R.string.firebase_config_landing_page));

        return LandingPage.fromLong(landingPageLong);
    }

    public SearchResultsStyle getSearchResultsStyle() {
        Context applicationContext = MainApplication.getInstance();

        long searchResultsStyleLong = getRemoteConfigInstance().getLong(applicationContext.getString(R.string.firebase_config_search_results_style));

        return SearchResultsStyle.fromLong(searchResultsStyleLong);
    }

    public boolean getEnableFirebaseAuthentication() {
        Context applicationContext = MainApplication.getInstance();

        // Returns the Remote Config boolean for the resource-named key; the other boolean getter
        // works the same way.
        return getRemoteConfigInstance().getBoolean(applicationContext.getString(R.string.firebase_config_enable_authentication));
    }

    public boolean getUseApplePay() {
        Context applicationContext = MainApplication.getInstance();

        return getRemoteConfigInstance().getBoolean(applicationContext.getString(R.string.firebase_config_use_apple_pay));
    }
}
