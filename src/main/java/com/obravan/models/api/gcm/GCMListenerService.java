/*
 * Turns incoming push bundles into system notifications. Source 1 goes through the Firebase path,
 * which copies the nested title and message to top-level keys. Both paths post to the main looper
 * and end in sendGCMNotification. That method picks a builder from the action code (1 reservation,
 * 2 search, 3 inbox, 4 listing, otherwise generic), and sendNotification posts the result, or
 * nothing when the builder is null. Inbox messages are also appended to a serialized list stored
 * under the inbox-count key, shown under one fixed ID, and cleared together by
 * clearAllInboxNotifications.
 */
package com.obravan.models.api.gcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.reflect.TypeToken;
import com.obravan.firebase.HAFirebaseManager;
import com.obravan.main.MainDynamicLinkActivity;
import com.obravan.main.MainNotificationActivity;
import com.obravan.main.R;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.search.SavedRecentSearch;
import com.obravan.utility.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

public class GCMListenerService extends GcmListenerService {

    private static final String TAG = "GcmListenerService";

    public static final int NOTIFICATION_ID_NONE              = 1000;
    public static final int NOTIFICATION_ID_INBOX             = 1001;
    public static final int NOTIFICATION_ID_RESERVATION      = 1002;
    public static final int NOTIFICATION_ID_CONVERSATION_MESSAGE = 1003;

