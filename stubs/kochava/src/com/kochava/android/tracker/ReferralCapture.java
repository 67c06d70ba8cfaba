// Stand-in for the Kochava tracker (com.kochava.android.tracker.ReferralCapture): takes the install
// referrer broadcast and logs it.
package com.kochava.android.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives com.android.vending.INSTALL_REFERRER and logs its "referrer" extra.
 */
public class ReferralCapture extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(Feature.TAG, "Install referrer: " + intent.getStringExtra("referrer"));
    }
}
