package com.obravan.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.obravan.main.common.HAActivity;
import com.obravan.utility.StringUtils;

/**
 * Shown alone in its task when the account has been migrated. It says so and opens the address
 * given in key_data in the browser.
 */
public class KillSwitchActivity extends HAActivity {

    private static final String TAG = "KILL_SWITCH";

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kill_switch);

        url = getIntent().getStringExtra(getString(R.string.key_data));

        // Without an address there is nowhere to go, so only the message is shown.
        if (!StringUtils.isValid(url)) {
            findViewById(R.id.kill_switch_continue).setVisibility(View.GONE);
        }
    }

    public void onClickContinue(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app to open " + url);
        }
    }

    @Override
    protected boolean setTranslucentStatusBar() {
        return false;
    }
}
