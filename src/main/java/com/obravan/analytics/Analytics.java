/*
 * Sends app analytics to Google Analytics, the Facebook app-events SDK, Kochava, Firebase (through
 * HAFirebaseAnalytics) and the Crashlytics log, all from one lazily created shared instance.
 * initialize must run before the track methods, because it creates the GA app tracker, the
 * Facebook logger and the Kochava tracker that those methods use. Most public track methods build
 * a byte mask of AnalyticsPlatform bits and pass it to logEvent or trackScreen, which test each
 * bit and call the per-platform senders. Google Analytics events go straight through
 * trackEventWithGoogleAnalytics. Every platform sender except the Crashlytics log checks
 * trackingEnabled, so debug builds keep GA in dry-run mode and send no Facebook events but still
 * log to Firebase. The object also acts as lifecycle and memory callbacks, sharing a background
 * flag so the launch event is sent again when the app returns to the foreground.
 */
package com.obravan.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import bolts.AppLinks;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kochava.android.tracker.Feature;
import com.obravan.firebase.HAFirebaseAnalytics;
import com.obravan.main.BuildConfig;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.main.featured.FeaturedFragment;
import com.obravan.models.DeviceManager;
import com.obravan.models.UserCredentials;
import com.obravan.utility.StringUtils;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * InheritanceName: Analytics
 * Description: Analytics module that does all the reporting to different platforms.
 */
public class Analytics implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2{

    /**
     * The one shared instance, created on the first getInstance call and kept for the life of the
     * process, so the trackers and loggers held in its fields last as long as it does.
     */
    private static Analytics haAnalytics = null;

    /**
     * Log tag for the debug lines written on Kochava setup, unresolved Facebook event names and
     * Kochava JSON errors.
     */
    private final String ANALYTICS_TAG = "Analytics";
    /**
     * Property id passed to GoogleAnalytics.newTracker for every TrackerName, so every tracker
     * that getTracker builds reports to this one property.
     */
    private static String GOOGLE_ANALYTICS_PROPERTY_ID = "YOUR_GA_PROPERTY_ID";
    /**
     * Kochava app id that initializeKochava picks on release builds; the test id below is picked
     * on every other build.
     */
    private static String KOCHAVA_ID_PRODUCTION = "YOUR_KOCHAVA_APP_ID_PRODUCTION";
    private static String KOCHAVA_ID_TEST = "YOUR_KOCHAVA_APP_ID_TEST";

    /**
     * Static and shared by onTrimMemory, which sets it when the UI is hidden, and
     * onActivityResumed, which clears it after re-sending the launch event. It starts false, so
     * the first resume after the process starts sends no launch event from here.
     */
    private static boolean isInBackground = false;

    /**
     * Created in initializeFBAnalytics and null until then. fbLogEvent checks it for null, but
     * fbLogEventPushNotificationOpened does not, so initialize must have run before that call.
     */
    private AppEventsLogger fbEventlogger = null;

    /**
     * Created in initializeKochava. kochavaLogEvent, linkIdentity and clearIdentity all skip
     * Kochava while it is still null.
     */
    private Feature kochavaTracker = null;

    /**
     * Cache of GA trackers keyed by TrackerName. It is filled lazily and only read or written
     * inside the synchronized getTracker.
     */
    private HashMap<TrackerName, Tracker> gaTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Kochava id picked during initialize: the production id on release builds and the test id
     * otherwise. It is then used to build kochavaTracker.
     */
    private String KOCHAVA_APP_ID = null;

    /**
     * Returns the shared instance, building it on the first call. Callers still have to call
     * initialize on it once before any tracking works.
     */
    public static Analytics getInstance(){
        if(haAnalytics == null){
            haAnalytics = new Analytics();
        }
        return haAnalytics;
    }

