/*
 * Robolectric tests of push handling. push() broadcasts a GCM receive intent and drains the
 * services the broadcast started until it finds the receive action. It then runs
 * GCMListenerService with that intent and waits until the app's single notification has been
 * replaced. tap() follows the notification's content intent through each activity it starts and
 * builds them in turn, so the tests land on the final screen. The badge is read from the drawer of
 * the home activity launched in setUp after the host logs in.
 */
package com.obravan.main.inbox;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.R;
import com.obravan.main.listings.ListingActivity;
import com.obravan.main.reservations.ReservationRequestActivity;
import com.obravan.models.api.gcm.GCMListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes arrive as GCM broadcasts (the manifest's GcmReceiver hands them to GCMListenerService):
 * the drawer badge takes the push's count, and tapping the notification opens the screen it names.
 */
@RunWith(AppRunner.class)
public class PushTest {

    /**
     * Receives the broadcasts and supplies the notification manager and the queue of started
     * services.
     */
    private Application app;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppStart.startServer();
        home = AppStart.launch();
        AppSteps.logInThroughDrawer(home, "anna.berg@example.com", "harbour-view-12");
    }

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    @Test
    public void messagePushUpdatesTheBadgeAndOpensTheConversation() throws Exception {
        // Every extra is a string, as in a GCM data message; the badge value is taken as the new
        // count rather than added to the old one.
        Notification notification = push(new Intent()
                .putExtra("action", "3").putExtra("ref", "t6001").putExtra("type", "0").putExtra("badge", "5")
                .putExtra("title", "Tom Reed").putExtra("lmsg", "We arrive by train around noon."));

        AppSteps.waitFor("the badge", () -> "5".equals(badge()));
        assertEquals("Tom Reed", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Activity opened = tap(notification);
        assertTrue(opened instanceof RTConversationActivity);
        final RecyclerView thread = (RecyclerView) opened.findViewById(R.id.conversation_list);
        // Thread t6001 holds two messages, so its screen shows two rows once it has loaded.
        AppSteps.waitFor("the conversation", () -> thread.getAdapter().getItemCount() == 2);
        // Type 0: the host's view, with the host's answer options.
        assertEquals(View.VISIBLE, opened.findViewById(R.id.show_options_button).getVisibility());
    }

    @Test
    public void reservationPushUpdatesTheBadgeAndOpensTheReservation() throws Exception {
        // With action 1, the reference is a reservation and the tap leads to the reservation
        // request screen.
        Notification notification = push(new Intent()
                .putExtra("action", "1").putExtra("ref", "R5002").putExtra("type", "0").putExtra("badge", "3")
                .putExtra("title", "New reservation request").putExtra("lmsg", "Lena asked to book 4 nights.")
                .putExtra("alert", "Please answer within 24 hours."));

        AppSteps.waitFor("the badge", () -> "3".equals(badge()));
        final Activity opened = tap(notification);
        assertTrue(opened instanceof ReservationRequestActivity);
        AppSteps.waitFor("the request", () -> "Lena".equals(((TextView) opened.findViewById(R.id.reservation_profile_name)).getText().toString()));
        // The request is still pending, so the host's answer options are shown.
        assertTrue(opened.findViewById(R.id.reservation_options_for_host_pending).isShown());
    }

    /**
     * Several message pushes make one "New messages" notification. Opened while a listing page
     * lies under it, the home screen hands it to InboxActivity, which lists the conversations and
     * opens the one tapped.
     */
    @Test
    public void groupedMessagePushOpensTheInboxOverAnotherScreen() throws Exception {
        // Three message pushes, each replacing the single notification; by the third, the grouped
        // notification counts three messages.
        push(new Intent().putExtra("action", "3").putExtra("ref", "t6003").putExtra("type", "0").putExtra("badge", "5")
                .putExtra("title", "Max Olsen").putExtra("lmsg", "Where can we park?"));
        push(new Intent().putExtra("action", "3").putExtra("ref", "t6002").putExtra("type", "0").putExtra("badge", "6")
                .putExtra("title", "Lena Marsh").putExtra("lmsg", "Is there a cot for the baby?"));
        Notification grouped = push(new Intent().putExtra("action", "3").putExtra("ref", "t6007").putExtra("type", "0")
                .putExtra("badge", "7").putExtra("title", "Tom Reed").putExtra("lmsg", "Can we check in early?"));
        assertEquals("New messages", grouped.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You have 3 new messages", grouped.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A listing page is open: the screens the tap starts sit above it, none is the task's root.
        final RecyclerView featured = (RecyclerView) home.findViewById(R.id.featured_listings_list);
        AppSteps.waitFor("the featured listings", () -> featured.findViewHolderForAdapterPosition(0) != null);
        // Opens a listing from the featured list so that an app screen lies under the screens the
        // tap starts.
        featured.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent listing = shadowOf(home).getNextStartedActivity();
        // Built with setup so that it is the open screen when the notification is tapped; its
        // intent was already taken from the home queue.
        Robolectric.buildActivity(ListingActivity.class, listing).setup();
        Activity opened = tap(grouped, false);

        assertTrue(opened instanceof InboxActivity);
        final RecyclerView list = (RecyclerView) opened.findViewById(R.id.inbox_list);
        AppSteps.waitFor("the conversations", () -> list.getAdapter().getItemCount() >= 10
                && list.findViewHolderForAdapterPosition(2) != null);
        assertEquals("Tom Reed", ((TextView) list.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.inbox_title)).getText().toString());
        // Row 2 is the thread t6001, which the intent below must name.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent started = shadowOf(opened).getNextStartedActivity();
        assertEquals("t6001", started.getStringExtra("conversation_id"));
        ActivityController<RTConversationActivity> conversation = Robolectric.buildActivity(RTConversationActivity.class, started).setup();
        final RecyclerView thread = (RecyclerView) conversation.get().findViewById(R.id.conversation_list);
        AppSteps.waitFor("the conversation", () -> thread.getAdapter().getItemCount() == 2);
        // Left, so that later pushes about it show again.
        conversation.pause().stop().destroy();
    }

    /** Sends the message as GCM does and returns the notification the app then shows. */
    private Notification push(Intent message) throws InterruptedException {
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Snapshot taken before sending, so a newly posted notification can be told apart from an
        // earlier one.
        final List<Notification> before = shadowOf(notifications).getAllNotifications();
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", "1234567890"));
        // Idling the main looper lets the receiver run and start its service.
        ShadowLooper.idleMainLooper();
        // The receiver starts this app's service for the action: the manifest names GCMListenerService.
        Intent service = shadowOf(app).getNextStartedService();
        // Discards any other services started earlier until it reaches the one for the receive
        // action.
        while (!"com.google.android.c2dm.intent.RECEIVE".equals(service.getAction())) {
            service = shadowOf(app).getNextStartedService();
        }
        assertEquals(app.getPackageName(), service.getPackage());
        // Creates the service and delivers the intent with flags 0 and start id 1.
        Robolectric.buildService(GCMListenerService.class, service).create().startCommand(0, 1);
        // Inbox messages share one notification, which each new message replaces.
        AppSteps.waitFor("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1
                && !before.contains(shadowOf(notifications).getAllNotifications().get(0)));
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /** Follows the notification's tap through the activities it starts, returning the last. */
    private static Activity tap(Notification notification) throws Exception {
        return tap(notification, true);
    }

    /** As above; taskRoot false when screens of the app already lie under the ones the tap starts. */
    private static Activity tap(Notification notification, boolean taskRoot) throws Exception {
        // The intent the PendingIntent would send when the notification is tapped.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        Activity activity = null;
        while (intent != null) {
            // Expects every intent in the chain to name its activity class explicitly.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // Set before setup, so the activity already sees the flag during creation.
            shadowOf(controller.get()).setIsTaskRoot(taskRoot);
            activity = controller.setup().get();
            // Idling lets the activity start its next screen; the loop ends at the first activity
            // that starts nothing.
            ShadowLooper.idleMainLooper();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    private String badge() {
        View counter = AppSteps.drawer(home).getMenu().findItem(R.id.menu_inbox).getActionView();
        return counter == null ? "" : ((TextView) counter.findViewById(R.id.inbox_item_counter)).getText().toString();
    }
}
