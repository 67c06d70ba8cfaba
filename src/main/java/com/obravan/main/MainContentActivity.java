/*
 * Runs the main drawer screen for both signed-in and signed-out users. The drawer menu is rebuilt
 * from the login state, and picking an item swaps the fragment shown in the content container.
 * onCreate restores the selected item and the notification-handled flag, then sets up the header,
 * the drawer toggle, the local broadcast receivers and the event bus receivers. It then shows the
 * restored or featured item, may open the drawer once, and handles any notification intent. A
 * notification intent carries an integer action that picks a handler, which either selects a
 * drawer item when this activity is the task root or starts another activity and finishes this
 * one. selectedMenuId ties selection, drawer rebuilds and saved state together, and the receivers
 * registered in onCreate are removed in onDestroy.
 */
package com.obravan.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.analytics.Analytics;
import com.obravan.events.HAEventBus;
import com.obravan.firebase.fir_models.RecentSearch;
import com.obravan.main.booking.BookListingActivity;
import com.obravan.main.common.HAActivity;
import com.obravan.main.favourites.FavouritesFragment;
import com.obravan.main.featured.FeaturedFragment;
import com.obravan.main.help.HelpFragment;
import com.obravan.main.inbox.InboxActivity;
import com.obravan.main.inbox.InboxFragment;
import com.obravan.main.inbox.RTConversationActivity;
import com.obravan.main.listings.ListingActivity;
import com.obravan.main.listings.MyListingsFragment;
import com.obravan.main.login.LoginFragment;
import com.obravan.main.onboarding.OnboardingActivity;
import com.obravan.main.onboarding.OnboardingLoginActivity;
import com.obravan.main.profile.MyProfileFragment;
import com.obravan.main.profile.UserProfileActivity;
import com.obravan.main.reservations.ReservationRequestActivity;
import com.obravan.main.reservations.ReservationsHostingFragment;
import com.obravan.main.reservations.ReservationsTravellingFragment;
import com.obravan.main.search.SearchFragment;
import com.obravan.main.search.SearchListingsActivity;
import com.obravan.main.settings.SettingsFragment;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.AuthData;
import com.obravan.models.api.search.SavedRecentSearch;
import com.obravan.utility.StringUtils;
import com.obravan.utility.SystemUtil;

import java.util.HashMap;

/**
 * Main activity when logged in.
 * Also, activity is used for logged out users
 */
