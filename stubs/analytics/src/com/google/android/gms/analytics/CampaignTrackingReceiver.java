// Stand-in for Google Analytics (com.google.android.gms.analytics.CampaignTrackingReceiver): takes
// the install referrer broadcast and logs the campaign it names.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives com.android.vending.INSTALL_REFERRER and logs its "referrer" extra.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(GoogleAnalytics.TAG, "Campaign referrer: " + intent.getStringExtra("referrer"));
    }
}
