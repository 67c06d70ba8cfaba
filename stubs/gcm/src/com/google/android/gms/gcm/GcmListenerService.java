// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GcmListenerService): a Service
// that hands each delivered message to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives messages as start intents (action com.google.android.c2dm.intent.RECEIVE, forwarded by
 * {@link GcmReceiver}). The sender comes from the "from" extra and the other extras are the
 * message data. Messages are handled one at a time on a worker thread, and the service stops once
 * the last one is done.
 */
public abstract class GcmListenerService extends Service {

    private static final String TAG = "GcmListenerService";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null) {
                        handleMessage(intent);
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    private void handleMessage(Intent intent) {
        Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        String messageType = data.getString("message_type");
        if (messageType != null && !"gcm".equals(messageType)) {
            Log.d(TAG, "Ignoring message of type " + messageType);
            return;
        }
        String from = data.getString("from");
        data.remove("from");
        data.remove("message_type");
        onMessageReceived(from, data);
    }
}