    /**
     * One bold span reused for every notification line built by makeNotificationLine.
     */
    private final StyleSpan mBoldSpan = new StyleSpan(Typeface.BOLD);
    /**
     * Number of newest messages shown as lines in the combined inbox notification.
     */
    private static final int MAX_EXPANDED_NOTIFICATION_LINES = 3;

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // Empty bundles are ignored entirely.
        if (!data.isEmpty()) {
            int source = HANotification.getSource(this, data);

            if (source !=1) {
                handleGCMNotification(data, source);
            }else{
                handleFIRNotification(data);
            }
        }
    }

    private void handleFIRNotification(final Bundle data) {

        // Posting to the main looper makes notification building run on the main thread instead of
        // the calling thread.
        Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                sendFCMNotification(data);

                Log.v("data","fcmData created");

            }
        };
        mainHandler.post(myRunnable);

    }

    private void handleGCMNotification(final Bundle data, final int source) {
        Log.i(TAG, "Received: " + data.toString());
        Log.i(TAG, "Received Message: " +data.getString("alert"));
            Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {

                    sendGCMNotification(data, source);
                    Log.v("data","gcmData created");

                }
            };
            mainHandler.post(myRunnable);
    }

    /**
     * A null builder means the chosen creator declined or failed, so nothing is shown. On API 19
     * and below the ticker shows the bold-title line.
     */
    private void sendNotification(String title, String msg, int notificationID, NotificationCompat.Builder notificationBuilder) {
        if (notificationBuilder != null) {
            if (Build.VERSION.SDK_INT <= 19){
                //OLDER NOTIFICATIONS
                notificationBuilder.setTicker(makeNotificationLine(title, msg));
            }
            notificationBuilder.setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            notificationBuilder.setSmallIcon(R.drawable.ha_notification)
                    .setColor(ContextCompat.getColor(this, R.color.notification_blue));
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(notificationID, notificationBuilder.build());
        }
    }

    /**
     * Reads title and message from the nested Firebase bundle and falls back to the app name when
     * the title is absent. It writes both under the keys sendGCMNotification reads, then continues
     * with source 1.
     */
    private void sendFCMNotification(final Bundle data) {

        Bundle notificationBundle = data.getBundle(getString(R.string.key_notification_firebase_bundle));

        String title = notificationBundle.getString(getString(R.string.key_notification_firebase_title));
        String msg = notificationBundle.getString(getString(R.string.key_notification_firebase_message));

        if (title == null) {
            title = getResources().getString(R.string.app_name);
        }

        data.putString(getString(R.string.key_notification_title), title);
        data.putString(getString(R.string.key_notification_msg), msg);

        sendGCMNotification(data,1);
    }

    private void sendGCMNotification(final Bundle data, final int source) {
        String title = data.getString(getString(R.string.key_notification_title));
        String msg = data.getString(getString(R.string.key_notification_msg));
        String lmsg = data.getString(getString(R.string.key_notification_alert));
        String ref = data.getString(getString(R.string.key_notification_ref));
        String action_key = data.getString(getString(R.string.key_notification_action));
        NotificationCompat.Builder notificationBuilder;
        // Masking to the low 28 bits keeps the ID non-negative and time-based, so separate
        // notifications normally do not replace each other.
        int notificationID = (int) (System.currentTimeMillis() & 0xfffffff);
        // A missing or empty action uses the generic notification.
        if ((action_key == null) || (action_key.isEmpty()))
            notificationBuilder = createGenericNotification(title, msg, source, data);
        else
            try {
                int action = Integer.parseInt(action_key);
                switch (action) {
                    case 1:
                        Log.d("handleNotification", "RESERVATIONS");
                        notificationBuilder = createReservationNotification(title, msg, lmsg, ref, source, data);
                        break;
                    case 2:
                        Log.d("handleNotification", "SEARCH");
                        notificationBuilder = createSearchNotification(title, msg, ref, source, data);
                        break;
                    case 3:
                        Log.d("handleNotification", "INBOX");
                        // A conversation that isObservedright now gets no notification at all.
                        if(HAFirebaseManager.getInstance().isConversationUnderObservation(ref))
                            return;
                        // The fixed inbox ID makes each new inbox notification replace the
                        // previous one.
                        notificationID = NOTIFICATION_ID_INBOX;
                        notificationBuilder = createInboxNotification(title, msg, ref, source, data);
                        break;
                    case 4:
                        Log.d("handleNotification", "LISTING");
                        notificationBuilder = createListingNotification(title, msg, ref, source, data);
                        break;
                    default:
                        notificationBuilder = createGenericNotification(title, msg, source, data);
                        break;
                }
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
                notificationBuilder = null;
            }
        sendNotification(title, msg, notificationID, notificationBuilder);
    }

    /**
     * Every notification intent carries the source and the full push bundle. NEW_TASK is required
     * to start an activity from a service, and SINGLE_TOP reuses an existing top instance of the
     * activity.
     */
    private Intent createBaseNotificationIntent(Class<?> activityClass, int intentId, Bundle data) {
        Intent intentBase = new Intent(this, activityClass);

        intentBase.putExtra(getString(R.string.key_notification_source), intentId);
        intentBase.putExtra(getString(R.string.key_data),data);
        intentBase.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        return intentBase;
    }

    private NotificationCompat.Builder createNotificationBuilder(String title, String msg, NotificationCompat.Style notificationStyle, Intent notificationIntent) {

        // Passes a null intent through as a null builder, so no notification is posted.
        if (notificationIntent == null) return null;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder.setContentTitle(title)
                .setContentText(msg)
                .setStyle(notificationStyle);

                //INTENT
                int notificationRequestCode = (int) (System.currentTimeMillis() & 0xfffffff );
                PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationRequestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pendingIntent);

        return notificationBuilder;

    }

    /**
     * With a location title, opens the notification activity with a saved-search object. Otherwise
     * it needs a deep link for the dynamic-link activity, and returns null when the link is
     * missing or empty.
     */
    private NotificationCompat.Builder createSearchNotification(String title, String msg, String locationTitle, int source, Bundle data) {
        Intent notificationIntent;

        if (locationTitle != null) {
            SavedRecentSearch searchParams = new SavedRecentSearch();

            searchParams.location_title = locationTitle;

            notificationIntent = createBaseNotificationIntent(MainNotificationActivity.class, source, data);
            notificationIntent.putExtra(getString(R.string.key_notification_action), 2);
            notificationIntent.putExtra(getString(R.string.key_search_text), searchParams);
        }
        else {
            String deepLink = data.getString(getString(R.string.key_notification_deep_link));

            if (deepLink == null || deepLink.isEmpty())
                return null;

            notificationIntent = createBaseNotificationIntent(MainDynamicLinkActivity.class, source, data);
            notificationIntent.putExtra(getString(R.string.key_notification_action), 2);
            notificationIntent.setData(Uri.parse(deepLink));
        }

        return createNotificationBuilder(title, msg, new NotificationCompat.BigTextStyle().bigText(msg), notificationIntent);
    }

    /**
     * Only for logged-in users. Missing or non-numeric type or badge values throw, are logged and
     * give null.
     */
    private NotificationCompat.Builder createInboxNotification(String title, String msg, String ref, int source, Bundle data) {
        if (!UserCredentials.getInstance().isLoggedIn(getApplicationContext()))
            return null;

        try {
            int type = Integer.parseInt(data.getString(getString(R.string.key_notification_type)));
            int badge = Integer.parseInt(data.getString(getString(R.string.key_notification_badge)));

            String serializationKey = getString(R.string.key_notification_inbox_count);
            Intent notificationIntent = createBaseNotificationIntent(MainNotificationActivity.class, source, data);

            // The same key names this intent flag and the stored message list.
            notificationIntent.putExtra(serializationKey, true); //notification inbox count check

            ArrayList<JSONObject> jsonMessages = null;
            Type typeKey = new TypeToken<ArrayList<JSONObject>>(){}.getType();
            Object savedObj = Utility.getSerializedObject(getApplicationContext(),typeKey,serializationKey);

            if (savedObj != null) {
                jsonMessages = (ArrayList<JSONObject>) savedObj;
            } else {
                jsonMessages = new ArrayList<JSONObject>();
            }

            // Listeners in the app get the new badge and conversation ID whether or not a
            // notification is later shown.
            Intent intent = new Intent(getString(R.string.gcm_new_conversation_message_received));
            intent.putExtra(getString(R.string.key_notification_badge), badge);
            intent.putExtra(getString(R.string.key_notification_ref), ref);

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            JSONObject jsonData = new JSONObject();

            jsonData.put(getString(R.string.key_notification_title), title);
            jsonData.put(getString(R.string.key_notification_msg), msg);
            // Each message is appended before counting, so the count includes the current message.
            jsonMessages.add(jsonData);

            Utility.saveDeserializedObject(getApplicationContext(), jsonMessages, typeKey, serializationKey);

            int no_of_msgs = jsonMessages.size();
            // Example: with 5 stored messages, lines come from indices 4, 3 and 2, newest first;
            // the remaining count is 2, so the plural summary is used.
            if (no_of_msgs > 1) {
                String titleBuilder = getString(R.string.NOTIFICATION_NEW_MESSAGES_TITLE);
                String msgBuilder = getString(R.string.NOTIFICATION_NEW_MESSAGES_INFO, no_of_msgs);
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                for (int i = jsonMessages.size()-1, count = MAX_EXPANDED_NOTIFICATION_LINES; i >= 0; i--) {

                    JSONObject jmsg = jsonMessages.get(i);
                    String lmsg = jmsg.getString("title");
                    String lttl = jmsg.getString("lmsg");

                    inboxStyle.addLine(makeNotificationLine(lmsg, lttl));
                    if (--count == 0)
                        break;
                }

                if (no_of_msgs > MAX_EXPANDED_NOTIFICATION_LINES) {
                    int remaining = no_of_msgs - MAX_EXPANDED_NOTIFICATION_LINES;
                    String remainingMsg;

                    if (remaining > 1)
                        remainingMsg = getString(R.string.NOTIFICATION_EXTRA_MESSAGES_PLURAL, remaining);
                    else
                        remainingMsg = getString(R.string.NOTIFICATION_EXTRA_MESSAGES_ONE);

                    inboxStyle.setSummaryText(remainingMsg);
                }

                // Action 9 marks the combined view; a single message instead opens its
                // conversation with action 3.
                notificationIntent.putExtra(getString(R.string.key_notification_action), 9);

                return createNotificationBuilder(titleBuilder, msgBuilder, inboxStyle, notificationIntent);
            }

            notificationIntent.putExtra(getString(R.string.key_notification_action), 3);
            notificationIntent.putExtra(getString(R.string.key_user_name), title);
            notificationIntent.putExtra(getString(R.string.key_is_order_id), false);
            notificationIntent.putExtra(getString(R.string.key_conversation_id), ref);
            // The host view flag is true only when the type is 0.
            notificationIntent.putExtra(getString(R.string.key_is_host_view), (type == 0));

            return createNotificationBuilder(title, msg, new NotificationCompat.BigTextStyle().bigText(msg), notificationIntent);

        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            Crashlytics.logException(e);
        }

        return null;
    }

    /**
     * Only for logged-in users. Parses type and badge, broadcasts them with the reference in-app,
     * and shows the message followed by lmsg on a new line in the expanded text.
     */
    private NotificationCompat.Builder createReservationNotification(String title, String msg, String lmsg, String ref, int source, Bundle data) {
        if (!UserCredentials.getInstance().isLoggedIn(getApplicationContext()))
            return null;

        try {
            int type = Integer.parseInt(data.getString(getString(R.string.key_notification_type)));
            int badge = Integer.parseInt(data.getString(getString(R.string.key_notification_badge)));

            Intent notificationIntent = createBaseNotificationIntent(MainNotificationActivity.class, source, data);
            notificationIntent.putExtra(getString(R.string.key_notification_action), 1);
            notificationIntent.putExtra(getString(R.string.key_notification_reservation_count), true);
            notificationIntent.putExtra(getString(R.string.key_reservation_host_or_guest), type);
            notificationIntent.putExtra(getString(R.string.key_reservation_id), ref);

            Intent intent = new Intent(getString(R.string.gcm_new_reservation_message_received));
            intent.putExtra(getString(R.string.key_notification_type), type);
            intent.putExtra(getString(R.string.key_notification_badge), badge);
            intent.putExtra(getString(R.string.key_notification_ref), ref);

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            return createNotificationBuilder(title, msg, new NotificationCompat.BigTextStyle().bigText(String.format("%s\n%s", msg, lmsg)), notificationIntent);

        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            Crashlytics.logException(e);
        }

        return null;
    }

    /**
     * With a ref, opens the notification activity with that listing ID. Otherwise it needs a deep
     * link, and returns null without one.
     */
    private NotificationCompat.Builder createListingNotification(String title, String msg, String ref, int source, Bundle data) {
        Intent notificationIntent;

        if (ref != null) {
            notificationIntent = createBaseNotificationIntent(MainNotificationActivity.class, source, data);
            notificationIntent.putExtra(getString(R.string.key_notification_action), 4);
            notificationIntent.putExtra(getString(R.string.key_listingid), ref);
        }
        else {
            String deepLink = data.getString(getString(R.string.key_notification_deep_link));

            if (deepLink == null || deepLink.isEmpty())
                return null;

            notificationIntent = createBaseNotificationIntent(MainDynamicLinkActivity.class, source, data);
            notificationIntent.putExtra(getString(R.string.key_notification_action), 4);
            notificationIntent.setData(Uri.parse(deepLink));
        }

        return createNotificationBuilder(title, msg, new NotificationCompat.BigTextStyle().bigText(msg), notificationIntent);
    }

    /**
     * Opens the notification activity with only the base extras.
     */
    private NotificationCompat.Builder createGenericNotification(String title, String msg, int source, Bundle data) {
        Intent notificationIntent = createBaseNotificationIntent(MainNotificationActivity.class, source, data);
        return createNotificationBuilder(title, msg, new NotificationCompat.BigTextStyle().bigText(msg), notificationIntent);
    }

    /**
     * Bolds just the title's characters, with two spaces before the message. A null or empty title
     * yields the message alone.
     */
    private SpannableString makeNotificationLine(String title, String msg) {
        SpannableString line;

        if (title != null && title.length() > 0) {
            line = new SpannableString(String.format("%s  %s", title, msg));
            line.setSpan(mBoldSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            line = new SpannableString(msg);
        }

        return line;
    }

    /**
     * Cancels the fixed inbox notification and clears the stored message list under the same key
     * createInboxNotification uses, so the next inbox message starts a fresh count.
     */
    public static void clearAllInboxNotifications(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID_INBOX);

        Utility.editItemInPrefs(context.getString(R.string.key_notification_inbox_count), null, context);
    }
}
