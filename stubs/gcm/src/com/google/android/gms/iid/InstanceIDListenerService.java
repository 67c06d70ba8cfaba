// Stand-in for Google Instance ID (com.google.android.gms.iid.InstanceIDListenerService): a Service
// told when this install's tokens must be fetched again.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started with the action com.google.android.gms.iid.InstanceID when tokens need refreshing; each
 * start calls onTokenRefresh and then stops the service.
 */
public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
