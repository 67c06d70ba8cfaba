package com.obravan.main;

import android.app.Application;

import com.obravan.analytics.Analytics;

/**
 * The application. Its instance is kept from the constructor on, because MainInitContentProvider
 * and the code it starts run before onCreate.
 */
public class MainApplication extends Application {

    private static MainApplication instance;

    public MainApplication() {
        instance = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!MainInitContentProvider.isActivityLifeCycleCallbacksDone()) {
            registerActivityLifecycleCallbacks(Analytics.getInstance());
            registerComponentCallbacks(Analytics.getInstance());
            MainInitContentProvider.setActivityLifeCycleCallbacksDone(true);
        }
    }
}