public class MainContentActivity extends HAActivity implements NavigationView.OnNavigationItemSelectedListener,
        FavouritesFragment.FavouritesFragmentListener {

    private static final String TAG = "MAIN_CONTENT";

    /**
     * Bundle keys for the selected drawer item id and for whether the current intent's
     * notification has been handled. They are written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private static final String STATE_PROCESSED_NOTIFICATION = "has_processed_notification";
    /**
     * Also used as the shared-preferences key for the drawer-learned flag while nobody is logged
     * in. Logged-in users are keyed by their user id instead.
     */
    private static final String STATE_DEFAULT_USER_LEARNED_DRAWER = "default_user_learned_drawer";

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private View navigationHeaderView;
    /**
     * Id of the checked drawer item, or -1 when nothing is selected yet. It is compared against
     * menu ids after every menu rebuild, and it holds R.id.menu_profile while the profile fragment
     * is shown.
     */
    private int selectedMenuId = -1;
    /**
     * Holds the login fragment last created for the login drawer item.
     */
    private LoginFragment loginFragment;

    /**
     * Once true, openDrawerIfNeeded returns at once. It is loaded per user in onCreate and set to
     * true the first time the drawer is opened automatically.
     */
    private boolean userLearnedDrawer;

    /**
     * Makes processNotificationIntentIfAny handle an intent only once. It is saved across
     * recreation, so a rotated activity does not handle the launch intent again, and onNewIntent
     * clears it for each new intent.
     */
    private boolean hasProcessedNotificationIntent = false;

    /**
     * Fetched lazily on the first logout and reused afterwards.
     */
    private ApiManager apiManager;

    /**
     * Rebuilds the drawer when the login state changes. It is registered on the event bus under
     * two ids.
     */
    private BroadcastReceiver broadcastUserLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onEventLoginLogout();
        }
    };

    /**
     * Redraws the inbox badge when the event bus reports an inbox update.
     */
    private BroadcastReceiver broadcastInboxUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onEventInboxUpdated();
        }
    };

    /**
     * process notification on user profile image changes
     * e.g from settings
     */
    private BroadcastReceiver broadcastUserProfileImageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onEventUserProfileImageChanged();
        }
    };

    // event bus event ids mapped to their receivers
    private HashMap<Integer, BroadcastReceiver> receivers = new HashMap<Integer, BroadcastReceiver>() {{
        // Ids 2 and 3 share one receiver, so either event runs onEventLoginLogout. The map is
        // passed as a whole to registerListeners and unregisterListeners, so the two calls cover
        // the same set.
        put(2, broadcastUserLoginReceiver);
        put(3, broadcastUserLoginReceiver);
        put(4, broadcastUserProfileImageChangedReceiver);
        put(5, broadcastInboxUpdatedReceiver);
    }};

    /*
    * GCM Notifications Receivers
     */

    /**
     * Counter for New notification.
     * It listens to the new reservation and new conversation message intents sent by GCM.
     */
    private BroadcastReceiver mGcmNewCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // extract data: badge count
            int badgeCount = intent.getIntExtra(getString(R.string.key_notification_badge), 0);

            // The badge extra defaults to 0, so a broadcast without it sets a logged-in user's
            // count to zero.
            UserCredentials credentials = UserCredentials.getInstance();

            // update only if user is logged in
            if (credentials.isLoggedIn(context)) {
                // This only stores the count in UserCredentials. The drawer badge is redrawn in
                // onResume and onEventInboxUpdated, not here.
                credentials.setUserInboxCount(context, badgeCount, true);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_content);

        Log.d(TAG, "onCreate");

        // restore state
        if (savedInstanceState != null) {
            // The saved id is applied only later, once refreshNavigationDrawer has rebuilt the
            // menu it refers to.
            selectedMenuId = savedInstanceState.getInt((STATE_SELECTED_POSITION));
            hasProcessedNotificationIntent = savedInstanceState.getBoolean(STATE_PROCESSED_NOTIFICATION, false);
        }

        // navigation drawer learned by current user
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        UserCredentials credentials = UserCredentials.getInstance();
        if (credentials.isLoggedIn(this)) {
            // The user id itself is the preference key, so each account on the device keeps its
            // own record of having seen the drawer.
            userLearnedDrawer = sp.getBoolean(credentials.getUserId(this), false);
        } else {
            userLearnedDrawer = sp.getBoolean(STATE_DEFAULT_USER_LEARNED_DRAWER, false);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The fix height is added to the top margin and taken from the bottom margin, so the tabs
        // move down without changing the total margin. For example, with a 56 px action bar and a
        // fix of 24, the top margin becomes 80 and the bottom margin drops by 24.
        int toolbarFixHeight = getCollapsingToolbarHeightFix();
        TabLayout tabLayout = (TabLayout) findViewById(R.id.toolbar_tabs);
        // place the tabs below the action bar, adjusted by the collapsing toolbar fix
        if(tabLayout != null) {
            CollapsingToolbarLayout.LayoutParams toolbarParams =
                    (CollapsingToolbarLayout.LayoutParams)tabLayout.getLayoutParams();
            toolbarParams.topMargin = SystemUtil.getActionBarHeight(this);
            toolbarParams.topMargin += toolbarFixHeight;
            toolbarParams.bottomMargin -= toolbarFixHeight;
            tabLayout.setLayoutParams(toolbarParams);
        }

        // navigation drawer stuff
        navigationView = (NavigationView) findViewById(R.id.navigation_drawer_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);

            // The first header view holds the profile image, the name, the email row and the
            // background image.
            navigationHeaderView = navigationView.getHeaderView(0);
            if (SystemUtil.isKitKat()) {
                LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams) navigationHeaderView.getLayoutParams();
                // A negative top margin of the status bar height pulls the header up under the
                // status bar when SystemUtil.isKitKat() is true.
                layoutParams.setMargins(0, -SystemUtil.getStatusBarHeight(this), 0, 0);
                navigationHeaderView.setLayoutParams(layoutParams);
            }

            View viewProfileImage = navigationHeaderView.findViewById(R.id.navigation_item_profile_image);
            if (viewProfileImage != null) {
                viewProfileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showProfile();
                    }
                });
            }

            SimpleDraweeView imageViewHeaderBackground = (SimpleDraweeView) navigationHeaderView.findViewById(R.id.navigation_header_background);
            if (imageViewHeaderBackground != null) {
                // SimpleDraweeView loads from URIs, so the drawable's resource id is wrapped as
                // the path of a res: URI.
                imageViewHeaderBackground.setImageURI(new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(R.drawable.nav_header_background))
                        .build());
            }
        }

        // initialize toggle
        drawerLayout = (DrawerLayout) findViewById(R.id.navigation_drawer_layout);
        // When the drawer opens, the soft keyboard is hidden and the current snackbar is dismissed
        // so neither stays over it. syncState, called after the listener is added, matches the
        // toggle icon to the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                 R.string.NAVIGATION_DRAWER_OPEN, R.string.NAVIGATION_DRAWER_CLOSE)  {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            /* Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // force hide keyboard if there is any
                SystemUtil.hideSoftKeyBoard(MainContentActivity.this);
                dismissCurrentSnackBar();
            }
        };
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // register for GCM notifications
        registerGcmNotifications();

        // register for event bus events
        HAEventBus.getInstance().registerListeners(this, receivers);

        // refresh drawer
        refreshNavigationDrawer();
        // The saved selection is restored only if the rebuilt menu still has that item. For
        // example, a logged-in-only item saved before a logout falls back to featured. The profile
        // id goes through showProfile, because onNavigationItemSelected has no case for it and
        // would replace nothing.
        if (selectedMenuId != -1 && navigationView.getMenu().findItem(selectedMenuId) != null) {
            if (selectedMenuId == R.id.menu_profile){
                showProfile();
            } else {
                onNavigationItemSelected(navigationView.getMenu().findItem(selectedMenuId));
            }
        } else {
            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.menu_featured));
        }
        // The drawer is opened, delayed, only after content is chosen. The notification intent is
        // handled last, so its handler can override the selection or finish the activity.
        openDrawerIfNeeded();

        // process intent if there is any from push notifications
        processNotificationIntentIfAny(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // mGcmNewCountReceiver only stores the new count, so the badge is redrawn here whenever
        // the activity returns to the foreground.
        super.onResume();

        // update counters
        updateBadgeCount();

    }

    @Override
    protected  void onPause(){
        // restore the regular drawer menu if the profile options menu is shown
        if(isShowingLogoutMenu()){
            // The profile options menu is the one holding the logout item. Rebuilding here means
            // the regular menu is shown when the user comes back.
            refreshNavigationDrawer();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // remove from event listeners
        HAEventBus.getInstance().unregisterListeners(this,receivers);
        // One unregister call covers both GCM actions because both filters use the same receiver.
        unRegisterGcmNotification();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // Saves the selection and the handled flag so onCreate can restore them after
            // recreation.
            outState.putInt(STATE_SELECTED_POSITION, selectedMenuId);
            outState.putBoolean(STATE_PROCESSED_NOTIFICATION, hasProcessedNotificationIntent);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            // A NullPointerException while restoring view state is reported to Crashlytics and
            // swallowed, so the activity carries on without that state.
            super.onRestoreInstanceState(savedInstanceState);
        }catch (NullPointerException e){
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // refresh the drawer and show featured after an onboarding login
        boolean isLogginIn = intent.getBooleanExtra("onboardingLoginStatus",false);
        // The onboardingLoginStatus extra marks a return from onboarding login. The menu is
        // rebuilt for the new login state and featured is shown.
        if(isLogginIn== true)
        {
            refreshNavigationDrawer();
            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.menu_featured));
        }
        // need to reset flag
        hasProcessedNotificationIntent = false;
        // The flag was cleared just above because processNotificationIntentIfAny returns early
        // while it is set. This way each delivered intent is handled exactly once.
        processNotificationIntentIfAny(intent);
    }

    // interface FavouritesFragmentListener
    @Override
    public void onStartExploring() {
        // Called by the favourites fragment; switches the content to the search item.
        onNavigationItemSelected(navigationView.getMenu().findItem(R.id.menu_search));
    }

    private void onEventLoginLogout() {
        refreshNavigationDrawer();

        // Featured and search stay on screen across a login change. Any other selection, such as
        // inbox after a logout, switches to featured.
        if (selectedMenuId == R.id.menu_featured || selectedMenuId == R.id.menu_search) {
            // stay here;
        } else {
            // goto featured
            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.menu_featured));
        }
    }

    private void onEventInboxUpdated() {
        // Redraws only the inbox badge; the menu itself is left as is.
        updateBadgeCount();
    }

    private void onEventUserProfileImageChanged() {
        UserCredentials credentials = UserCredentials.getInstance();
        // Only the header image is updated; the name and email are left unchanged.
        displayProfileImage(credentials.getProfileImageUrl(this));
    }

    private void openDrawerIfNeeded() {
        if (userLearnedDrawer) {
            return;
        }

        // The flag is set and persisted before the delayed open, so the automatic open happens
        // once per preference key even if the activity is recreated meanwhile.
        userLearnedDrawer = true;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        UserCredentials credentials = UserCredentials.getInstance();
        if (credentials.isLoggedIn(this)) {
            sp.edit().putBoolean(credentials.getUserId(this), true).apply();
        } else {
            sp.edit().putBoolean(STATE_DEFAULT_USER_LEARNED_DRAWER, true).apply();
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // The open runs 800 ms later on the main looper. Because that callback is already on the
        // UI thread, runOnUiThread runs the inner runnable immediately.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                });

            }
        }, 800);
    }

    /*
    * Register for GCM Broadcast
    */
    protected void registerGcmNotifications() {

        // register to GCM notifications for new Count
        LocalBroadcastManager.getInstance(this).registerReceiver(mGcmNewCountReceiver,
                new IntentFilter(getString(R.string.gcm_new_reservation_message_received)));

        // The same receiver is registered for both the reservation and the conversation action.
        // Either broadcast updates the stored inbox count.
        LocalBroadcastManager.getInstance(this).registerReceiver(mGcmNewCountReceiver,
                new IntentFilter(getString(R.string.gcm_new_conversation_message_received)));
    }

    /*
   * Unregister for GCM Broadcast
    */
    protected void unRegisterGcmNotification() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGcmNewCountReceiver);
    }

    private void processNotificationIntentIfAny(Intent intent) {

        // The flag is set before the null check, so a null intent still counts as handled.
        if (hasProcessedNotificationIntent) {
            return;
        }

        hasProcessedNotificationIntent = true;
        if (intent == null) {
            return;
        }

        // intent is launched from notification
        boolean isLaunch = intent.getBooleanExtra("main_activity_notification_launch", false);

        // if it is from notification click, process the deeplink
        int action = intent.getIntExtra(getString(R.string.key_notification_action), -1);
        // The action extra defaults to -1, so an intent without it, such as a normal launch,
        // reaches default. There the activity finishes only when it is not the task root, and
        // otherwise keeps the content chosen in onCreate. Actions 3 and 9 share the inbox handler,
        // and 5 and 6 differ only in the mode passed on.
        switch (action) {
            case 1:
                handleOpenReservationDetailsNotification(intent, isLaunch);
                break;
            case 2:
                handleOpenSearchNotification(intent);
                break;
            case 3:
            case 9:
                handleOpenInboxNotification(intent, isLaunch);
                break;
            case 4:
                handleOpenListingNotification(intent);
                break;
            case 5:
                handleOpenLoginSignupNotification(intent, 0);
                break;
            case 6:
                handleOpenLoginSignupNotification(intent, 1);
                break;
            case 7:
                handleOpenTripsNotification(intent);
                break;
            case 8:
                handleOpenReservationsNotification(intent);
                break;
            case 10:
                handleOpenMyListingsNotification(intent);
                break;
            case 11:
                handleOpenUserProfileNotification(intent);
                break;
            case 13:
                handleOpenBookingNotification(intent);
                break;
            default:
                if (!isTaskRoot()) {
                    finish();
                }
                break;
        }
    }

    private void handleOpenListingNotification(Intent intent) {
        // Without the listing id extra nothing happens and this activity stays. With it,
        // ListingActivity starts with new-task and clear-top flags and the id copied, and this
        // activity finishes unless it is the task root.
        if (intent.hasExtra(getString(R.string.key_listingid))) {
            Log.d(TAG, "handling ILP deep link");
            String id = intent.getStringExtra(getString(R.string.key_listingid));
            Intent listingIntent = new Intent(this, ListingActivity.class);
            listingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            listingIntent.putExtra(getString(R.string.key_listingid), id);
            startActivity(listingIntent);
            if (!isTaskRoot()) {
                finish();
            }
        }
    }

    private void handleOpenSearchNotification(Intent intent) {
        Log.d(TAG, "handling Search deep link");

        // The search arrives as a parcelable under the search-text key; without it the handler
        // does nothing.
        SavedRecentSearch search = intent.getParcelableExtra(getString(R.string.key_search_text));
        if (search == null) {
            return;
        }

        // add this to recent search
        RecentSearch.save(search, true);

        // finish if not the root
        if (isTaskRoot()) {
            // As task root, the search item is selected under the search results. Otherwise
            // finish() only schedules closing, so SearchListingsActivity below still starts in
            // both cases.
            MenuItem searchMenuItem = navigationView.getMenu().findItem(R.id.menu_search);
            if (searchMenuItem != null) {
                onNavigationItemSelected(searchMenuItem);
            }
        } else {
            finish();
        }

        // goto search activity
        Intent searchIntent = new Intent(this, SearchListingsActivity.class);
        searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        searchIntent.putExtra(getString(R.string.key_data), search);
        startActivity(searchIntent);
    }

    private void handleOpenLoginSignupNotification(Intent intent, int mode) {
        // As task root, the drawer login item is selected and the mode is not passed on. Otherwise
        // this activity finishes and OnboardingLoginActivity starts with the mode (0 or 1 from the
        // caller) and onboarding set to false.
        if (isTaskRoot()) {
            MenuItem loginMenuItem = navigationView.getMenu().findItem(R.id.menu_login);
            if (loginMenuItem != null) {
                onNavigationItemSelected(loginMenuItem);
            }
        } else {
            finish();
            Intent loginIntent = new Intent(this, OnboardingLoginActivity.class);
            loginIntent.putExtra(getString(R.string.key_mode), mode);
            loginIntent.putExtra("onboarding", false);
            startActivity(loginIntent);
        }
    }

    private void handleOpenInboxNotification(Intent intent, boolean isLaunch) {
        // With a conversation id, RTConversationActivity starts with request code 1000 and every
        // extra copied. As task root, the inbox item is selected beneath it first. getExtras() is
        // non-null here because the action extra that routed the intent is among them.
        if (intent.hasExtra(getString(R.string.key_conversation_id))) {

            if (!isTaskRoot()) {
                finish();
                // open conversation
                Intent i = new Intent(this, RTConversationActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtras(intent.getExtras());
                startActivityForResult(i, 1000);
            } else {
                MenuItem inboxMenuItem = navigationView.getMenu().findItem(R.id.menu_inbox);
                if (inboxMenuItem != null) {
                    onNavigationItemSelected(inboxMenuItem);
                }
                Intent i = new Intent(this, RTConversationActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtras(intent.getExtras());
                startActivityForResult(i, 1000);
            }
        } else {
            // Without a conversation id, a non-root instance not launched from a notification
            // opens InboxActivity. Otherwise the inbox item is selected in this activity.
            if (!isTaskRoot() && !isLaunch) {
                Intent inboxIntent = new Intent(this, InboxActivity.class);
                inboxIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(inboxIntent);
            } else {
                MenuItem inboxMenuItem = navigationView.getMenu().findItem(R.id.menu_inbox);
                if (inboxMenuItem != null) {
                    onNavigationItemSelected(inboxMenuItem);
                }
            }
        }

        // This activity finishes only when it is not the task root and was not launched from a
        // notification. For example, isLaunch true keeps it open even as a non-root.
        if (!isTaskRoot() && !isLaunch) {
            Log.d(TAG, "finish() after handling notification intent");
            finish();
        }
    }

    private void handleOpenMyListingsNotification(Intent intent) {
        // As task root, the matching drawer item is selected. Otherwise this activity finishes,
        // returning to whatever sits below it. The trips and reservations handlers that follow
        // work the same way.
        if (isTaskRoot()) {
            MenuItem myListingsMenuItem = navigationView.getMenu().findItem(R.id.menu_mylistings);
            if (myListingsMenuItem != null) {
                onNavigationItemSelected(myListingsMenuItem);
            }
        } else {
            finish();
        }
    }

    private void handleOpenTripsNotification(Intent intent) {
        if (isTaskRoot()) {
            MenuItem tripsMenuItem = navigationView.getMenu().findItem(R.id.menu_trips);
            if (tripsMenuItem != null) {
                onNavigationItemSelected(tripsMenuItem);
            }
        } else {
            finish();
        }
    }

    private void handleOpenReservationsNotification(Intent intent) {
        if (isTaskRoot()) {
            MenuItem reservationsMenuItem = navigationView.getMenu().findItem(R.id.menu_reservations);
            if (reservationsMenuItem != null) {
                onNavigationItemSelected(reservationsMenuItem);
            }
        } else {
            finish();
        }
    }

    private void handleOpenReservationDetailsNotification(Intent intent, boolean isLaunch) {

        // ReservationRequestActivity always starts, with request code 1001 and all extras copied.
        // Only the finish depends on the task-root and launch checks.
        Intent i = new Intent(this, ReservationRequestActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtras(intent.getExtras());
        startActivityForResult(i, 1001);

        if (!isTaskRoot() && !isLaunch) {
            Log.d(TAG, "finish() after handling notification intent");
            finish();
        }

    }

    /**
     * Handle open User profile
     * @param intent
     */
    public void handleOpenUserProfileNotification(Intent intent) {
        // With a user id extra, UserProfileActivity starts in a new task with the extras copied.
        // Without it, the root instance shows the user's own profile and a non-root one finishes.
        if (intent.hasExtra(getString(R.string.key_uid))) {
            Intent userProfileIntent = new Intent(this, UserProfileActivity.class);
            userProfileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            userProfileIntent.putExtras(intent.getExtras());
            startActivity(userProfileIntent);
            if (!isTaskRoot()) {
                finish();
            }
        } else {
            if (isTaskRoot()) {
                showProfile();
            } else {
                finish();
            }
        }
    }

    /**
     * Handle Book Listing deep link
     * @param intent
     */
    public void handleOpenBookingNotification(Intent intent) {

        // BookListingActivity starts only when a listing id is present. A non-root instance
        // finishes either way.
        if (intent.hasExtra(getString(R.string.key_listingid))) {
            Intent bookingIntent = new Intent(this, BookListingActivity.class);
            bookingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            bookingIntent.putExtras(intent.getExtras());
            startActivity(bookingIntent);
        }

        if (!isTaskRoot()) {
            finish();
        }

    }

    /**
     * Shows the content for the selected drawer item; the tutorial item launches the onboarding activity
     * @param item the clicked menu item
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // check for tutorial menu item
        if (item.getItemId() == R.id.menu_onboarding) {
            // Returning false keeps the tutorial item unchecked and leaves selectedMenuId and the
            // content unchanged.
            drawerLayout.closeDrawers();
            Intent tutorialIntent = new Intent(this, OnboardingActivity.class);
            startActivity(tutorialIntent);

            return false;
        }

        FragmentManager manager = getSupportFragmentManager();
        Fragment currentContent = manager.findFragmentById(R.id.navigation_drawer_content);

        // The title follows the tapped item even when the content is not replaced.
        setTitle(StringUtils.toCapitalCase(item.getTitle().toString()));

        // The previous item is unchecked before the new id is recorded; if it no longer exists in
        // the menu, nothing is unchecked.
        MenuItem currentSelectedItem = navigationView.getMenu().findItem(selectedMenuId);
        if (currentSelectedItem != null) {
            currentSelectedItem.setChecked(false);
        }

        selectedMenuId = item.getItemId();
        item.setChecked(true);
        drawerLayout.closeDrawers();

        Fragment contentToReplace = null;

        // Each case builds a fragment only when the container does not already hold that type.
        // Reselecting the current item therefore passes null to replaceContent, which keeps the
        // existing fragment. An id with no case, such as menu_profile, also leaves the content
        // unchanged.
        switch (item.getItemId()) {
            case R.id.menu_featured:
                if (currentContent == null ||!(currentContent instanceof FeaturedFragment)) {
                    contentToReplace = FeaturedFragment.newInstance();
                }
                break;
            case R.id.menu_search:
                if (currentContent == null ||!(currentContent instanceof SearchFragment)) {
                    contentToReplace = SearchFragment.newInstance();
                }
                break;
            case R.id.menu_login:
                if (currentContent == null ||!(currentContent instanceof LoginFragment)) {
                    loginFragment = LoginFragment.newInstance();
                    contentToReplace = loginFragment;
                }
                break;
            case R.id.menu_logout:
                // Returns before replaceContent, so the content stays, although selectedMenuId now
                // holds the logout id.
                userLogout();

                return true;
            case R.id.menu_trips:
                if (currentContent == null ||!(currentContent instanceof ReservationsTravellingFragment)) {
                    contentToReplace = ReservationsTravellingFragment.newInstance();
                }
                break;
            case R.id.menu_reservations:
                if (currentContent == null ||!(currentContent instanceof ReservationsHostingFragment)) {
                    contentToReplace = ReservationsHostingFragment.newInstance();
                }
                break;
            case R.id.menu_inbox:
                if (currentContent == null ||!(currentContent instanceof InboxFragment)) {
                    contentToReplace = InboxFragment.newInstance();
                }
                break;
            case R.id.menu_help:
                if (currentContent == null ||!(currentContent instanceof HelpFragment)) {
                    contentToReplace = HelpFragment.newInstance();
                }
                break;
            case R.id.menu_favourites:
                // Favourites is tracked only when its fragment is newly created, not when it is
                // reselected.
                if (currentContent == null ||!(currentContent instanceof FavouritesFragment)) {
                    contentToReplace = FavouritesFragment.newInstance();
                    // tracking
                    Analytics.getInstance().trackFavouritesButtonAction(
                            this, getString(R.string.category_navigation),
                            getString(R.string.label_favourites));
                }
                break;
            case R.id.menu_mylistings:
                if (currentContent == null ||!(currentContent instanceof MyListingsFragment)) {
                    contentToReplace = MyListingsFragment.newInstance();
                }
                break;
            case R.id.menu_settings:
                if (currentContent == null ||!(currentContent instanceof SettingsFragment)) {
                     contentToReplace = SettingsFragment.newInstance();
                }
                break;
        }

        replaceContent(manager, contentToReplace);

        return true;
    }

    private void replaceContent(FragmentManager manager, Fragment content) {
        // Null content means there is nothing to change, which is the reselect case from
        // onNavigationItemSelected and showProfile.
        if (manager == null || content == null) {
            return;
        }

        TabLayout layout = (TabLayout) findViewById(R.id.toolbar_tabs);
        if (layout != null) {
            // The tabs are hidden and emptied before every swap, so a fragment that uses tabs has
            // to add them again itself.
            layout.setVisibility(View.GONE);
            layout.removeAllTabs();
        }

        // commit allowing loss of state
        manager.beginTransaction()
                .replace(R.id.navigation_drawer_content, content).commitAllowingStateLoss();
    }

    /**
     * Shows the profile from the header image or a deep link. Unlike drawer selection, no menu
     * item is checked, and the title is set only when the fragment is actually replaced.
     */
    private void showProfile() {
        MenuItem currentSelectedItem = navigationView.getMenu().findItem(selectedMenuId);
        if (currentSelectedItem != null) {
            currentSelectedItem.setChecked(false);
        }

        selectedMenuId = R.id.menu_profile;

        drawerLayout.closeDrawers();

        FragmentManager manager = getSupportFragmentManager();
        Fragment currentContent = manager.findFragmentById(R.id.navigation_drawer_content);

        Fragment contentToReplace = null;
        if (currentContent == null ||!(currentContent instanceof MyProfileFragment)) {
           setTitle(StringUtils.toCapitalCase(getString(R.string.MY_PROFILE)));
           contentToReplace = MyProfileFragment.newInstance();
        }

        replaceContent(manager, contentToReplace);
    }

    private void refreshNavigationDrawer() {
        // Drawer layouts without a navigation view skip the rebuild. The rest of this method reads
        // navigationHeaderView, which onCreate sets from that view.
        if (navigationView == null) {
            return;
        }

        // clear Menu
        navigationView.getMenu().clear();

        // based on whether user is logged in or not, load
        UserCredentials credentials = UserCredentials.getInstance();

        // The profile image is hidden while logged out, so its click listener cannot be reached.
        View viewProfileImage = navigationHeaderView.findViewById(R.id.navigation_item_profile_image);
        if (credentials.isLoggedIn(this)) {
            navigationView.inflateMenu(R.menu.navigation_logged_in);
            displayUserDetails(credentials.getUserName(this), credentials.getUserEmail(this),
                    credentials.getProfileImageUrl(this));

            if (viewProfileImage != null) {
                viewProfileImage.setVisibility(View.VISIBLE);
            }
        } else {
            navigationView.inflateMenu(R.menu.navigation_logged_out);
            displayUserDetails(null, null, null);

            if (viewProfileImage != null) {
                viewProfileImage.setVisibility(View.GONE);
            }
        }

        // update title capitalized case
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            // Only one submenu level is recapitalized, and an item with a submenu keeps its own
            // title. The inbox badge is looked for only among top-level items.
            MenuItem menuItem = navigationView.getMenu().getItem(i);
            if (menuItem.hasSubMenu()) {
                SubMenu subMenu = menuItem.getSubMenu();
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    subMenuItem.setTitle(StringUtils.toCapitalCase(subMenuItem.getTitle().toString()));
                }
            } else {
                menuItem.setTitle(StringUtils.toCapitalCase(menuItem.getTitle().toString()));
            }

            if (menuItem.getItemId() == R.id.menu_inbox) {
                updateInboxMenuItem(menuItem);
            }
        }

        // Rebuilding the menu drops the checked state, so it is reapplied from selectedMenuId when
        // that item exists in the new menu.
        MenuItem currentSelectedItem = navigationView.getMenu().findItem(selectedMenuId);
        if (currentSelectedItem != null) {
            currentSelectedItem.setChecked(true);
        }
    }

    private void updateInboxMenuItem(MenuItem menuItem) {
        UserCredentials credentials = UserCredentials.getInstance();
        int count = 0;
        // A logged-out user always gets a count of 0, which removes the badge.
        if (credentials.isLoggedIn(this)) {
            count = credentials.getUserInboxCount(this);
        }

        if (count > 0) {
            // The counter view is inflated once and reused on later calls while the count stays
            // positive.
            View view = menuItem.getActionView();
            if (view == null) {
                view = View.inflate(this, R.layout.item_counter_view, null);
                MenuItemCompat.setActionView(menuItem, view);
            }

            TextView textViewInboxCounter = (TextView) view.findViewById(R.id.inbox_item_counter);
            if (textViewInboxCounter != null) {
                // Counts are capped in the label: 42 shows as "42" and 150 shows as "99+".
                if (count <= 99) {
                    textViewInboxCounter.setText(String.valueOf(count));
                } else {
                    textViewInboxCounter.setText("99+");
                }
            }
        } else {
            // A count of zero or less removes the action view, so the next positive count inflates
            // a fresh one.
            MenuItemCompat.setActionView(menuItem, null);
        }

    }

    /**
     * A null name shows the logo in its place, and INVISIBLE keeps the row's space. A null email
     * hides the email row, and a null image URL leaves the current image.
     */
    private void displayUserDetails(String userName, String userEmail, String imageUrl) {
        if (navigationHeaderView == null) {
            return;
        }

        TextView textViewUser = (TextView) navigationHeaderView.findViewById(R.id.navigation_item_user_name);
        ImageView imageViewHeaderLogo = (ImageView) navigationHeaderView.findViewById(R.id.navigation_header_logo);
        if (textViewUser != null) {
            if (userName != null) {
                textViewUser.setVisibility(View.VISIBLE);
                textViewUser.setText(userName);
                if (imageViewHeaderLogo != null) {
                    imageViewHeaderLogo.setVisibility(View.GONE);
                }
            } else {
                textViewUser.setVisibility(View.INVISIBLE);
                if (imageViewHeaderLogo != null) {
                    imageViewHeaderLogo.setVisibility(View.VISIBLE);
                }
            }
        }

        View viewUserEmailContainer = navigationHeaderView.findViewById(R.id.navigation_item_email_container);
        final TextView textViewUserEmail = (TextView) navigationHeaderView.findViewById(R.id.navigation_item_email);
        final ImageView dropDownArrowImageView = (ImageView) navigationHeaderView.findViewById(R.id.navigation_item_arrow);

        // set arrow down
        if(dropDownArrowImageView != null){
            // The arrow is reset to point down on every call, which is how refreshNavigationDrawer
            // undoes the up arrow after leaving the profile options.
            dropDownArrowImageView.setImageResource(R.drawable.ic_arrow_down);
        }

        if (textViewUserEmail != null && viewUserEmailContainer != null) {
            if (userEmail != null) {
                textViewUserEmail.setText(userEmail);
                viewUserEmailContainer.setVisibility(View.VISIBLE);
                

                // toggle between the profile options menu and the regular menu
                viewUserEmailContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (navigationView == null) {
                            return;
                        }

                        if (!isShowingLogoutMenu()) {

                            navigationView.getMenu().clear();
                            navigationView.inflateMenu(R.menu.navigation_logged_in_profile_options);

                            if(dropDownArrowImageView!= null){
                                dropDownArrowImageView.setImageResource(R.drawable.ic_arrow_up);
                            }
                        } else {
                            refreshNavigationDrawer();
                        }
                    }
                });
            } else {
                viewUserEmailContainer.setVisibility(View.INVISIBLE);
            }
        }

        displayProfileImage(imageUrl);
    }

    private void displayProfileImage(String imageUrl) {
        if (navigationHeaderView == null) {
            return;
        }

        SimpleDraweeView imageViewProfile = (SimpleDraweeView) navigationHeaderView.findViewById(R.id.navigation_item_profile_image);
        // A null URL leaves whatever image is already loaded. After a logout the view is hidden
        // instead of cleared.
        if (imageViewProfile != null && imageUrl != null) {
            imageViewProfile.setImageURI(Uri.parse(imageUrl));
        }
    }

    private boolean isShowingLogoutMenu() {
        // True when any item with the logout id is in the current menu, searching submenus as
        // Menu.findItem does.
        return navigationView != null && navigationView.getMenu().findItem(R.id.menu_logout) != null;
    }

    private void userLogout() {
        UserCredentials credentials = UserCredentials.getInstance();
        // Does nothing when already logged out, so neither a request nor the analytics event is
        // sent.
        if (!credentials.isLoggedIn(this)) {
            return;
        }

        if ( apiManager == null) {
            apiManager = ApiManager.getInstance();
        }

        String authEndpoint = getResources().getString(R.string.api_logout);
        // Params are cleared first because the same ApiManager instance is reused, and values left
        // from an earlier request would otherwise be sent too.
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_client_id),
                getResources().getString(R.string.value_client_id));
        apiManager.setAuthHeader(credentials.getAuthenticationToken(this));
        
        apiManager.fetchData(onLogoutCallSuccess(),
                onLogoutCallFailure(),
                AuthData.class, authEndpoint, 0);

        // Local credentials are cleared right after the request is queued, without waiting for a
        // reply. Both callbacks are empty, so the server's answer has no effect here.
        UserCredentials.getInstance().logout(this);

        // tracking - logout success
        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackLogoutSuccessEvent(this);
        }

    }

    private Response.Listener<AuthData> onLogoutCallSuccess() {
        // The response is received and ignored.
        return new Response.Listener<AuthData>() {
            @Override
            public void onResponse(AuthData dataReceived) {
            }
        };
    }

    private Response.ErrorListener onLogoutCallFailure() {
        // Errors are received and ignored, so logout proceeds locally whatever the server returns.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    public void updateBadgeCount() {
        // Menu.findItem also searches submenus, so this finds an inbox item nested in a group. The
        // loop in refreshNavigationDrawer only checks top-level items.
        MenuItem menuItem = navigationView.getMenu().findItem(R.id.menu_inbox);
        if ( menuItem != null ) {
            updateInboxMenuItem(menuItem);
        }
    }
}
