/*
 * Provides an app-local publish/subscribe channel on top of LocalBroadcastManager, in which each
 * event code maps to an action string read from string resources. getEventKey turns codes into
 * actions, the register methods attach receivers under those actions, and the post methods send an
 * intent with that action. postEvent sends an intent under any action name with a data extra.
 * Receivers registered through a map are removed by receiver, not by event, so the same receiver
 * instances must be passed back. One lazily created instance is shared, and it has no fields of
 * its own.
 */
package com.obravan.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.v4.content.LocalBroadcastManager;

import com.obravan.main.R;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public class HAEventBus {
    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static HAEventBus _eventBus;

    public static final int EVENT_LOGIN_PROCESS_BEGIN = 0;
    public static final int EVENT_LOGIN_PROCESS_END = 1;
    public static final int EVENT_USER_LOGGED_IN = 2;
    public static final int EVENT_USER_LOGGED_OUT = 3;
    public static final int EVENT_PROFILE_IMAGE_UDPATED = 4;
    public static final int EVENT_INBOX_UPDATED = 5;
    public static final int EVENT_CURRENCY_UPDATED = 6;

    /**
     * Source-only annotation that lets lint flag int arguments outside the seven event codes; it
     * has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({EVENT_LOGIN_PROCESS_BEGIN, EVENT_LOGIN_PROCESS_END, EVENT_USER_LOGGED_IN,
            EVENT_USER_LOGGED_OUT, EVENT_PROFILE_IMAGE_UDPATED, EVENT_INBOX_UPDATED, EVENT_CURRENCY_UPDATED})
    public @interface HAEvent { }

    public static HAEventBus getInstance(){
        if (_eventBus == null) {
            _eventBus = new HAEventBus();
        }

        return _eventBus;
    }

    /**
     * Returns null for any code outside the seven constants, and callers treat that as "do
     * nothing". For example, EVENT_INBOX_UPDATED (5) resolves to the broadcast_inbox_updated
     * resource string.
     */
    private String getEventKey(Context context, @HAEvent int event){
        String key = null;

        switch (event) {
            case EVENT_LOGIN_PROCESS_BEGIN:
                key = context.getString(R.string.broadcast_login_begin);
                break;
            case EVENT_LOGIN_PROCESS_END:
                key = context.getString(R.string.broadcast_login_end);
                break;
            case EVENT_USER_LOGGED_IN:
                key = context.getString(R.string.broadcast_user_logged_in);
                break;
            case EVENT_USER_LOGGED_OUT:
                key = context.getString(R.string.broadcast_user_logged_out);
                break;
            case EVENT_PROFILE_IMAGE_UDPATED:
                key = context.getString(R.string.broadcast_user_profile_image_changed);
                break;
            case EVENT_INBOX_UPDATED:
                key = context.getString(R.string.broadcast_inbox_updated);
                break;
            case EVENT_CURRENCY_UPDATED:
                key = context.getString(R.string.broadcast_user_currency_changed);
                break;
            default:
                break;
        }

        return key;
    }

    /**
     * The name is used as given, without code lookup, so it pairs with postEvent calls that use
     * the same action name.
     */
    public void registerListener(Context context, String eventName, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter(eventName));
    }

    public void unregisterListener(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Map keys are event codes. An entry is skipped without notice if its receiver is null or its
     * code resolves to no action, and a null map does nothing.
     */
    public void registerListeners(Context context, Map<Integer, BroadcastReceiver> receivers) {
        if (receivers != null) {
            for (Map.Entry<Integer, BroadcastReceiver> entry : receivers.entrySet()) {
                String key = getEventKey(context, entry.getKey());
                BroadcastReceiver receiver = entry.getValue();
                if (receiver != null && key != null) {
                    LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                            new IntentFilter(key));
                }
            }
        }
    }

    /**
     * Only the map values are used. LocalBroadcastManager removes each receiver from every action
     * it was registered under, so the keys play no part.
     */
    public void unregisterListeners(Context context, Map<Integer, BroadcastReceiver> receivers) {
        if (receivers != null) {
            for (Map.Entry<Integer, BroadcastReceiver> entry : receivers.entrySet()) {
                BroadcastReceiver receiver = entry.getValue();
                if (receiver != null) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                }
            }
        }
    }

    // Post HAEvent
    public void postUserLoginEvent(Context context) {
        // Each post method below follows the same pattern: resolve the event's action, and only if
        // it resolved, send an intent with no extras to local receivers.
        String key = getEventKey(context, EVENT_USER_LOGGED_IN);
        if (key != null) {
            Intent intent = new Intent(key);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public void postUserLogoutEvent(Context context) {
        String key = getEventKey(context, EVENT_USER_LOGGED_OUT);
        if (key != null) {
            Intent intent = new Intent(key);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public void postLoginBeginEvent(Context context) {
        String key = getEventKey(context, EVENT_LOGIN_PROCESS_BEGIN);
        if (key != null) {
            Intent intent = new Intent(key);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public void postLoginEndEvent(Context context) {
        String key = getEventKey(context, EVENT_LOGIN_PROCESS_END);
        if (key != null) {
            Intent intent = new Intent(key);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }


    public void postUserProfileImageChangedEvent(Context context) {
        String key = getEventKey(context, EVENT_PROFILE_IMAGE_UDPATED);
        if (key != null) {
            Intent intent = new Intent(key);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public void postInboxUpdatedEvent(Context context) {
        String key = getEventKey(context, EVENT_INBOX_UPDATED);
        if (key != null) {
            Intent intent = new Intent(key);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public void postCurrencyUpdatedEvent(Context context) {
        String key = getEventKey(context, EVENT_CURRENCY_UPDATED);
        if (key != null) {
            Intent intent = new Intent(key);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }


    /**
     * Attaches obj under the key_data resource string, so receivers must read it back with that
     * same key. A null eventName sends nothing.
     */
    public void postEvent(Context context, String eventName, Serializable obj) {
        if (eventName != null) {
            Intent intent = new Intent(eventName);
            intent.putExtra(context.getString(R.string.key_data), obj);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Parcelable twin of the method above. Java picks the overload from obj's static type, so a
     * type that implements both interfaces needs a cast to compile.
     */
    public void postEvent(Context context, String eventName, Parcelable obj) {
        if (eventName != null) {
            Intent intent = new Intent(eventName);
            intent.putExtra(context.getString(R.string.key_data), obj);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
