/*
 * Handles notification taps: logs a Facebook push-open event when the source extra maps to 2 and a
 * data bundle is present, then finishes and forwards the intent's extras unchanged. If this
 * activity is the task root, MainActivity starts in a new task; otherwise MainContentActivity is
 * brought forward in the existing task.
 */
package com.obravan.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.obravan.analytics.Analytics;
import com.obravan.models.api.gcm.HANotification;

public class MainNotificationActivity extends AppCompatActivity {

    private static String TAG = "MAIN_NOTIFICATION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // These defaults leave a missing intent or extra at source 0 with no data.
        int source = 0;
        Bundle data = null;

        if (intent != null) {
            source = intent.getIntExtra(getString(R.string.key_notification_source), 0);
            data = intent.getBundleExtra(getString(R.string.key_data));
        }

        int intentSource = HANotification.getSource(source);

        // If this is a notification from Facebook, we need to manually
        // track this in our analytics.
        if (intentSource == 2 && data != null) {
            Analytics analytics = Analytics.getInstance();
            analytics.fbLogEventPushNotificationOpened(data);
        }

        Log.d(TAG, "onCreate");

        if (isTaskRoot()) {
            // No running task, launch main Activity
            finish();

            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.replaceExtras(getIntent().getExtras());
            startActivity(mainIntent);
            overridePendingTransition(0, 0);
        }
        else {
            // Running task exists, carry on with it

            switch (intentSource) {
                // The switch only logs the source; routing is the same for every value.
                case 0:
                    Log.d(TAG, "Notification from GCM");
                    break;

                case 1:
                    Log.d(TAG, "Notification from FCM");
                    break;

                case 2:
                    Log.d(TAG, "Notification from FB");
                    break;


                default:
                    break;
            }

            finish();

            Intent mainIntent = new Intent(this, MainContentActivity.class);
            // SINGLE_TOP delivers to a MainContentActivity already on top instead of stacking
            // another; unlike the root branch, no transition override follows.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainIntent.replaceExtras(getIntent().getExtras());
            startActivity(mainIntent);
        }
    }
}
