// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GcmReceiver): the receiver the
// manifest registers for incoming messages; it passes them on to the app's services.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes a received message broadcast to this app's service that filters for the same action
 * (the GcmListenerService). A registration broadcast goes to the InstanceIDListenerService
 * instead, as a token refresh.
 */
public class GcmReceiver extends BroadcastReceiver {

    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setComponent(null);
        service.setPackage(context.getPackageName());
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            service.setAction(ACTION_INSTANCE_ID);
        }
        context.startService(service);
    }
}