    /**
     * Decides per platform whether data is really reported. Facebook and GA report on release
     * builds only. Kochava reports on release builds or when BuildConfig.ENABLE_TRACKING is set.
     * Firebase always reports, and any other value returns false.
     */
    public static boolean trackingEnabled(AnalyticsPlatform platform){
        switch (platform){
            case FB_ANALYTICS:
            case GOOGLE_ANALYTICS:
                return SystemUtil.isReleaseBuild();
            case KOCHAVA_ANALYTICS:
                return SystemUtil.isReleaseBuild() || BuildConfig.ENABLE_TRACKING;
            case FIREBASE_ANALYTICS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Sets up GA, Facebook, Kochava and Firebase in that order. It must run before any track
     * method, because the GA app tracker, the Facebook event logger and the Kochava tracker used
     * later are created here.
     */
    public void initialize(Context context){
        initializeGAAnalytics(context);
        initializeFBAnalytics(context);
        initializeKochava(context);
        initializeFirebase(context);
    }

    private void initializeGAAnalytics(Context context){
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // In dry-run mode GA builds hits but does not dispatch them, so debug builds still run the
        // hit-building code without reporting data.
        analytics.setDryRun(!trackingEnabled(AnalyticsPlatform.GOOGLE_ANALYTICS));
        Tracker appTracker = getTracker(context, TrackerName.APP_TRACKER);
        // Calling getTracker here puts the app tracker into the cache. Advertising-id collection
        // is enabled on that tracker only, not on the ecommerce tracker.
        if(appTracker != null) appTracker.enableAdvertisingIdCollection(true);
    }

    /**
     * Returns the cached tracker for trackerId and creates it on the first request. Each
     * TrackerName gets its own Tracker object, but all of them use the same property id, so
     * APP_TRACKER and ECOMMERCE_TRACKER carry the same "&tid" value.
     */
    public synchronized Tracker getTracker(Context context, TrackerName trackerId){
        if(!gaTrackers.containsKey(trackerId)){
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            Tracker tracker = analytics.newTracker(GOOGLE_ANALYTICS_PROPERTY_ID);
            gaTrackers.put(trackerId, tracker);
        }
        return gaTrackers.get(trackerId);
    }

    /**
     * Sends one screen-view hit on the app tracker with the user id and the given custom
     * dimensions and metrics. Both lists are iterated without a null check, so callers must pass
     * empty lists rather than null; trackScreenWithGA does this.
     */
    public void trackScreenWithGoogleAnalytics(String name, ArrayList<GACustomDimension> dimensions, ArrayList<GACustomMetric> metrics){
        MainApplication main = MainApplication.getInstance();
        // Returns only when tracking is off and dry-run is off too. initializeGAAnalytics sets
        // dry-run to the opposite of trackingEnabled, so once it has run the hit is built, and in
        // dry-run GA keeps it back.
        if(!trackingEnabled(AnalyticsPlatform.GOOGLE_ANALYTICS) && !GoogleAnalytics.getInstance(main).isDryRunEnabled()) return;

        Tracker tracker = getTracker(main, TrackerName.APP_TRACKER);
        // A screen name set on a Tracker stays on later hits. It is reset to null after the send
        // so that event hits sent afterwards are not tagged with this screen.
        tracker.setScreenName(name);

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        String userId = UserCredentials.getInstance().getUserId(main);
        if(userId != null){
            // "&uid" is the GA user-id field. It is set only when UserCredentials knows a user, so
            // hits from anonymous users carry no user id.
            builder.set("&uid", userId);
        }
        for(GACustomDimension dimension : dimensions){
            // index.valueOf() gives the GA slot number from GAIndex. For example, LISTING_ID
            // becomes custom dimension 4.
            builder.setCustomDimension(dimension.index.valueOf(), dimension.value);
        }
        for(GACustomMetric metric : metrics){
            builder.setCustomMetric(metric.index.valueOf(), metric.value);
        }
        tracker.send(builder.build());
        tracker.setScreenName(null);
    }

    /**
     * Form for events without custom dimensions. It passes null, which the full form treats as no
     * dimensions.
     */
    private void trackEventWithGoogleAnalytics(String category, String action, String label){
        trackEventWithGoogleAnalytics(category, action, label, null);
    }

    /**
     * Sends one GA event hit with category, action and label on the app tracker. It uses the
     * application from MainApplication rather than a caller's context and returns quietly when
     * that is null. Dimensions may be null, and the user id is added when one is known.
     */
    private void trackEventWithGoogleAnalytics(String category, String action, String label, ArrayList<GACustomDimension> dimensions){
        MainApplication context = MainApplication.getInstance();
        if(context == null) return;
        // Same gate as in trackScreenWithGoogleAnalytics: it returns only when tracking and
        // dry-run are both off.
        if(!trackingEnabled(AnalyticsPlatform.GOOGLE_ANALYTICS) && !GoogleAnalytics.getInstance(context).isDryRunEnabled()) return;

        Tracker tracker = getTracker(context, TrackerName.APP_TRACKER);
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label);
        if(dimensions != null){
            for(GACustomDimension dimension : dimensions){
                eventBuilder.setCustomDimension(dimension.index.valueOf(), dimension.value);
            }
        }
        String userId = UserCredentials.getInstance().getUserId(context);
        if(userId != null){
            eventBuilder.set("&uid", userId);
        }
        tracker.send(eventBuilder.build());
    }

    /**
     * Sends a built transaction map to the app tracker, and to the ecommerce tracker only when the
     * two report different tracking ids. getTracker gives both the same property id, so the "&tid"
     * values match and the second send is skipped, and the revenue is counted once on that
     * property.
     */
    private void registerTransactionWithGoogleAnalytcs(Map<String, String> transaction){
        MainApplication context = MainApplication.getInstance();
        if(context == null) return;
        if(!trackingEnabled(AnalyticsPlatform.GOOGLE_ANALYTICS) && !GoogleAnalytics.getInstance(context).isDryRunEnabled()) return;

        Tracker tracker = getTracker(context, TrackerName.APP_TRACKER);
        Tracker ecommerceTracker = getTracker(context, TrackerName.ECOMMERCE_TRACKER);

        tracker.send(transaction);
        if(!TextUtils.equals(tracker.get("&tid"), ecommerceTracker.get("&tid"))){
            ecommerceTracker.send(transaction);
        }
    }

    /**
     * Starts the Facebook SDK and keeps a single event logger. When Facebook tracking is off, SDK
     * debug output and app-event logging are switched on, yet fbLogEvent still returns early in
     * that case, so nothing is logged through it.
     */
    private void initializeFBAnalytics(Context context){
        FacebookSdk.sdkInitialize(context);
        fbEventlogger = AppEventsLogger.newLogger(context);
        if(!trackingEnabled(AnalyticsPlatform.FB_ANALYTICS)){
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
    }

    /**
     * Maps an EventType to a Facebook event name: standard "fb_mobile_" names for search,
     * wishlist, content view, checkout and registration, and string resources for booking success,
     * sign-in and inquiry. It returns null for unmapped types and for a null context, and
     * fbLogEvent treats null as do not log.
     */
    private String getFBEventName(Context context, EventType type){
        if(context != null){
            switch (type){
                case BOOKING_SUCCESS:
                    return context.getString(R.string.custom_fb_appeventname_booking_success);
                case SEARCH:
                    return "fb_mobile_search";
                case ADD_TO_FAV:
                    return "fb_mobile_add_to_wishlist";
                case VIEWED_ILP:
                    return "fb_mobile_content_view";
                case SIGN_IN:
                    return context.getString(R.string.custom_fb_appeventname_login);
                case INITIATED_PAYMENT:
                    return "fb_mobile_initiated_checkout";
                case SIGN_UP:
                    return "fb_mobile_complete_registration";
                case SEND_INQUIRY:
                    return context.getString(R.string.custom_fb_appeventname_lead);
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Builds the Facebook parameter bundle from whichever inputs are non-null and then logs it.
     * The id goes under a key chosen by event type: the registration method for SIGN_UP, the
     * login-method resource key for SIGN_IN, and "fb_content_id" for every other type.
     */
    @SuppressWarnings("ResourceType")
    private void fbLogEvent(Context context, Analytics.EventType event, String id, String query, String origin, String destination, Date checkIn, Date checkOut, String currency, Float value, String itemId){
        if(!trackingEnabled(AnalyticsPlatform.FB_ANALYTICS)) return;

        String eventName = getFBEventName(context, event);
        // Stops for types with no Facebook name, such as SIGN_OUT or REMOVE_FROM_FAV, and when
        // initialize has not yet created the logger.
        if(eventName == null || fbEventlogger == null){
            Log.d(ANALYTICS_TAG, "error resolving fb event name");
            return;
        }

        Bundle valueToSet = new Bundle();
        if(id != null){
            switch (event) {
                case SIGN_UP:
                    valueToSet.putString("fb_registration_method", id);
                    break;
                case SIGN_IN:
                    valueToSet.putString(context.getString(R.string.custom_fb_appeventparam_login_method), id);
                    break;
                default:
                    valueToSet.putString("fb_content_id", id);
                    break;
            }
        }

        if(query != null){
            valueToSet.putString("fb_search_string", query);
        }
        if(origin != null){
            valueToSet.putString(context.getString(R.string.custom_fb_appeventparam_origin_location), origin);
        }
        if(destination != null){
            valueToSet.putString(context.getString(R.string.custom_fb_appeventparam_destination_location), destination);
        }
        if(checkIn != null){
            // Facebook dates use the month/day/year format resource, while Kochava and Firebase
            // use the year-month-day one.
            String checkInValue = Utility.convertDateToString(checkIn, context.getString(R.string.date_format_month_day_year_with_slash));
            valueToSet.putString(context.getString(R.string.custom_fb_appeventparam_check_in), checkInValue);
            // The advance booking window is the Utility.daysBetween count from now to check-in.
            // Unlike Kochava and Firebase, Facebook adds it whenever a check-in is given, with no
            // flag to turn it off.
            int advanceBookingWindow = Utility.daysBetween(new Date(), checkIn);
            valueToSet.putInt(context.getString(R.string.custom_fb_appeventparam_advance_booking_window), advanceBookingWindow);
        }
        if(checkOut != null){
            String checkOutValue = Utility.convertDateToString(checkOut, context.getString(R.string.date_format_month_day_year_with_slash));
            valueToSet.putString(context.getString(R.string.custom_fb_appeventparam_check_out), checkOutValue);
            if(checkIn != null){
                // The number of nights is added only when both dates are present, again with no
                // caller flag.
                int noOfNights = Utility.daysBetween(checkIn, checkOut);
                valueToSet.putInt(context.getString(R.string.custom_fb_appeventparam_no_of_nights), noOfNights);
            }
        }
        if(currency != null){
            valueToSet.putString("fb_currency", currency);
        }
        // For inquiries the price is sent as a nightly-price parameter, and the final call below
        // passes a null value so the price is not reported a second time as the summed value.
        if(event == EventType.SEND_INQUIRY && value != null){
            valueToSet.putFloat(context.getString(R.string.custom_fb_appeventparam_nightly_price), value);
        }
        if(itemId != null){
            valueToSet.putString(context.getString(R.string.custom_fb_appeventparam_order_id), itemId);
        }

        //fb purchase of item
        if(event == EventType.BOOKING_SUCCESS) {
            // A booking success is logged as two events that share one bundle: the standard
            // purchase carrying the price, then the custom booking event below.
            fbLogEvent("fb_mobile_purchase", value, valueToSet);
        }
        // For SEND_INQUIRY the value is replaced by null because it has already gone into the
        // bundle as the nightly price.
        fbLogEvent(eventName, event == EventType.SEND_INQUIRY ? null : value, valueToSet);
    }

    /**
     * Picks a logger overload from what is present: value with a non-empty bundle, value alone,
     * non-empty bundle alone, or only the name. For example, a value of 80.0 with an empty bundle
     * calls logEvent(name, 80.0).
     */
    private void fbLogEvent(String eventName, Float valueToSum, Bundle parameters){
        if(valueToSum != null && parameters != null && parameters.size() > 0){
            fbEventlogger.logEvent(eventName, valueToSum, parameters);
        }else if(valueToSum != null){
            fbEventlogger.logEvent(eventName, valueToSum);
        }else if(parameters != null && parameters.size() > 0) {
            fbEventlogger.logEvent(eventName, parameters);
        }else{
            fbEventlogger.logEvent(eventName);
        }
    }

    /**
     * Hands the push token to the Facebook logger, but only on builds where Facebook tracking is
     * on.
     */
    public void fbRegisterDeviceToken(String deviceToken){
        if(!trackingEnabled(AnalyticsPlatform.FB_ANALYTICS)) return;

        AppEventsLogger.setPushNotificationsRegistrationId(deviceToken);
    }

    /**
     * Reports a push-notification open to Facebook. It uses the logger created by initialize, so
     * initialize must have run first.
     */
    public void fbLogEventPushNotificationOpened(Bundle bundle){
        if(!trackingEnabled(AnalyticsPlatform.FB_ANALYTICS)) return;

        fbEventlogger.logPushNotificationOpen(bundle);
    }

    /**
     * Reads the deep-link target from an inbound App Links intent. On builds without Facebook
     * tracking it returns null without looking at the intent, so callers must handle null.
     */
    public Uri fbParseAppLink(Context context, Intent appLinkIntent){
        if(trackingEnabled(AnalyticsPlatform.FB_ANALYTICS)) {
            return AppLinks.getTargetUrlFromInboundIntent(context, appLinkIntent);
        }
        return null;
    }
    
    /* Lifecycle triggers */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        
    }

    @Override
    public void onActivityStarted(Activity activity) {
        
    }

    /**
     * These callbacks fire only once this object is registered with the Application. On release
     * builds Facebook is told the app is active. If the UI had been hidden, the launch event is
     * sent again and the flag is cleared, so only the first resume after going to the background
     * counts.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if(SystemUtil.isReleaseBuild()){
            AppEventsLogger.activateApp(activity);
        }
        if(isInBackground){
            Log.d(ANALYTICS_TAG, "Application resumed");
            trackApplicationLaunchEvent(activity);
            isInBackground = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pairs with activateApp in onActivityResumed and, like it, runs only on release builds.
        if(SystemUtil.isReleaseBuild()){
            AppEventsLogger.deactivateApp(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        
    }

    /**
     * TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI has left the screen. Setting the flag
     * here makes the next resume count as a relaunch; other trim levels are ignored.
     */
    @Override
    public void onTrimMemory(int level) {
        if(level == TRIM_MEMORY_UI_HIDDEN) {
            Log.d(ANALYTICS_TAG, "Application went to background");
            isInBackground = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        
    }

    @Override
    public void onLowMemory() {
        
    }

    /**
     * Maps an EventType to a Firebase event name: recommended names for the mapped types and the
     * display name for the rest. The result is lowercased with spaces turned into underscores, so
     * APP_LAUNCHED gives "App Launched" and then "app_launched". It returns null when context is
     * null.
     */
    private String getFIREventName(Context context, EventType type){
        String firEventName = null;
        if(context != null){
            switch (type){
                case BOOKING_SUCCESS:
                    firEventName = "ecommerce_purchase";
                    break;
                case SEARCH:
                    firEventName = "search";
                    break;
                case ADD_TO_FAV:
                    firEventName = "add_to_wishlist";
                    break;
                case VIEWED_ILP:
                    firEventName = "view_item";
                    break;
                case SIGN_IN:
                    firEventName = "login";
                    break;
                case INITIATED_PAYMENT:
                    firEventName = "begin_checkout";
                    break;
                case SIGN_UP:
                    firEventName = "sign_up";
                    break;
                case SEND_INQUIRY:
                    firEventName = "generate_lead";
                    break;
                default:
                    firEventName = type.eventName();
                    break;
            }
        }
        // The null check keeps the string calls off a null name when the context is null.
        return firEventName != null ? firEventName.toLowerCase().replaceAll(" ", "_") : firEventName;
    }

    private void initializeFirebase(Context context){
        // All Firebase setup is left to HAFirebaseAnalytics.
        HAFirebaseAnalytics.initialize(context);
    }

    /**
     * Builds and logs one Firebase event. When called from logEvent, id carries the listing or
     * method value, query carries logEvent's language argument, and origin carries the user's ISO
     * code.
     */
    private void firebaseLogEvent(Context context, EventType type, String id, String query, String origin, String destination, String language,
                                  String instantBookable, Date checkIn, Date checkOut, boolean trackAdvanceBookingWindow, boolean trackNoOfNights,
                                  String currency, Float value, String itemId){
        if(!trackingEnabled(AnalyticsPlatform.FIREBASE_ANALYTICS)) return;

        HAFirebaseAnalytics firAnalytics = new HAFirebaseAnalytics();
        // Default params
        firAnalytics.addParams("item_id", id);
        firAnalytics.addParams("search_term", query);
        firAnalytics.addParams("origin", origin);
        firAnalytics.addParams("destination", destination);
        firAnalytics.addParams("currency", currency);
        firAnalytics.addParams(EventParam.INSTANT_BOOKABLE.eventParamName(), instantBookable);
        firAnalytics.addParams("transaction_id", itemId);
        // "value" and "price" are both set from the same argument, so one number appears under two
        // keys.
        firAnalytics.addParams("value", value);
        firAnalytics.addParams("price", value);

        // Check-in/Check-out dates
        if(checkIn != null){
            firAnalytics.addParams("start_date", Utility.convertDateToString(checkIn, context.getString(R.string.date_format_year_month_day_with_dash)));
            // The advance window and number of nights are added only when the caller's flags ask
            // for them. The payment, booking and inquiry trackers set both flags; the other
            // trackers leave them off.
            if(trackAdvanceBookingWindow) {
                int advancedBookingWindow = Utility.daysBetween(new Date(), checkIn);
                firAnalytics.addParams(EventParam.ADVANCED_BOOKING_WINDOW.eventParamName(), Integer.valueOf(advancedBookingWindow));
            }
        }
        if(checkOut != null){
            firAnalytics.addParams("end_date", Utility.convertDateToString(checkOut, context.getString(R.string.date_format_year_month_day_with_dash)));
            if(checkIn != null && trackNoOfNights){
                int noOfNights = Utility.daysBetween(checkIn, checkOut);
                firAnalytics.addParams(EventParam.NUMBER_OF_NIGHTS.eventParamName(), Integer.valueOf(noOfNights));
            }
        }

        // Name the event
        String firEventName = getFIREventName(context, type);
        // getFIREventName has already lowercased the name and turned spaces into underscores.
        firAnalytics.setEventName(firEventName.replaceAll(" ", "_"));
        firAnalytics.logEvent(context);
    }

    private void initializeKochava(Context context){
        // Runs on every build, so the tracker exists even in debug. kochavaLogEvent still checks
        // trackingEnabled before sending anything.
        KOCHAVA_APP_ID = SystemUtil.isReleaseBuild() ? KOCHAVA_ID_PRODUCTION : KOCHAVA_ID_TEST;
        Log.d(ANALYTICS_TAG, "Using Kochava ID " + KOCHAVA_APP_ID);
        kochavaTracker = new Feature(context, KOCHAVA_APP_ID);
    }

    /**
     * Builds the Kochava JSON body, adding only non-null inputs under EventParam keys. eventValue
     * goes under the registration method for SIGN_UP, the login method for SIGN_IN, and the
     * listing id for every other type.
     */
    private JSONObject createKochavaPayload(Context context, EventType type, String eventValue, String query, String origin, String destination,
                                            String language, String instantBookable, Date checkIn, Date checkOut, boolean showAdvanceBookingWindow,
                                            boolean showNumberOfNights, String currency, Float value, String itemId){

        JSONObject payload = new JSONObject();
        try{
            if(eventValue != null) {
                switch (type){
                    case SIGN_UP:
                        payload.put(EventParam.REGISTRATION_METHOD.eventParamName(), eventValue);
                        break;
                    case SIGN_IN:
                        payload.put(EventParam.LOGIN_METHOD.eventParamName(), eventValue);
                        break;
                    default:
                        payload.put(EventParam.LISTING_ID.eventParamName(), eventValue);
                        break;
                }
            }
            if(query != null) payload.put(EventParam.SEARCH_TEXT.eventParamName(), query);
            if(origin != null) payload.put(EventParam.ORIGIN.eventParamName(), origin);
            if(destination != null) payload.put(EventParam.DESTINATION.eventParamName(), destination);
            if(language != null) payload.put(EventParam.LANGUAGE.eventParamName(), language);
            if(instantBookable != null) payload.put(EventParam.INSTANT_BOOKABLE.eventParamName(), instantBookable);

            if(checkIn != null){
                // Kochava dates use the year-month-day format resource, the same as Firebase.
                String checkInValue = Utility.convertDateToString(checkIn, context.getString(R.string.date_format_year_month_day_with_dash));
                payload.put(EventParam.CHECK_IN.eventParamName(), checkInValue);
                if(showAdvanceBookingWindow){
                    int advanceBookingWindow = Utility.daysBetween(new Date(), checkIn);
                    payload.put(EventParam.ADVANCED_BOOKING_WINDOW.eventParamName(), advanceBookingWindow);
                }
            }
            if(checkOut != null) {
                String checkOutValue = Utility.convertDateToString(checkOut, context.getString(R.string.date_format_year_month_day_with_dash));
                payload.put(EventParam.CHECK_OUT.eventParamName(), checkOutValue);

                if(checkIn != null && showNumberOfNights){
                    int noOfNights = Utility.daysBetween(checkIn, checkOut);
                    payload.put(EventParam.NUMBER_OF_NIGHTS.eventParamName(), noOfNights);
                }
            }
            if(currency != null) payload.put(EventParam.CURRENCY.eventParamName(), currency);
            if(value != null) {
                // A booking success puts the price under "sum" and every other event puts it under
                // "value_to_sum". For example, a price of 120.0 on INITIATED_PAYMENT becomes
                // "value_to_sum": 120.0.
                String sumKey = type == EventType.BOOKING_SUCCESS ? EventParam.SUM.eventParamName() : EventParam.VALUE_TO_SUM.eventParamName();
                payload.put(sumKey, value);
            }
            if(itemId != null) payload.put(EventParam.ORDER_ID.eventParamName(), itemId);
        } catch (JSONException e) {
            // On a JSON error, the keys added before the failure stay in place, and the partly
            // filled payload is still returned and sent.
            Log.d(ANALYTICS_TAG, "Kochava JsonError " + e.getMessage());
        }

        return payload;
    }

    /**
     * Sends one Kochava event named by the EventType display name, such as "Initiated Checkout",
     * with the payload as a JSON string. It skips when the tracker has not been built or Kochava
     * tracking is off.
     */
    private void kochavaLogEvent(Context context, EventType type, String eventValue, String query, String origin, String destination,
                                 String language, String instantBookable, Date checkIn, Date checkOut, boolean showAdvanceBookingWindow,
                                 boolean showNumberOfNights, String currency, Float value, String itemId){
        if(kochavaTracker == null || !trackingEnabled(AnalyticsPlatform.KOCHAVA_ANALYTICS)) return;

        // Name the event
        String kochavaEventName = type.eventName();

        // Create payload
        JSONObject payload = createKochavaPayload(context, type, eventValue, query, origin, destination, language, instantBookable, checkIn,
                checkOut, showAdvanceBookingWindow, showNumberOfNights, currency, value, itemId);

        kochavaTracker.event(kochavaEventName, payload.toString());
    }
    /* Public methods */

    public void linkIdentity(Context context){
        // Links the logged-in user to Kochava, Firebase and Crashlytics, and does nothing for a
        // logged-out user. The email is added to the Kochava map only when it is non-null.
        UserCredentials user = UserCredentials.getInstance();
        if(!user.isLoggedIn(context)) return;
        String userId = user.getUserId(context);
        String email = user.getUserEmail(context);

        if(kochavaTracker != null){
            Map<String, String> identifier = new HashMap<String, String>();
            identifier.put("userid", userId);
            if(email != null) identifier.put("email", email);
            kochavaTracker.linkIdentity(identifier);
        }
        // Firebase also gets the device id along with the user id and email.
        HAFirebaseAnalytics.setUser(context, userId, email, DeviceManager.getDeviceId(context));
        Crashlytics.setUserEmail(email);
        Crashlytics.setUserIdentifier(userId);
    }

    /**
     * Undoes linkIdentity on Kochava, Firebase and Crashlytics. It runs whatever the login state
     * is.
     */
    public void clearIdentity(Context context){
        if(kochavaTracker != null){
            kochavaTracker.linkIdentity(null);
        }
        HAFirebaseAnalytics.clearUser(context);
        Crashlytics.setUserEmail(null);
        Crashlytics.setUserIdentifier(null);
    }

    /**
     * Sends a GA launch event, then an APP_LAUNCHED event to Kochava and Firebase. The mask is 8 |
     * 16 = 24. onActivityResumed calls this on return from the background.
     */
    public void trackApplicationLaunchEvent(Context context){
        // GA
        String appLaunchValue = context.getString(R.string.label_init);
        trackEventWithGoogleAnalytics(context.getString(R.string.category_main), context.getString(R.string.action_main_activity), appLaunchValue);

        // Kochava, Firebase
        byte platformMask = (byte) ((AnalyticsPlatform.KOCHAVA_ANALYTICS.value) |
                (AnalyticsPlatform.FIREBASE_ANALYTICS.value));
        logEvent(platformMask, context, EventType.APP_LAUNCHED,
                null, null, null, null, null, null, false, false, null, null, null);
    }

    /**
     * mode 0 gives the sign-in label, and any other value gives the sign-up label.
     */
    public void trackLoginModeEvent(Context context, int mode){
        String screenMode = mode == 0 ? context.getString(R.string.action_signin) : context.getString(R.string.action_signup);
        trackEventWithGoogleAnalytics(context.getString(R.string.screen_login), context.getString(R.string.action_change_mode), screenMode);
    }

    /**
     * mode 0 means sign-in, and any other value means sign-up. method 0 is Facebook, 1 is Google
     * Plus, and any other value is email. The label goes to Kochava and Facebook as the method, to
     * Firebase as item_id, and to GA as the event label.
     */
    public void trackLoginSuccessEvent(Context context, int mode, int method){
        EventType eventType = mode == 0 ? EventType.SIGN_IN : EventType.SIGN_UP;
        String screen = mode == 0 ? context.getString(R.string.screen_login) : context.getString(R.string.screen_signup);
        String action = mode == 0 ? context.getString(R.string.action_signin) : context.getString(R.string.action_signup);

        String label = null;
        switch (method){
            case 0:
                label = context.getString(R.string.label_facebook);
                break;
            case 1:
                label = context.getString(R.string.label_google_plus);
                break;
            default:
                label = context.getString(R.string.label_email);
                break;
        }

        // 8 | 16 | 4 = 28, so Kochava, Firebase and Facebook get this event through logEvent, and
        // GA gets its own call below.
        byte platformMask = (byte) ((AnalyticsPlatform.KOCHAVA_ANALYTICS.value) |
                                    (AnalyticsPlatform.FIREBASE_ANALYTICS.value | AnalyticsPlatform.FB_ANALYTICS.value));

        logEvent(platformMask, context, eventType,
                label, null, null, null, null, null, false, false, null, null, null);

        trackEventWithGoogleAnalytics(screen, action, label);
    }

    public void trackLogoutSuccessEvent(Context context){
        // Logout goes to Kochava and Firebase only, since Facebook has no event name for SIGN_OUT.
        byte platformMask = (byte) ((AnalyticsPlatform.KOCHAVA_ANALYTICS.value) |
                (AnalyticsPlatform.FIREBASE_ANALYTICS.value));
        logEvent(platformMask, context, EventType.SIGN_OUT,
                null, null, null, null, null, null, false, false, null, null, null);
    }

    public void trackFeaturedEvent(Context context, int type){
        // The listing label is chosen only when type equals
        // FeaturedFragment.FEATURED_LISTING_POSITION; every other value counts as the destinations
        // tab.
        trackEventWithGoogleAnalytics(context.getString(R.string.screen_featured), context.getString(R.string.action_change_tab),
                context.getString(type == FeaturedFragment.FEATURED_LISTING_POSITION ? R.string.label_featured_list : R.string.label_featured_dest));
    }

    /**
     * location travels in logEvent's language slot, so it becomes the search text for Kochava,
     * Facebook and Firebase and the search-query Crashlytics line. listingPopulation fills the
     * destination slot.
     */
    public void trackSearchEvent(Context context, String location, String listingPopulation, Date checkIn, Date checkOut){
        logEvent((byte) (AnalyticsPlatform.KOCHAVA_ANALYTICS.value |
                        AnalyticsPlatform.FIREBASE_ANALYTICS.value |
                        AnalyticsPlatform.FB_ANALYTICS.value),
                context, EventType.SEARCH, null, location, listingPopulation, null, checkIn, checkOut, false, false, null, null, null);
    }

    /**
     * The language argument fills the search-text slot downstream. Both date-metric flags are
     * false, so only Facebook, which ignores those flags, adds the booking window and nights when
     * dates are given.
     */
    public void trackILPViewedEvent(Context context, String value, String language, String destination, boolean instantBookable, Date checkIn, Date checkOut, String currency, Float price){
        // List item viewed
        logEvent((byte) (AnalyticsPlatform.KOCHAVA_ANALYTICS.value |
                        AnalyticsPlatform.FIREBASE_ANALYTICS.value |
                        AnalyticsPlatform.FB_ANALYTICS.value),
                context, EventType.VIEWED_ILP, value, language, destination, instantBookable ? "true" : "false", checkIn, checkOut, false, false, currency, price, null);
    }

    public void trackILPActionEvent(Context context, ILPSection type){
        // The action starts as "show more", and the booking and contact-host buttons switch it to
        // the button action. The label starts empty for any section no case handles.
        String action = context.getString(R.string.action_show_more);
        String label = "";

        switch (type){
            case REVIEWS:
                label = context.getString(R.string.label_list_reviews);
                break;
            case CANCELLATION_POLICY:
                label = context.getString(R.string.label_cancellation);
                break;
            case HOUSE_RULES:
                label = context.getString(R.string.label_house_rules);
                break;
            case ABOUT_HOST:
                label = context.getString(R.string.label_host_details);
                break;
            case BOOK_LISTING:
                action = context.getString(R.string.action_button);
                label = context.getString(R.string.label_booking_now);
                break;
            case CONTACT_HOST:
                action = context.getString(R.string.action_button);
                label = context.getString(R.string.label_contact_host);
                break;
        }

        trackEventWithGoogleAnalytics(context.getString(R.string.screen_listing_details), action, label);
    }

    /**
     * Sends to three platforms with orderId in the item-id slot: order_id for Kochava,
     * transaction_id for Firebase and the order-id parameter for Facebook. Both date metrics are
     * turned on, and a GA payment-button event follows.
     */
    public void trackInitiatedPaymentEvent(Context context, String orderId, String listingId, String destination, boolean instantBookable,
                                           Date checkIn, Date checkOut, String currency, Float price){
        logEvent((byte) (AnalyticsPlatform.KOCHAVA_ANALYTICS.value |
                        AnalyticsPlatform.FIREBASE_ANALYTICS.value |
                        AnalyticsPlatform.FB_ANALYTICS.value),
                context, EventType.INITIATED_PAYMENT, listingId, null, destination, instantBookable ? "true" : "false",
                checkIn, checkOut, true, true, currency, price, orderId);

        trackEventWithGoogleAnalytics(context.getString(R.string.category_booking), context.getString(R.string.action_button), context.getString(R.string.label_worldpay));
    }

    /**
     * Mask 28 sends the booking to Kochava, Firebase and Facebook, where Facebook logs both a
     * purchase and the custom booking event. A GA payment event follows, and then a GA transaction
     * is built and registered.
     */
    public void trackBookingSuccessEvent(Context context, String orderId, String listingId, String destination,
                                         boolean instantBookable, Date checkIn, Date checkOut, String currency, Float price){
        //New purchase of an item
        logEvent((byte) (AnalyticsPlatform.KOCHAVA_ANALYTICS.value |
                        AnalyticsPlatform.FIREBASE_ANALYTICS.value |
                        AnalyticsPlatform.FB_ANALYTICS.value),
                context, EventType.BOOKING_SUCCESS, listingId, null, destination, instantBookable ? "true" : "false",
                checkIn, checkOut, true, true, currency, price, orderId);

        // GA
        trackEventWithGoogleAnalytics(context.getResources().getString(R.string.category_payment), context.getResources().getString(R.string.action_payment), context.getResources().getString(R.string.label_success));

        // Order complete
        String transactionId = StringUtils.isValid(orderId) ? orderId : DeviceManager.getDeviceId(context);
        // Revenue is taken from price through a primitive double, so price must be non-null on
        // this path. Tax and shipping are always reported as 0. The transaction map goes to the
        // app tracker, and to the ecommerce tracker only when that one reports to another property.
        Map<String, String> transactionParams = new HitBuilders.TransactionBuilder().setTransactionId(transactionId)
                .setAffiliation("obravan_android")
                .setRevenue(price)
                .setTax(0)
                .setShipping(0)
                .setCurrencyCode(currency).build();
        registerTransactionWithGoogleAnalytcs(transactionParams);
    }

    public void trackBookingFailureEvent(Context context){
        // GA
        trackEventWithGoogleAnalytics(context.getString(R.string.category_payment), context.getString(R.string.action_payment), context.getString(R.string.label_failure));
    }

    public void trackBookingCancelEvent(Context context){
        // GA
        trackEventWithGoogleAnalytics(context.getString(R.string.category_payment), context.getString(R.string.action_payment), context.getString(R.string.label_cancel));
    }

    /**
     * Inquiries go to three platforms. The price becomes the nightly price for Facebook,
     * value_to_sum for Kochava, and value and price for Firebase.
     */
    public void trackContactHostEvent(Context context, String value, String destination, boolean instantBookable,
                                      Date checkIn, Date checkOut, String currency, Float price){
        logEvent((byte) (AnalyticsPlatform.KOCHAVA_ANALYTICS.value |
                        AnalyticsPlatform.FIREBASE_ANALYTICS.value |
                        AnalyticsPlatform.FB_ANALYTICS.value),
                context, EventType.SEND_INQUIRY, value, null, destination, instantBookable ? "true" : "false",
                checkIn, checkOut, true, true, currency, price, null);
        trackEventWithGoogleAnalytics(context.getString(R.string.screen_contact_host), context.getString(R.string.action_button), context.getString(R.string.label_contact_host));
    }

    public void trackProfileEdit(Context context){
        trackEventWithGoogleAnalytics(context.getString(R.string.screen_edit_profile), context.getString(R.string.action_submit), context.getString(R.string.screen_profile));
    }

    public void trackProfileEditImage(Context context){
        trackEventWithGoogleAnalytics(context.getString(R.string.screen_profile), context.getString(R.string.action_upload), context.getString(R.string.label_profile_image));
    }

    public void trackReservationAction(Context context, RESERVATION_ACTION type){
        // The label stays empty for any action no case handles.
        String label = "";
        switch (type){
            case ACCEPT:
                label = context.getString(R.string.label_accept_reservation);
                break;
            case REJECT:
                label = context.getString(R.string.label_reject_reservation);
                break;
            case CANCEL:
                label = context.getString(R.string.label_cancel_reservation);
                break;
        }
        trackEventWithGoogleAnalytics(context.getString(R.string.screen_reservation_request), context.getString(R.string.action_button), label);
    }

    public void trackReservationSubmitReview(Context context){
        trackEventWithGoogleAnalytics(context.getString(R.string.screen_review_form), context.getString(R.string.action_submit), context.getString(R.string.label_review));
    }

    public void trackUpdateCurrencyEvent(Context context){
        trackEventWithGoogleAnalytics(context.getString(R.string.screen_currency), context.getString(R.string.action_submit), context.getString(R.string.label_update_currency));
    }

    public void trackFavouritesButtonAction(Context context, String screen, String label){
        // The caller supplies both the screen and the label; only the action is fixed, as the
        // button action.
        trackEventWithGoogleAnalytics(screen, context.getString(R.string.action_button), label);
    }

    public void trackCreateFavourites(Context context, String label){
        trackEventWithGoogleAnalytics(context.getString(R.string.category_favourites), context.getString(R.string.action_favourites_create), label);
    }

    public void trackDeleteFavourites(Context context, String label){
        trackEventWithGoogleAnalytics(context.getString(R.string.category_favourites), context.getString(R.string.action_favourites_delete), label);
    }

    public void trackEditFavourites(Context context, String label){
        trackEventWithGoogleAnalytics(context.getString(R.string.category_favourites), context.getString(R.string.action_favourites_edit), label);
    }

    /**
     * Goes to Kochava, Firebase and Facebook with mask 28 and no dates. GA gets the listing id as
     * custom dimension 4 only when value is non-null; otherwise the dimensions list stays null,
     * which is accepted.
     */
    public void trackAddToFavourites(Context context, String value, String destination, boolean instantBookable, String currency, Float price, String label){
        // Added to wishlist
        logEvent((byte) (AnalyticsPlatform.KOCHAVA_ANALYTICS.value |
                        AnalyticsPlatform.FIREBASE_ANALYTICS.value |
                        AnalyticsPlatform.FB_ANALYTICS.value),
                context, EventType.ADD_TO_FAV, value, null, destination, instantBookable ? "true" : "false",
                null, null, false, false, currency, price,null);
        ArrayList<GACustomDimension> dimensions = null;
        if(value != null){
            dimensions = new ArrayList<GACustomDimension>();
            dimensions.add(new GACustomDimension(GAIndex.LISTING_ID, value));
        }
        trackEventWithGoogleAnalytics(context.getString(R.string.category_favourites), context.getString(R.string.action_favourites_add), label, dimensions);
    }

    /**
     * Removals go to Kochava and Firebase only, because Facebook has no name for REMOVE_FROM_FAV.
     * The GA dimension rule matches trackAddToFavourites.
     */
    public void trackRemoveFromFavourites(Context context, String value, String destination, boolean instantBookable, String currency, Float price, String label){
        //Removed from wishlist
        logEvent((byte) (AnalyticsPlatform.KOCHAVA_ANALYTICS.value |
                        AnalyticsPlatform.FIREBASE_ANALYTICS.value),
                context, EventType.REMOVE_FROM_FAV, value, null, destination, instantBookable ? "true" : "false", null,
                null, false, false, currency, price,null);
        ArrayList<GACustomDimension> dimensions = null;
        if(value != null){
            dimensions = new ArrayList<GACustomDimension>();
            dimensions.add(new GACustomDimension(GAIndex.LISTING_ID, value));
        }
        trackEventWithGoogleAnalytics(context.getString(R.string.category_favourites), context.getString(R.string.action_favourites_remove), label, dimensions);
    }

    /**
     * Sends one event to each platform whose bit is set in the mask, then writes Crashlytics
     * lines. The argument slots shift on the way: this method's value, language, the user's ISO
     * code and the device language become the id, query, origin and language inputs of the
     * senders. There is no GA branch here.
     */
    private void logEvent(byte trackingPlatformsMask, Context context, EventType type, String value, String language, String destination,
                          String instantBookable, Date checkIn, Date checkOut, boolean showAdvanceBookingWindow,
                          boolean showNumberOfNights, String currency, Float price, String itemId){
        UserCredentials user = UserCredentials.getInstance();
        // The ISO code and device language come from UserCredentials and stay null if no instance
        // is returned.
        String isoCode = user != null ? user.getISOCode(context) : null;
        String deviceLang = user != null ? UserCredentials.getInstance().getDeviceLanguage(context) : null;

        // A bit is set when the AND is non-zero. For example, mask 24 & 8 = 8, so Kochava is
        // called, while 24 & 4 = 0, so Facebook is skipped.
        if((AnalyticsPlatform.KOCHAVA_ANALYTICS.value & trackingPlatformsMask) > 0){
            kochavaLogEvent(context, type, value, language, isoCode, destination, deviceLang, instantBookable, checkIn,
                    checkOut, showAdvanceBookingWindow, showNumberOfNights, currency, price, itemId);
        }

        if((AnalyticsPlatform.FIREBASE_ANALYTICS.value & trackingPlatformsMask) > 0){
            firebaseLogEvent(context, type, value, language, isoCode, destination, deviceLang, instantBookable, checkIn,
                    checkOut, showAdvanceBookingWindow, showNumberOfNights, currency, price, itemId);
        }

        if((AnalyticsPlatform.FB_ANALYTICS.value & trackingPlatformsMask) > 0){
            // The Facebook sender has no language input, so deviceLang is not passed to it.
            fbLogEvent(context, type, value, language, isoCode, destination, checkIn, checkOut, currency, price, itemId);
        }

        // Crash messages
        logCrashMessage(trackingPlatformsMask, String.format("%s: %s", CrashInfoLabel.LAST_ACTION.key, type.eventName));
        // The breadcrumb above gives, for example, "last_action: Searched". This one records the
        // search-text slot as "search_query: " followed by the text, and only when that slot is
        // non-null.
        if(language != null) logCrashMessage(trackingPlatformsMask, String.format("%s: %s", CrashInfoLabel.SEARCH_QUERY.key, language));
    }

    /* Screen event utility */
    public void trackScreen(Context context, ScreenType type){
        // Firebase, GA
        byte platformMask = (byte) ((AnalyticsPlatform.FIREBASE_ANALYTICS.value) |
                                    (AnalyticsPlatform.GOOGLE_ANALYTICS.value));
        // Mask 16 | 1 = 17 selects Firebase and GA. A search count of -1 means no count dimension
        // is added.
        trackScreen(platformMask, context, type, null, null, -1);
    }

    public void trackScreen(Context context, ScreenType type, String value){
        // Firebase, GA
        byte platformMask = (byte) ((AnalyticsPlatform.FIREBASE_ANALYTICS.value) |
                (AnalyticsPlatform.GOOGLE_ANALYTICS.value));
        // value is passed as the listing id, and there is no query or count.
        trackScreen(platformMask, context, type, value, null, -1);
    }

    public void trackScreen(Context context, ScreenType type, String query, int searchCount){
        // Firebase, GA
        byte platformMask = (byte) ((AnalyticsPlatform.FIREBASE_ANALYTICS.value) |
                                    (AnalyticsPlatform.GOOGLE_ANALYTICS.value));
        // Used by search screens; it adds the query and the result count as GA dimensions.
        trackScreen(platformMask, context, type, null, query, searchCount);
    }

    /**
     * Sends a screen view to Firebase and GA by mask, then logs the screen display name to
     * Crashlytics, for example "screen_name: Listing Details".
     */
    private void trackScreen(byte trackingPlatformsMask, Context context, ScreenType type, String listingId, String query, int searchCount){
        if((AnalyticsPlatform.FIREBASE_ANALYTICS.value & trackingPlatformsMask) > 0){
            trackScreenWithFirebase(context, type, listingId, query);
        }

        if((AnalyticsPlatform.GOOGLE_ANALYTICS.value & trackingPlatformsMask) > 0){
            trackScreenWithGA(type, listingId, query, searchCount);
        }
        logCrashMessage(trackingPlatformsMask, String.format("%s: %s", CrashInfoLabel.SCREEN_NAME.key, type.valueOf()));
    }

    private void trackScreenWithGA(ScreenType type, String listingId, String query, int searchCount){
        // Dimensions go in slot 4 for the listing id, 2 for the query and 3 for the count when it
        // is 0 or more. For example, query "beach" with count 12 gives dimension 2 = "beach" and
        // dimension 3 = "12". The metrics list stays empty.
        ArrayList<GACustomDimension> dimensions = new ArrayList<GACustomDimension>();
        ArrayList<GACustomMetric> metrics = new ArrayList<GACustomMetric>();
        if(listingId != null) dimensions.add(new GACustomDimension(GAIndex.LISTING_ID, listingId));
        if(query != null) dimensions.add(new GACustomDimension(GAIndex.SEARCH_QUERY, query));
        if(searchCount >= 0) dimensions.add(new GACustomDimension(GAIndex.SEARCH_COUNT, String.valueOf(searchCount)));

        trackScreenWithGoogleAnalytics(type.valueOf(), dimensions, metrics);
    }

    /**
     * Logs a Firebase event made of "view_screen", an underscore and the screen display name. For
     * example, ILP_MAP gives "view_screen_listing_maps".
     */
    private void trackScreenWithFirebase(Context context, ScreenType type, String listingId, String searchQuery){
        if(!trackingEnabled(AnalyticsPlatform.FIREBASE_ANALYTICS)) return;

        HAFirebaseAnalytics firAnalytics = new HAFirebaseAnalytics();

        // Default params
        firAnalytics.addParams("item_id", listingId);
        firAnalytics.addParams("search_term", searchQuery);

        // Name the event
        String firEventName = getFIREventName(context, EventType.VIEW_SCREEN);
        // type.name is the display string stored in ScreenType, not the enum constant's name.
        firAnalytics.setEventName(firEventName + "_" + type.name.toLowerCase().replaceAll(" ", "_"));
        firAnalytics.logEvent(context);
    }

    /**
     * Adds the message to the Crashlytics log, which goes out with any later crash report. Null
     * messages are dropped.
     */
    private void logCrashMessage(byte trackingPlatformsMask, String message){
        if(message != null){
            Crashlytics.log(message);
        }
    }

    /* Enums and helper classes */

    public enum AnalyticsPlatform{
        /**
         * Each value is a single bit (1, 4, 8, 16), so masks are combined with OR and tested with
         * AND. The largest combination, 29, fits in a byte.
         */
        GOOGLE_ANALYTICS(1), FB_ANALYTICS(4), KOCHAVA_ANALYTICS(8), FIREBASE_ANALYTICS(16);
        private final byte value;
        private AnalyticsPlatform(int value){
            this.value = (byte) value;
        }
    }

    /**
     * Keys that begin breadcrumb lines in the form "key: value".
     */
    public enum CrashInfoLabel{
        SCREEN_NAME("screen_name"),
        LAST_ACTION("last_action"),
        SEARCH_QUERY("search_query");

        String key;
        private CrashInfoLabel(String key){
            this.key = key;
        }
    }

    /**
     * Display names used as GA screen names and in Crashlytics screen lines, and, lowercased with
     * underscores, inside Firebase screen event names.
     */
    public enum ScreenType{
        LOG_IN("Login"),
        SIGN_UP("Sign up"),
        FORGET_PASSWORD("Forgot Password"),
        FEATURED("Featured"),
        ILP("Listing Details"),
        ILP_MAP("Listing Maps"),
        ILP_PHOTO("Listing Photo Slideshow"),
        SEARCH("Search"),
        SEARCH_LISTINGS("Search Photo View"),
        SEARCH_MAP("Search Map View"),
        BOOK_LISTING("Booking Flow"),
        BOOKING_SUCCESS("Booking Success"),
        PAYMENT("Payment Form"),
        CONTACT_HOST("Contact Host"),
        INBOX("Inbox"),
        CONVERSATION_HOST("Host Conversation"),
        CONVERSATION_GUEST("Guest Conversation"),
        SPECIAL_OFFER("Special Offer"),
        SIMILAR_LISTINGS("Similar Listings"),
        USER_PROFILE("Profile"),
        MY_PROFILE("My Profile"),
        MY_PROFILE_EDIT("Edit Profile"),
        MY_LISTINGS("My Listings"),
        RESERVATION_LIST_HOST("Reservation Host"),
        RESERVATION_LIST_GUEST("Reservation Guest"),
        RESERVATION_DETAILS_HOST("Host Booking Details"),
        RESERVATION_DETAILS_GUEST("Guest Booking Details"),
        RESERVATION_ITINERARY_HOST("Host Itinerary"),
        RESERVATION_ITINERARY_GUEST("Guest Itinerary"),
        RESERVATION_SUBMIT_REVIEW("Review Form"),
        RESERVATION_SUBMIT_REFERENCE("Reference Form"),
        RESERVATION_HOST_ACCEPTED("Host Booking Accepted"),
        RESERVATION_HOST_REJECTED("Host Booking Rejected"),
        RESERVATION_GUEST_CANCELLED("Guest Booking Cancelled"),
        REVIEW("Review"),
        REFERENCE("Reference"),
        SETTINGS("Settings"),
        HELP("Help"),
        PRIVACY_POLICY("Privacy Policy"),
        TERMS_OF_SERVICE("Terms"),
        CURRENCY("Currency"),
        FAVOURITES("Favourites"),
        FAVOURITES_LISTINGS("Favourites Photo View"),
        FAVOURITES_MAP("Favourites Map View");

        String name;
        private ScreenType(String value){
            this.name = value;
        }

        /**
         * Returns the display string, for example "Search Map View", not the enum constant's name.
         */
        String valueOf(){
            return name;
        }
    }

    /**
     * Display names used as Kochava event names, in last-action breadcrumbs, and as the fallback
     * Firebase name.
     */
    public enum EventType{
        VIEW_SCREEN("View Screen"),
        APP_LAUNCHED("App Launched"),
        SEARCH("Searched"),
        VIEWED_ILP("Viewed Content"),
        INITIATED_PAYMENT("Initiated Checkout"),
        BOOKING_SUCCESS("Booking Success"),
        ADD_TO_FAV("Added To Wishlist"),
        REMOVE_FROM_FAV("Removed From Wishlist"),
        SIGN_UP("Completed Registration"),
        SIGN_IN("Login"),
        SIGN_OUT("Logout"),
        SEND_INQUIRY("Lead"),
        ANDROID_PAY("Android Pay"),
        SETUP_ANDROID_PAY("Setup Android Pay");

        String eventName;
        private EventType(String name){
            this.eventName = name;
        }
        String eventName(){
            return eventName;
        }
    }

    /**
     * JSON keys for the Kochava payload. INSTANT_BOOKABLE, ADVANCED_BOOKING_WINDOW and
     * NUMBER_OF_NIGHTS also serve as Firebase parameter names.
     */
    public enum EventParam{
        LISTING_ID("listing_id"),
        SEARCH_TEXT("search_string"),
        ORIGIN("origin"),
        DESTINATION("destination"),
        LANGUAGE("language"),
        CURRENCY("currency"),
        SUM("sum"),
        VALUE_TO_SUM("value_to_sum"),
        CHECK_IN("check_in_date"),
        CHECK_OUT("check_out_date"),
        ADVANCED_BOOKING_WINDOW("advanced_booking_window"),
        NUMBER_OF_NIGHTS("number_of_nights"),
        INSTANT_BOOKABLE("instant_booking"),
        ORDER_ID("order_id"),
        REGISTRATION_METHOD("registration_method"),
        LOGIN_METHOD("login_method");

        String eventParamName;
        private EventParam(String eventParamName){
            this.eventParamName = eventParamName;
        }
        String eventParamName(){
            return eventParamName;
        }
    }

    /**
     * GA custom-dimension slot numbers used by GACustomDimension and GACustomMetric; LISTING_ID is
     * dimension 4.
     */
    public enum GAIndex{
        LISTING_ID(4),
        SEARCH_QUERY(2),
        SEARCH_COUNT(3);

        int value;
        private GAIndex(int value){
            this.value = value;
        }
        int valueOf(){
            return value;
        }
    }

    /**
     * An inner non-static class, so instances are created through an Analytics instance, as the
     * track methods do. It pairs a GA slot with a string value.
     */
    public class GACustomDimension{
        GAIndex index;
        String value;
        public GACustomDimension(GAIndex index, String value){
            this.index = index;
            this.value = value;
        }
    }

    /**
     * Pairs a GA slot with an integer metric value for trackScreenWithGoogleAnalytics.
     */
    public class GACustomMetric{
        GAIndex index;
        int value;
        public GACustomMetric(GAIndex index, int value){
            this.index = index;
            this.value = value;
        }
    }

    /**
     * Keys for the getTracker cache. Every key maps to a tracker on the same property id.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    /**
     * Reservation buttons reported by trackReservationAction, each mapped to its own label.
     */
    public enum RESERVATION_ACTION{
        ACCEPT,
        REJECT,
        CANCEL
    }

    /**
     * Listing-detail sections reported by trackILPActionEvent. BOOK_LISTING and CONTACT_HOST are
     * reported with the button action.
     */
    public enum ILPSection{
        REVIEWS,
        CANCELLATION_POLICY,
        HOUSE_RULES,
        ABOUT_HOST,
        BOOK_LISTING,
        CONTACT_HOST
    }

}
