/*
 * Holds the int codes for where a push notification came from (GCM, FCM, FB) and what it asks the
 * app to open, and turns raw input into those codes. The Bundle-based getSource reads the sender
 * tag from the notification data. The two int-based methods pass known codes through unchanged and
 * map any other value to a fixed fallback. Both lookups in the Bundle method use string resource
 * keys, so a Context is needed for them.
 */
package com.obravan.models.api.gcm;

import android.content.Context;
import android.os.Bundle;

import com.obravan.main.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class HANotification {

    /**
     * Source codes; getSource never returns any value other than these three.
     */
    public static final int GCM = 0;
    public static final int FCM = 1;
    public static final int FB = 2;

    /**
     * Has SOURCE retention, so it is dropped at compile time and does nothing at runtime; it can
     * tag ints that hold a source code.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Source {}

    /**
     * Action codes 0 to 13, which getActionType checks one by one.
     */
    public static final int OPEN_HOME = 0;
    public static final int OPEN_ITINERARY = 1;
    public static final int OPEN_SEARCH = 2;
    public static final int OPEN_CONVERSATION = 3;
    public static final int OPEN_LISTING = 4;
    public static final int OPEN_LOGIN = 5;
    public static final int OPEN_SIGNUP = 6;
    public static final int OPEN_TRIPS = 7;
    public static final int OPEN_RESERVATIONS = 8;
    public static final int OPEN_INBOX = 9;
    public static final int OPEN_SPACES = 10;
    public static final int OPEN_USERS = 11;
    public static final int OPEN_MY_PROFILE = 12;
    public static final int OPEN_BOOKING = 13;

    /**
     * Fallback returned by getActionType for any code it does not pass through.
     */
    public static final int UNKNOWN = -1;

    /**
     * Tags ints that hold an action code; like Source, it exists only in source.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ActionType {}

    /**
     * Reads the source-medium entry of the bundle and compares it exactly and case-sensitively,
     * since compareTo equals 0 only for identical strings. Example: a value equal to the fb
     * resource gives FB (2). A null bundle, a missing entry or any other text gives GCM (0).
     */
    public static int getSource(Context context, Bundle formatData) {
        if (formatData == null) return HANotification.GCM;

        String keySource = formatData.getString(context.getString(R.string.key_notification_source_medium));
        if (keySource != null) {
            if (keySource.compareTo(context.getString(R.string.key_notification_source_fb)) == 0)
                return HANotification.FB;
            else if (keySource.compareTo(context.getString(R.string.key_notification_source_firebase)) == 0)
                return HANotification.FCM;
        }

        return HANotification.GCM;
    }

    // Trips, reservations and spaces are not handled and map to UNKNOWN
    public static int getActionType(int param) {
        // Known codes come back unchanged; anything else, for example 14 or -3, gives UNKNOWN
        // (-1).
        switch (param) {

            case HANotification.OPEN_HOME: return HANotification.OPEN_HOME;
            case HANotification.OPEN_ITINERARY: return HANotification.OPEN_ITINERARY;
            case HANotification.OPEN_SEARCH: return HANotification.OPEN_SEARCH;
            case HANotification.OPEN_CONVERSATION: return HANotification.OPEN_CONVERSATION;
            case HANotification.OPEN_LISTING: return HANotification.OPEN_LISTING;
            case HANotification.OPEN_LOGIN: return HANotification.OPEN_LOGIN;
            case HANotification.OPEN_SIGNUP: return HANotification.OPEN_SIGNUP;
            case HANotification.OPEN_INBOX: return HANotification.OPEN_INBOX;
            case HANotification.OPEN_USERS: return HANotification.OPEN_USERS;
            case HANotification.OPEN_MY_PROFILE: return HANotification.OPEN_MY_PROFILE;
            case HANotification.OPEN_BOOKING: return HANotification.OPEN_BOOKING;
            default: return HANotification.UNKNOWN;

        }
    }

    /**
     * Normalizes a stored int to a valid source code; out-of-range input such as 5 or -1 falls
     * back to GCM instead of failing.
     */
    public static int getSource(int param) {
        switch (param) {

            case HANotification.GCM: return HANotification.GCM;
            case HANotification.FCM: return HANotification.FCM;
            case HANotification.FB: return HANotification.FB;
            default: return HANotification.GCM;

        }
    }
}
