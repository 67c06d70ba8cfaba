package com.obravan.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obravan.utility.Utility;

/**
 * The launcher and restart target. It opens the home screen, forwarding the extras of a
 * notification or deep link, and shows the message that a failed authentication hands it.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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
}
