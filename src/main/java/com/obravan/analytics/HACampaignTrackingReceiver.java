package com.obravan.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.kochava.android.tracker.ReferralCapture;
import com.obravan.utility.SystemUtil;

/**
 * Capture referral data for campaign tracking and attribution.
 * <p/>
 * In release builds the install referrer broadcast is forwarded to
 * Google Analytics and to Kochava.
 */
public class HACampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Outside release builds the referrer broadcast is dropped, so debug installs never reach
        // either attribution receiver.
        if (SystemUtil.isReleaseBuild()) {
            // Both receivers get the same context and intent, one after the other, each as a fresh
            // instance.
            new CampaignTrackingReceiver().onReceive(context, intent);
            new ReferralCapture().onReceive(context, intent);
        }

    }

}
