/*
 * Keeps the signed-in user's profile and tokens in one lazily created shared instance, holding
 * each value both in memory and in preferences through Utility. Setters write both copies; getters
 * return the in-memory value and reload it from preferences only while it is null.
 * initFromAuthData fills the fields after login, and logout, stealthLogout and clearData reset
 * them. Some setters also reach other components: the auth token goes to ApiManager's request
 * header, and currency and language changes clear ApiManager's cache.
 */
package com.obravan.models;

import android.app.NotificationManager;
import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.obravan.analytics.Analytics;
import com.obravan.events.HAEventBus;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.AuthData;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class UserCredentials {
    private static UserCredentials tmUser;
    private String _profileImageUrl;
    private String _email;
    private String _userId;
    private String _fbUserId;
    private String _googlePlusUserId;
    private String _deviceToken;
    private String _authenticationToken;
    private String _contactHostMessage;
    private String _currency;
    private String _isoCode = null;
    private String _name;
    private String _userType;
    private String _firebaseToken;
    private String _language;
    /**
     * getFirebaseToken compares ages in seconds with a strict greater-than, so a token exactly
     * 3600 seconds old still counts as valid.
     */
    private static int kFirebaseTokenValidity = 60*60; // validity = 1 hour

    /**
     * Created on the first call and reused afterwards; nothing here resets the reference, so
     * logout clears the fields of this same instance.
     */
    public static UserCredentials getInstance() {
        if (tmUser == null) {
            tmUser = new UserCredentials();
        }
        return tmUser;
    }

    /**
     * Initializer function that populates the UserCredentials class from an AuthData object
     *
     * @param context Current app or activity context
     * @param authData AuthData object (usually generated upon successful login)
     */
    public void initFromAuthData(Context context, AuthData authData) {
        // Only non-null fields of authData overwrite stored values, so a missing email or name
        // leaves the previous one in place.
        if (authData != null) {
            if (authData.email != null) { setUserEmail(context, authData.email); }
            if (authData.firebaseToken != null) { setUserFirebaseToken(context, authData.firebaseToken); }
            if (authData.userId != null) { setUserId(context, authData.userId); }
            if (authData.name != null) { setUserName(context, authData.name); }
            if (authData.profileImageUrl != null) { setProfileImageUrl(context, authData.profileImageUrl, false); }
            if (authData.userType != null) { setUserType(context, authData.userType); }
            // The inbox count is a primitive, so it is always written, and no inbox event is
            // posted.
            setUserInboxCount(context, authData.userNotificationCount, false);

            // Set currency
            String cookieCurrency = (String) ApiManager.getInstance().getCookieJar().get(context.getString(R.string.key_currency));
            // The currency comes from ApiManager's cookie jar, not from authData. setCurrency
            // ignores null, so a missing cookie keeps the stored currency.
            setCurrency(context, cookieCurrency, false);

            // Set authentication token
            setAuthenticationToken(context, authData.getAuthToken());
        }
    }

    /**
     * True only for a non-empty language that differs from the stored one, e.g. stored "en" and
     * device "fr"; an empty string never counts as a change.
     */
    public boolean hasLanguageChanged(Context context, String language) {
        return !language.isEmpty() && !language.equals(getDeviceLanguage(context));
    }

    /**
     * Determine whether language is changed. If needed, set up the language-specific cache
     *
     * @param context Current app or activity context
     * @return String containing user language
     */
    public String changeLanguage(Context context) {

        // Check if language changed
        String language = DeviceManager.getLanguage();
        // Compares the device language from DeviceManager with the last language saved in
        // preferences.
        boolean languageChanged = hasLanguageChanged(context, language);

        if (languageChanged) {
            // Clear cache if language changed, so that we fetch all new properties
            ApiManager apiManager = ApiManager.getInstance();
            // The cache is cleared before the new language is set and saved. Saving it makes the
            // next call with the same language report no change.
            apiManager.clearCache();
            apiManager.setLanguage(language);
            setDeviceLanguage(context, language);
        }
        return language;
    }

    public void setDeviceLanguage(Context context, String language) {
        _language = language;
        Utility.editItemInPrefs(context.getResources().getString(R.string.key_language), language, context);
    }

    public String getDeviceLanguage(Context context) {
        // A null field is filled from preferences, so a value set to null is looked up again on
        // each call; the other getters follow the same pattern.
        if (_language == null) {
            _language = Utility.getStringValue(context, context.getResources().getString(R.string.key_language));
        }
        return _language;
    }

    public void setUserName(Context context, String name) {
        _name = name;
        Utility.editItemInPrefs(context.getResources().getString(R.string.key_user_name), name, context);
    }

    public String getUserName(Context context) {
        if (_name == null) {
            _name = Utility.getStringValue(context, context.getResources().getString(R.string.key_user_name));
        }
        return _name;
    }

    public void setUserType(Context context, String userType) {
        _userType = userType;
        Utility.editItemInPrefs(context.getResources().getString(R.string.key_user_type), userType, context);
    }

    public boolean isUserHost(Context context) {
        if (_userType == null) {
            _userType = Utility.getStringValue(context, context.getResources().getString(R.string.key_user_type));
        }
        // Returns true both when the stored type equals "host" ignoring case and when
        // StringUtils.isValid rejects it, so a type that fails isValid counts as host.
        return (!StringUtils.isValid(_userType) || _userType.compareToIgnoreCase("host") == 0);
    }

    public void setDeviceToken(Context context, String token) {
        _deviceToken = token;
        Utility.editItemInPrefs(context.getResources().getString(R.string.key_device_token), token, context);
    }

    public String getDeviceToken(Context context) {
        if (_deviceToken == null) {
            _deviceToken = Utility.getStringValue(context, context.getResources().getString(R.string.key_device_token));
        }
        return _deviceToken;
    }

    public void setProfileImageUrl(Context context, String url, boolean fireEvent) {
        _profileImageUrl = url;
        Utility.editItemInPrefs(context.getResources().getString(R.string.key_profile_image_url), url, context);
        // The profile-image event is posted only on request; initFromAuthData and clearData pass
        // false.
        if (fireEvent) {
            HAEventBus.getInstance().postUserProfileImageChangedEvent(context);
        }
    }

    public String getProfileImageUrl(Context context) {
        if (_profileImageUrl == null) {
            _profileImageUrl = Utility.getStringValue(context, context.getResources().getString(R.string.key_profile_image_url));
        }
        return _profileImageUrl;
    }

    public String getUserEmail(Context context) {
        if (_email == null) {
            _email = Utility.getStringValue(context, context.getResources().getString(R.string.key_email));
        }
        return _email;
    }

    public void setUserEmail(Context context, String userEmail) {
        _email = userEmail;
        Utility.editItemInPrefs(context.getResources().getString(R.string.key_email), userEmail, context);
    }

    public void setUserFirebaseToken(Context context, String firebaseToken) {
        _firebaseToken = firebaseToken;
        Utility.editItemInPrefs(context.getResources().getString(R.string.key_firebase_token), firebaseToken, context);

        // Save timestamp
        Date date = new Date();
        // Every call, even with a null token, saves the current time, and getFirebaseToken uses
        // that time to decide expiry.
        String timestamp = Utility.convertDateToString(date, "yyyyMMdd_HHmmss");
        Utility.editItemInPrefs(context.getResources().getString(R.string.key_firebase_token_timestamp), timestamp, context);
    }

    public String getUserId(Context context) {
        if (_userId == null) {
            _userId = Utility.getStringValue(context, context.getResources().getString(R.string.key_userid));
        }
        return _userId;
    }

    public void setUserId(Context context, String userId) {
        _userId = userId;
        Utility.editItemInPrefs(context.getResources().getString(R.string.key_userid), userId, context);
    }

    public int getUserInboxCount(Context context) {
        // The count has no in-memory copy; it is read from preferences on every call and defaults
        // to 0.
        return Utility.getIntValue(context, context.getResources().getString(R.string.key_inbox_count), 0);
    }

    public void setUserInboxCount(Context context, int count, boolean fireEvent) {
        Utility.editItemInPrefs(context.getResources().getString(R.string.key_inbox_count), count, context);
        if (fireEvent) {
            HAEventBus.getInstance().postInboxUpdatedEvent(context);
        }
    }

    public String getCurrency(Context context) {
        if (_currency == null) {
            _currency = Utility.getStringValue(context, context.getResources().getString(R.string.key_user_currency));
        }
        return _currency;
    }

    public void setCurrency(Context context, String currency, boolean fireEvent) {
        // Nothing happens for null or for the value already stored, e.g. setting "USD" when "USD"
        // is stored leaves the cache intact. Setting "EUR" instead saves it and clears
        // ApiManager's cache, and posts an event only if fireEvent is true.
        if(currency != null && !currency.equals(getCurrency(context))) {
            _currency = currency;
            Utility.editItemInPrefs(context.getResources().getString(R.string.key_user_currency), currency, context);
            ApiManager.getInstance().clearCache();
            if (fireEvent) {
                HAEventBus.getInstance().postCurrencyUpdatedEvent(context);
            }
        }
    }

    public String getFirebaseToken(Context context) {
        // Check timestamp against kFirebaseTokenValidity
        String timestamp = Utility.getStringValue(context, context.getResources().getString(R.string.key_firebase_token_timestamp));
        // Without a saved timestamp the token counts as absent, and the in-memory copy is dropped.
        if (timestamp == null) {
            _firebaseToken = null;
            return null;
        }

        Date cachedDate = Utility.convertStringToDate(timestamp, "yyyyMMdd_HHmmss");
        Date currentDate = new Date();
        // The token's age in milliseconds, converted to whole seconds. A token saved at 10:00:00
        // and checked at 11:00:01 is 3601 seconds old, which exceeds the validity, so null is
        // returned.
        long diff = currentDate.getTime() - cachedDate.getTime();
        long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        if (diffInSeconds > kFirebaseTokenValidity) {
            _firebaseToken = null;
            return null;
        }

        // A token that is still valid is served from memory and loaded from preferences only when
        // the field is null.
        if (_firebaseToken == null) {
            _firebaseToken = Utility.getStringValue(context, context.getResources().getString(R.string.key_firebase_token));
        }
        return _firebaseToken;
    }

    public String getFbUserId(Context context) {
        if (_fbUserId == null) {
            _fbUserId = Utility.getStringValue(context, context.getResources().getString(R.string.key_fb_userid));
        }
        return _fbUserId;
    }

    public void setFbUserId(Context context, String fbUserId) {
        _fbUserId = fbUserId;
        Utility.editItemInPrefs(context.getResources().getString(R.string.key_fb_userid), fbUserId, context);
    }

    public String getGooglePlusUserId(Context context) {
        if (_googlePlusUserId == null) {
            _googlePlusUserId = Utility.getStringValue(context, context.getResources().getString(R.string.key_google_plus_user_id));
        }
        return _googlePlusUserId;
    }

    public void setGooglePlusUserId(Context context, String googlePlusUserId) {
        _googlePlusUserId = googlePlusUserId;
        Utility.editItemInPrefs(context.getResources().getString(R.string.key_google_plus_user_id), googlePlusUserId, context);
    }

    public String getContactHostMessage(Context context) {
        if (_contactHostMessage == null) {
            _contactHostMessage = Utility.getStringValue(context, context.getResources().getString(R.string.key_contact_host_message));
        }
        return _contactHostMessage;
    }

    public void setContactHostMessage(Context context, String message) {
        // A null message is stored as an empty string, so after clearing, the getter returns ""
        // from memory instead of reading preferences.
        if (message != null) {
            _contactHostMessage = message;
            Utility.editItemInPrefs(context.getResources().getString(R.string.key_contact_host_message), message, context);
        } else {
            _contactHostMessage = "";
            Utility.editItemInPrefs(context.getResources().getString(R.string.key_contact_host_message), "", context);
        }
    }

    public String getAuthenticationToken(Context context) {
        if (_authenticationToken == null) {
            _authenticationToken = Utility.getStringValue(context, context.getResources().getString(R.string.key_access_token));
        }
        return _authenticationToken;
    }

    public void setAuthenticationToken(Context context, String authenticationToken) {
        _authenticationToken = authenticationToken;
        //Set OAuth header to ApiManager from now on
        ApiManager.getInstance().setAuthHeader(_authenticationToken);
        Utility.editItemInPrefs(context.getResources().getString(R.string.key_access_token), _authenticationToken, context);
        // Analytics links the identity only for a non-empty token, so clearing the token does not
        // trigger it.
        if(authenticationToken != null && !authenticationToken.isEmpty()) {
            Analytics analytics = Analytics.getInstance();
            if (analytics != null) {
                analytics.linkIdentity(context);
            }
        }
    }
    /**
     * Synchronously set ISOCode value
     *
     * @param context
     */
    public void setISOCode(Context context, String isoCode) {
        _isoCode = isoCode;

        Utility.editItemInPrefs(context.getResources().getString(R.string.key_user_iso), _isoCode, context);
    }

    /**
     * Synchronously get ISOCode value
     *
     * @param context
     * @return ISOCode value in String format
     */
    public String getISOCode(Context context) {
        if (_isoCode == null ) {
            _isoCode = Utility.getStringValue(context, context.getResources().getString(R.string.key_user_iso));
        }
        return _isoCode;
    }

    /**
     * Check if user is logged in, based on presence of authentication token
     * @param context
     * @return Boolean if user is logged in
     */
    public boolean isLoggedIn(Context context) {
        // Calls the getter first so that a token saved in an earlier session is loaded before the
        // check; only a non-empty token counts as logged in.
        getAuthenticationToken(context);
        return ((_authenticationToken != null) && (_authenticationToken.length() > 0));
    }

    /**
     * Log out user, discard stored user data, notify listeners and cancel notifications
     *
     * @param context
     */
    public void logout(Context context) {
        // A null context falls back to the application instance for clearing data.
        stealthLogout(context == null ? MainApplication.getInstance() : context);
        // Notify listeners of events
        HAEventBus.getInstance().postUserLogoutEvent(context);

        // The notification manager is taken with the same fallback, and cancelAll removes every
        // notification the app has shown.
        NotificationManager manager = null;
        if (context == null) {
            manager = (NotificationManager) MainApplication.getInstance().getSystemService(Context
                    .NOTIFICATION_SERVICE);
        } else {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (manager != null) {
            manager.cancelAll();
        }
        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.clearIdentity(context);
        }
    }

    /**
     * Log out user and discard stored user data without notifying listeners
     *
     * @param context
     */
    public void stealthLogout(Context context) {
        // Clears ApiManager's state first, then the stored user fields, then the Facebook session;
        // no logout event is posted here.
        ApiManager.getInstance().clearAll();
        clearData(context);
        //log out from Facebook if logged in
        clearFacebookSession();
    }

    /**
     * Discard stored user data, including authentication token and email
     *
     * @param context
     */
    public void clearData(Context context) {
        setUserId(context, null);
        setUserEmail(context, null);
        setUserName(context, null);
        setUserType(context, null);
        setProfileImageUrl(context, null, false);
        setUserInboxCount(context, 0, false);
        // An empty string is used because setCurrency ignores null. Unless the stored currency is
        // already "", this saves "" and clears ApiManager's cache.
        setCurrency(context, "", false);
        setISOCode(context, null);
        setContactHostMessage(context, null);
        // Clearing the token still writes a fresh timestamp through setUserFirebaseToken.
        setUserFirebaseToken(context, null);
        setFbUserId(context, null);
        setGooglePlusUserId(context, null);
        // Passing null also sends null to ApiManager.setAuthHeader and skips analytics linking.
        setAuthenticationToken(context, null);
        // These two counts have no field in this class and are written to preferences directly as
        // null.
        Utility.editItemInPrefs(context.getResources().getString(R.string.key_notification_inbox_count), null, context);
        Utility.editItemInPrefs(context.getResources().getString(R.string.key_notification_reservation_count), null, context);
    }

    /**
     * Log out of Facebook if logged in.
     */
    public void clearFacebookSession() {
        // Clears the Facebook SDK's current access token, then logs out through LoginManager.
        AccessToken.setCurrentAccessToken(null);
        LoginManager.getInstance().logOut();
    }
}
