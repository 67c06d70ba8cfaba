/*
 * Runs on IntentService's worker thread to fetch a GCM token for the app's sender ID. A valid
 * token is saved through UserCredentials and passed to Analytics. REGISTRATION_COMPLETE is
 * broadcast locally even when fetching fails, so receivers cannot treat it as proof of success.
 */
package com.obravan.models.api.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.obravan.analytics.Analytics;
import com.obravan.main.R;
import com.obravan.models.DeviceManager;
import com.obravan.models.UserCredentials;
import com.obravan.utility.StringUtils;

public class GCMRegistrationIntentService extends IntentService {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    private static final String TAG = "GcmRegIntentService";

    public GCMRegistrationIntentService() {
        // The tag becomes the worker thread's name.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String appVersion = DeviceManager.getAppVersion(this);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String gcmToken = instanceID.getToken(getString(R.string.ha_google_app_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token received");

            storeGCMRegistration(appVersion, gcmToken);
            Analytics.getInstance().fbRegisterDeviceToken(gcmToken);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }

        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }


    private void storeGCMRegistration(String appVersion, String gcmToken) {

        // Tokens that StringUtils rejects are not saved.
        if (StringUtils.isValid(gcmToken)) {
            UserCredentials.getInstance().setDeviceToken(getApplicationContext(), gcmToken);
            Log.i(TAG, "Saving regId on app version " + appVersion);
        }

    }

}
