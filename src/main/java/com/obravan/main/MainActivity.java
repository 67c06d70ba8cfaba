package com.obravan.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.obravan.analytics.Analytics;
import com.obravan.firebase.HAFirebaseObserverManager;
import com.obravan.firebase.HAFirebaseRemoteConfig;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.InitData;
import com.obravan.models.api.gcm.GCMRegistrationIntentService;
import com.obravan.utility.Utility;

/**
 * The launcher and restart target. Once per process it does the work of a cold start; it then
 * opens the home screen, forwarding the extras of a notification or deep link, and shows the
 * message that a failed authentication hands it.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MainInitContentProvider.isInitialized()) {
            MainInitContentProvider.setInitialized(true);
            startUp(getApplicationContext());
        }

        Intent intent = new Intent(this, MainContentActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
            intent.putExtra("main_activity_notification_launch", true);
            String message = extras.getString(getString(R.string.key_message));
            if (message != null) {
                Utility.showToast(this, message, false);
            }
        }
        startActivity(intent);
        finish();
    }

    /**
     * Fetches and saves the start-up data, registers for push messages, updates the remote
     * config, logs the launch and signs a logged-in user in to Firebase.
     */
    private void startUp(final Context context) {
        ApiManager apiManager = ApiManager.getInstance();
        apiManager.clearParams();
        apiManager.setParam(getString(R.string.key_client_id), getString(R.string.value_client_id));
        apiManager.fetchData(new Response.Listener<InitData>() {
            @Override
            public void onResponse(InitData initData) {
                initData.save(context);
            }
        }, null, InitData.class, getString(R.string.api_init), Request.Method.GET);

        startService(new Intent(context, GCMRegistrationIntentService.class));
        HAFirebaseRemoteConfig.getInstance().update();
        Analytics.getInstance().trackApplicationLaunchEvent(context);
        if (UserCredentials.getInstance().isLoggedIn(context)) {
            HAFirebaseObserverManager.getInstance().authenticateFirebase(context);
        }
    }
}
