/*
 * Routes an incoming link to the right screen and then closes itself. onCreate asks the App Invite
 * API for an invitation link and, failing that, falls back to a Facebook App Link or the intent's
 * data; onConnectionFailed takes the no-link path. handleDeepLink parses the link,
 * getDynamicLinkType maps its first and last path segments to an integer type, and a switch picks
 * a handler that packs an action code and parameters into a Bundle. Every handler and every error
 * path ends in launchNextActivity, which finishes this activity and starts MainActivity or
 * MainContentActivity depending on whether a task already exists.
 */
package com.obravan.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.obravan.analytics.Analytics;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.gcm.HANotification;
import com.obravan.models.api.search.SavedRecentSearch;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainDynamicLinkActivity extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener {

    private static String TAG = "MAIN_DEEP_LINK";

    /**
     * Query parameter names read from search links by handleSearchDeepLink; the people key is also
     * read by handleBookingDeepLink. Amenities arrive as one comma-separated value, e.g.
     * amenities=wifi,pool.
     */
    private static final String DEEP_LINK_SEARCH_TERM_DESTINATION = "oq";
    private static final String DEEP_LINK_SEARCH_TERM_PEOPLE = "people";
    private static final String DEEP_LINK_SEARCH_TERM_CHECKIN = "ch_in";
    private static final String DEEP_LINK_SEARCH_TERM_CHECKOUT = "ch_out";
    private static final String DEEP_LINK_SEARCH_TERM_BEDROOMS = "bedrooms";
    private static final String DEEP_LINK_SEARCH_TERM_AMENITIES = "amenities";
    private static final String DEEP_LINK_SEARCH_TERM_AMENITIES_DELIMITER = ",";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // enableAutoManage ties connecting and disconnecting to this activity's lifecycle and
        // reports unresolved connection errors to onConnectionFailed below, so no manual connect
        // call is needed.
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(AppInvite.API)
                .build();

        // False keeps the API from opening the link's target itself; the result callback does all
        // the routing.
        boolean autoLaunchDeepLink = false;

        // The result arrives through the callback, and until it does this activity stays open with
        // no routing done.
        AppInvite.AppInviteApi.getInvitation(googleApiClient, this, autoLaunchDeepLink)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(@NonNull AppInviteInvitationResult result) {
                                Log.d(TAG, "on getInvitation ResultCallback");

                                String deepLink = null;

                                if (result.getStatus().isSuccess()) {
                                    // Extract deep link from Intent
                                    Intent intent = result.getInvitationIntent();
                                    deepLink = AppInviteReferral.getDeepLink(intent);
                                }
                                else {
                                    // Check if this was launched via a Facebook App Link
                                    Intent intent = getIntent();

                                    Analytics analytics = Analytics.getInstance();
                                    // Falls back to the intent's raw data when the Facebook parser
                                    // returns null.
                                    Uri appLinkData = analytics.fbParseAppLink(MainDynamicLinkActivity.this, intent);
                                    if (appLinkData == null) {
                                        appLinkData = intent.getData();
                                    }

                                    // Only hierarchical URIs are accepted, so an opaque one such
                                    // as a mailto: URI leaves deepLink null. Whichever source
                                    // filled appLinkData, the string passed on is the intent's own
                                    // data string.
                                    if (appLinkData != null) {
                                        if (appLinkData.isHierarchical()) {
                                            deepLink = intent.getDataString();
                                        }
                                    }

                                    // Notification opens can also land here; when
                                    // HANotification.getSource maps the source to 2, the value
                                    // MainNotificationActivity treats as a Facebook notification,
                                    // and a data bundle exists, an open event is logged. A missing
                                    // extra reads as 0.
                                    int source = intent.getIntExtra(MainDynamicLinkActivity.this.getString(R.string.key_notification_source), 0);
                                    Bundle data = intent.getBundleExtra(MainDynamicLinkActivity.this.getString(R.string.key_data));

                                    if (HANotification.getSource(source) == 2 &&
                                            data != null) {
                                        analytics.fbLogEventPushNotificationOpened(data);
                                    }
                                }


                                // Both branches hand off to handleDeepLink; a null link still has
                                // to reach it so the activity finishes and the home page opens.
                                if (deepLink != null) {
                                    Log.d(TAG, "Deep link found : " + deepLink);

                                    handleDeepLink(deepLink);
                                }
                                else {
                                    Log.d(TAG, "getInvitation: no deep link found.");

                                    handleDeepLink(null);
                                }
                            }
                        });
    }


    /**
     * Called by the auto-managed client when Play services can't connect; routes as if no link
     * were found, so the user still reaches the home page.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        handleDeepLink(null);
    }

    /**
     * Maps a link to the type used by handleDeepLink's switch: 0 home, 2 search, 3 conversation, 4
     * listing, 5 login, 6 signup, 7 trips, 8 reservations, 9 inbox, 10 my listings, 11 user
     * profile, 12 profile edit, 13 payments, -1 unknown. First segments compare case-insensitively
     * except in the inbox prefix checks. lastPathSegment is non-null whenever firstPathSegment is,
     * since both come from the same non-empty segment list.
     */
    private int getDynamicLinkType(String firstPathSegment, String lastPathSegment) {
        // A link with no path, e.g. only a host, opens the home page.
        if (firstPathSegment == null || firstPathSegment.isEmpty()) {
            return 0;
        }

        // New style listing ids can appear under any first path segment
        if (!lastPathSegment.isEmpty() && isNewPdpId(lastPathSegment)) {
            // Checked before the first segment, so /login/p123 or /trips/p123 returns 4 as well.
            return 4;
        }

        if (firstPathSegment.equalsIgnoreCase("vacation-rentals") ||
            firstPathSegment.equalsIgnoreCase("short-term-rentals")) {

            // The prefix test is case-sensitive: /vacation-rentals/tm-42 is a listing (4), while
            // /vacation-rentals/Paris is a search (2) whose destination is Paris.
            if (lastPathSegment.startsWith("tm-")) {
                return 4;
            }

            return 2;
        }
        else if (firstPathSegment.equalsIgnoreCase("home")) {
            return 0;
        }
        else if (firstPathSegment.equalsIgnoreCase("login")) {
            return 5;
        }
        else if (firstPathSegment.equalsIgnoreCase("signup")) {
            return 6;
        }
        else if (firstPathSegment.equalsIgnoreCase("trips")) {
            return 7;
        }
        else if (firstPathSegment.equalsIgnoreCase("reservations")) {
            return 8;
        }
        else if (firstPathSegment.equalsIgnoreCase("bookings")) {
            // Booking links are not handled and fall through to -1
        }
        else if (firstPathSegment.startsWith("inbox")) {
            // Tests the first segment itself, so a single segment like inboxconversation gives 3,
            // while /inbox/abc gives 9.
            if (firstPathSegment.endsWith("conversation")) {
                return 3;
            }

            return 9;
        }
        else if (firstPathSegment.equalsIgnoreCase("spaces")) {
            return 10;
        }
        else if (firstPathSegment.equalsIgnoreCase("users")) {
            // "/users/<uid>" or /users/<uid>/edit
            if (lastPathSegment != null && lastPathSegment.equalsIgnoreCase("edit")) {
                // Also matches /users/edit, whose last segment is edit.
                return 12;
            }

            return 11;
        }
        else if (firstPathSegment.equalsIgnoreCase("payments")) {
            return 13;
        }

        // Unmatched segments, bookings included, make handleDeepLink throw and fall back to the
        // home page.
        return -1;
    }

    /**
     * Dispatches a link string to its handler, checking login where a screen needs it: logged-out
     * users asking for account screens, and logged-in users asking for login or signup, get the
     * home page instead. Any exception, including the one thrown for type -1, is logged to
     * Crashlytics and ends at the home page. A null link throws on the '#' replacement and so
     * takes the same catch path.
     */
    private void handleDeepLink(String deepLink) {
        try {
            String parsableDeepLink = deepLink;

            // Replace '#' with '_' so the link parses as a regular URI.
            parsableDeepLink = parsableDeepLink.replaceAll("#", "_");

            Uri uri = Uri.parse(parsableDeepLink);

            List<String> pathSegments = uri.getPathSegments();

            // Segments are logged only in non-release builds.
            if (!SystemUtil.isReleaseBuild()) {
                for (String pathSegment : pathSegments) {
                    Log.d(TAG, "Deep link path segment : " + pathSegment);
                }
            }

            // firstPathSegment stays null for a path-less link, so getDynamicLinkType returns 0.
            String firstPathSegment = (pathSegments.isEmpty() ? null : pathSegments.get(0));
            String lastPathSegment = uri.getLastPathSegment();

            int deepLinkType = getDynamicLinkType(firstPathSegment, lastPathSegment);

            switch (deepLinkType) {
                case 0:
                    handleHomePageDeepLink();
                    break;

                // Login and signup links only apply when logged out; a logged-in user goes home
                // instead.
                case 5:
                    if (!UserCredentials.getInstance().isLoggedIn(this)) {
                        handleLoginDeepLink();
                    }
                    else {
                        handleHomePageDeepLink();
                    }
                    break;

                case 6:
                    if (!UserCredentials.getInstance().isLoggedIn(this)) {
                        handleSignUpDeepLink();
                    }
                    else {
                        handleHomePageDeepLink();
                    }
                    break;

                // Trips and reservations share one handler, which takes the type as the action
                // code and the last segment as a filter.
                case 7:
                case 8:
                    if (UserCredentials.getInstance().isLoggedIn(this)) {
                        handleTripsOrReservations(deepLinkType, lastPathSegment);
                    }
                    else {
                        handleHomePageDeepLink();
                    }
                    break;

                case 9:
                    if (UserCredentials.getInstance().isLoggedIn(this)) {
                        handleInboxDeepLink();
                    }
                    else {
                        handleHomePageDeepLink();
                    }
                    break;

                case 3:
                    if (UserCredentials.getInstance().isLoggedIn(this) &&
                            lastPathSegment != null && !lastPathSegment.isEmpty()) {
                        handleConversationDeepLink(lastPathSegment);
                    }
                    else {
                        // User is logged out or the lastPathSegment does not contain a valid cancnversation id
                        // Launch the home page instead.
                        handleHomePageDeepLink();
                    }
                    break;

                case 10:
                    if (UserCredentials.getInstance().isLoggedIn(this)) {
                        handleMyListingsDeepLink();
                    }
                    else {
                        handleHomePageDeepLink();
                    }
                    break;

                // Profile edit passes no uid and needs login; case 11 below passes the uid from
                // the path and has no login check.
                case 12:
                    if (UserCredentials.getInstance().isLoggedIn(this)) {
                        handleUserProfileDeepLink(null);
                    }
                    else {
                        handleHomePageDeepLink();
                    }
                    break;

                case 11:
                    handleUserProfileDeepLink(lastPathSegment);
                    break;

                case 13:
                    // Only logged in user should be able to invoke this.
                    if (UserCredentials.getInstance().isLoggedIn(this) &&
                            lastPathSegment != null && !lastPathSegment.isEmpty()) {
                        handleBookingDeepLink(lastPathSegment, uri);
                    }
                    else {
                        // User is logged out or the lastPathSegment does not contain a valid listing id
                        // Launch the home page instead.
                        handleHomePageDeepLink();
                    }
                    break;

                // listingId is non-null here, because type 4 is only returned for a non-empty last
                // segment that matches isNewPdpId or starts with tm-. E.g. p123abc becomes 123abc
                // and tm-42 becomes 42.
                case 4:
                    String listingId = lastPathSegment;

                    if (isNewPdpId(listingId)) {
                        // New PDP listing id: chop off the leading 'p'
                        listingId = listingId.substring(1);
                    }
                    else {
                        // Chop off the tm- at the beginning of the listing id
                        listingId = listingId.substring(3);
                    }

                    handleListingDeepLink(listingId);
                    break;

                case 2:
                    handleSearchDeepLink(uri);
                    break;

                // Type -1 lands here; the thrown exception is caught below.
                default:
                    throw new Exception("Unhandled deep link structure received: " + deepLink);
            }
        }
        catch (Exception exception) {
            Crashlytics.logException(exception);

            // If error occurred, default to launching the home page.
            launchNextActivity(null);
        }
    }

    /**
     * Home is shown by launching with no extras at all.
     */
    private void handleHomePageDeepLink() {
        launchNextActivity(null);
    }

    /**
     * Each handler stores its action code under key_notification_action, using the same number as
     * getDynamicLinkType, so the launched activity can tell which screen to show.
     */
    private void handleLoginDeepLink() {
        Bundle bundle = new Bundle();
        bundle.putInt(getString(R.string.key_notification_action), 5);
        launchNextActivity(bundle);
    }

    private void handleSignUpDeepLink() {
        Bundle bundle = new Bundle();
        bundle.putInt(getString(R.string.key_notification_action), 6);
        launchNextActivity(bundle);
    }

    /**
     * Receives the id with its tm- or p prefix already removed.
     */
    private void handleListingDeepLink(String listingId) {
        Bundle bundle = new Bundle();
        bundle.putInt(getString(R.string.key_notification_action), 4);
        bundle.putString(getString(R.string.key_listingid), listingId);
        launchNextActivity(bundle);
    }

    /**
     * Builds a SavedRecentSearch from the link and sends it with action 2. Each optional filter is
     * parsed on its own and skipped if missing or malformed; only a missing destination aborts,
     * and then the catch re-enters handleDeepLink with null, which ends at the home page.
     */
    private void handleSearchDeepLink(Uri uri) {

        if (!SystemUtil.isReleaseBuild()) {
            Set<String> queryParamNames = uri.getQueryParameterNames();
            for (String queryParamName : queryParamNames) {
                Log.d(TAG, "Deep link query name : " + queryParamName);

                List<String> queryParamValues = uri.getQueryParameters(queryParamName);
                for (String queryParamValue : queryParamValues) {
                    Log.d(TAG,"  query param : " + queryParamValue);
                }
            }
        }

        try {
            // An oq parameter wins over the path, e.g. /vacation-rentals/Paris?oq=Rome searches
            // Rome.
            String destination = uri.getQueryParameter(DEEP_LINK_SEARCH_TERM_DESTINATION);
            if (destination == null) {
                destination = uri.getLastPathSegment();
            }

            if (destination != null) {
                SavedRecentSearch search = new SavedRecentSearch();
                search.location_title = destination;

                String peopleParam = uri.getQueryParameter(DEEP_LINK_SEARCH_TERM_PEOPLE);

                // A missing people parameter makes parseInt throw and leaves people at 0. Only
                // positive counts are kept, stored as the original text: people=3 sets guests 3,
                // while people=0 or people=two sets nothing.
                int people = 0;
                try {
                    people = Integer.parseInt(peopleParam);
                }
                catch (Exception e) {
                    // do nothing
                }

                if (people > 0) {
                    String guests = peopleParam;
                    search.setGuests(guests);
                }

                String checkin = uri.getQueryParameter(DEEP_LINK_SEARCH_TERM_CHECKIN);
                String checkout = uri.getQueryParameter(DEEP_LINK_SEARCH_TERM_CHECKOUT);

                // Both dates must be present, and if either conversion throws, neither setter
                // runs, so a search never gets only one date. Dates are rewritten in the
                // year-month-day pattern with no separators.
                if (checkin != null && checkout != null) {
                    // Expecting "mm/dd/yyyy" format  for the dates.
                    try {
                        Date checkinDate = Utility.convertStringToDate(checkin, getString(R.string.date_format_month_day_year_with_slash));
                        Date checkoutDate = Utility.convertStringToDate(checkout, getString(R.string.date_format_month_day_year_with_slash));

                        String checkinDateStr = Utility.convertDateToString(this, checkinDate, getString(R.string.date_format_year_month_day_without_separator));
                        String checkoutDateStr = Utility.convertDateToString(this, checkoutDate, getString(R.string.date_format_year_month_day_without_separator));

                        search.setCheckin_date(checkinDateStr);
                        search.setCheckout_date(checkoutDateStr);
                    }
                    catch (Exception e) {
                    }
                }

                String bedrooms = uri.getQueryParameter(DEEP_LINK_SEARCH_TERM_BEDROOMS);
                if (bedrooms != null) {
                    try {
                        // Any number parses, fractions like 2.5 included; negatives are dropped
                        // and the original string is stored.
                        double bedroomCount = Double.parseDouble(bedrooms);
                        if (bedroomCount >= 0) {
                            search.setBed_rooms(bedrooms);
                        }
                    }
                    catch (Exception e) {
                    }
                }

                String amenities = uri.getQueryParameter(DEEP_LINK_SEARCH_TERM_AMENITIES);
                if (amenities != null) {
                    try {
                        // split drops trailing empty strings but keeps inner ones, so wifi,,pool
                        // adds wifi, an empty string and pool.
                        String[] amenityArray = amenities.split(DEEP_LINK_SEARCH_TERM_AMENITIES_DELIMITER);
                        for (String amenity : amenityArray) {
                            search.amenities.add(amenity);
                        }
                    }
                    catch (Exception e) {
                    }
                }

                // The search travels as a Parcelable under key_search_text.
                Bundle bundle = new Bundle();
                bundle.putInt(getString(R.string.key_notification_action), 2);
                bundle.putParcelable(getString(R.string.key_search_text), search);

                launchNextActivity(bundle);
            }
            else {
                // Thrown so the catch below reroutes to the home page.
                throw new NullPointerException("Invalid search destination string received from deep link " + uri.toString());
            }
        }
        catch(Exception exception) {
            handleDeepLink(null);
        }
    }


    /**
     * linkType is 7 or 8 and becomes the action code. The last segment is lowercased into a
     * filter, e.g. /trips/Upcoming gives upcoming; for a bare /trips the filter is trips.
     */
    private void handleTripsOrReservations(int linkType, String filterType) {
        Bundle bundle = new Bundle();
        bundle.putInt(getString(R.string.key_notification_action), linkType);
        if (filterType != null && !filterType.isEmpty()) {
            bundle.putString(getString(R.string.key_reservation_filter), filterType.toLowerCase());
        }
        launchNextActivity(bundle);

    }

    private void handleInboxDeepLink() {
        Bundle bundle = new Bundle();
        bundle.putInt(getString(R.string.key_notification_action), 9);
        launchNextActivity(bundle);

    }

    /**
     * Reached only with a non-empty id, as checked in handleDeepLink.
     */
    private void handleConversationDeepLink(String conversationId) {
        Bundle bundle = new Bundle();
        bundle.putInt(getString(R.string.key_notification_action), 3);
        bundle.putString(getString(R.string.key_conversation_id), conversationId);
        launchNextActivity(bundle);
    }

    private void handleMyListingsDeepLink() {
        Bundle bundle = new Bundle();
        bundle.putInt(getString(R.string.key_notification_action), 10);
        launchNextActivity(bundle);
    }

    /**
     * A null uid leaves out key_uid, so the profile screen gets no uid.
     */
    private void handleUserProfileDeepLink(String uid) {
        Bundle bundle = new Bundle();
        bundle.putInt(getString(R.string.key_notification_action), 11);
        if (uid != null) {
            bundle.putString(getString(R.string.key_uid), uid);
        }
        launchNextActivity(bundle);
    }

    /**
     * Builds the action 13 bundle: listing id from the path, optional dates from query keys named
     * by resources, and a guest count. Unlike search, the dates are written with dashes as
     * separate string extras.
     */
    private void handleBookingDeepLink(String listingId, Uri uri) {
        Bundle bundle = new Bundle();
        bundle.putInt(getString(R.string.key_notification_action), 13);
        bundle.putString(getString(R.string.key_listingid), listingId);

        String checkin = uri.getQueryParameter(getString(R.string.key_checkin_date));
        String checkout = uri.getQueryParameter(getString(R.string.key_checkout_date));

        // Dates are kept only if both are non-empty and both convert; otherwise neither is
        // written.
        if (checkin != null && !checkin.isEmpty() &&
            checkout != null && !checkout.isEmpty()) {
            // Expecting "mm/dd/yyyy" format  for the dates.
            try {
                Date checkinDate = Utility.convertStringToDate(checkin, getString(R.string.date_format_month_day_year_with_slash));
                Date checkoutDate = Utility.convertStringToDate(checkout, getString(R.string.date_format_month_day_year_with_slash));

                String checkinDateStr = Utility.convertDateToString(this, checkinDate, getString(R.string.date_format_year_month_day_with_dash));
                String checkoutDateStr = Utility.convertDateToString(this, checkoutDate, getString(R.string.date_format_year_month_day_with_dash));

                bundle.putString(getString(R.string.key_checkin_date), checkinDateStr);
                bundle.putString(getString(R.string.key_checkout_date), checkoutDateStr);
            }
            catch (Exception e) {
            }
        }

        // A missing or non-numeric people value makes parseInt throw and no guest extra is set;
        // unlike search, zero or negative counts are stored, e.g. people=0 puts 0.
        String guests = uri.getQueryParameter(DEEP_LINK_SEARCH_TERM_PEOPLE);

        try {
            int numGuests = Integer.parseInt(guests);
            bundle.putInt(getString(R.string.key_guests), numGuests);
        }
        catch (Exception exception) {
            // do nothing
        }

        launchNextActivity(bundle);
    }


    /**
     * p123 and p123ab match; P123, p12a3 and a bare p do not. The pattern is compiled on every
     * call.
     */
    private boolean isNewPdpId(String listingId) {
        // New PDP listing id: 'p' followed by digits and optional lowercase letters
        Pattern pdpPattern = Pattern.compile("^p[0-9]+([a-z]+)?$");
        Matcher pdpMatcher = pdpPattern.matcher(listingId);
        return pdpMatcher.matches();
    }


    /**
     * Finishes this activity first, then starts the next one. When this activity is the task root,
     * nothing else runs in its task, so MainActivity starts; otherwise MainContentActivity is
     * brought up in the existing task.
     */
    private void launchNextActivity(Bundle extras) {
        if (isTaskRoot()) {
            finish();
            launchMainActivity(extras);
        }
        else {
            finish();
            launchMainContentActivity(extras);
        }
    }


    /**
     * replaceExtras puts the handler's bundle in place of any extras, and with null the intent
     * carries none. A zero transition skips the opening animation.
     */
    private void launchMainActivity(Bundle extras) {
        // No running task, launch main Activity
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.replaceExtras(extras);
        startActivity(mainIntent);
        overridePendingTransition(0, 0);
    }

    private void launchMainContentActivity(Bundle extras) {

        // Running task exists, carry on with it
        Intent mainIntent = new Intent(this, MainContentActivity.class);
        // SINGLE_TOP lets a MainContentActivity already on top receive the intent instead of a new
        // copy being stacked.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainIntent.replaceExtras(extras);
        startActivity(mainIntent);
        overridePendingTransition(0, 0);
    }

}
