/*
 * Stores and reads a contact-host message draft in the Firebase database, either per listing or in
 * one shared slot under the user's path, and moves a message kept in local user credentials into
 * that shared slot once. save writes content, stay dates, guest count and a timestamp, with dates
 * as whole seconds; getMessage queries the same path and decodeHostMessage converts the seconds
 * back into Date values. migrateToFirebase is guarded by a version code stored in shared
 * preferences.
 */
package com.obravan.firebase.fir_models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.database.DatabaseReference;
import com.obravan.firebase.HAFirebaseManager;
import com.obravan.firebase.HAFirebaseModel;
import com.obravan.firebase.HAFirebaseOpResults;
import com.obravan.firebase.HAFirebaseRunnable;
import com.obravan.firebase.models.HostMessageData;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.models.DeviceManager;
import com.obravan.models.UserCredentials;
import com.obravan.utility.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class HostMessage extends HAFirebaseModel
{
    public HostMessage()
    {
        super();
    }

	@Override
	public String updateBroadcastEventKey()
	{
		return HostMessage.broadcastEventKey();
	}

    public static String broadcastEventKey()
    {
        MainApplication mainApp = MainApplication.getInstance();
        String broadcastKey = mainApp.getString(R.string.broadcast_firebase_host_message_updated);
        return broadcastKey;
    }

    /**
     * Path segments: database root, the user id when known, then the host message path; save and
     * getMessage append a listing id or the shared segment.
     */
    public static ArrayList<String> firebasePaths()
    {
        ArrayList<String> array = new ArrayList<String>();
        MainApplication mainApp = MainApplication.getInstance();
        array.add(mainApp.getString(R.string.firebase_database_path));

        String userId = UserCredentials.getInstance().getUserId(mainApp);
        if (userId != null)
            array.add(userId);

        array.add(mainApp.getString(R.string.firebase_database_host_message_path));

        return array;
    }

	/**
	 * A null listingId writes to the shared all-listings segment instead of a listing node.
	 */
	public static void save(String listingId, String contactHost, Date checkin, Date checkout, int guests)
	{
		MainApplication mainApp = MainApplication.getInstance();
		List<String> firebasePath = HostMessage.firebasePaths();

		if (listingId != null)
            firebasePath.add(listingId);
		else
			firebasePath.add(mainApp.getString(R.string.firebase_database_host_message_all_path));

		HashMap<String, Object> map = new HashMap<String, Object>();

		String paramName = mainApp.getString(R.string.firebase_content_key);
        if (contactHost != null)
            map.put(paramName, contactHost);

		paramName = mainApp.getString(R.string.firebase_checkin_key);
        // Stored as whole seconds, so milliseconds are dropped: 1,700,000,000,123 ms becomes
        // 1,700,000,000.
        if (checkin != null)
            map.put(paramName, checkin.getTime() / 1000);

		paramName = mainApp.getString(R.string.firebase_checkout_key);
		if (checkout != null)
            map.put(paramName, checkout.getTime() / 1000);

		paramName = mainApp.getString(R.string.firebase_guests_key);
        // Guests is written every time, including 0, while null content and dates are omitted.
        map.put(paramName, guests);
        paramName = mainApp.getString(R.string.firebase_timestamp_key);
		
        map.put(paramName, System.currentTimeMillis() / 1000);
		HAFirebaseManager.save(firebasePath, false, map, null);
	}

    /**
     * Passes completion the decoded HostMessageData; with a null completion the query still runs
     * but its result is dropped.
     */
    public static void getMessage(String listingId, final HAFirebaseRunnable completion)
    {
        MainApplication mainApp = MainApplication.getInstance();
        List<String> firebasePath = HostMessage.firebasePaths();

        if (listingId != null)
            firebasePath.add(listingId);
        else
            firebasePath.add(mainApp.getString(R.string.firebase_database_host_message_all_path));

        HAFirebaseManager mgr = HAFirebaseManager.getInstance();
        mgr.query(firebasePath, null, new HAFirebaseRunnable()
        {
            @Override
            public void run(DatabaseReference ref, Object value)
            {
                if (completion != null)
                {
                    completion.data = HostMessage.decodeHostMessage(((HAFirebaseOpResults)value).info);
                    completion.run();
                }
            }
        });
    }

	/**
	 * Only Long values are read for dates and guests and multiplied back to milliseconds; other
	 * number types leave the field unset. A non-map value is returned unchanged.
	 */
	private static Object decodeHostMessage(Object value)
	{
		if (value == null)
			return null;

		if (value instanceof HashMap)
		{
            MainApplication mainApp = MainApplication.getInstance();

			@SuppressWarnings(value = "unchecked")
            HashMap<String, Object> map = (HashMap<String, Object>)value;

            HostMessageData hostMessageData = new HostMessageData();

            String paramName = mainApp.getString(R.string.firebase_checkin_key);
			Object obj = map.get(paramName);
			if (obj instanceof Long)
				hostMessageData.checkin = new Date(((Long)obj).longValue() * 1000);

			paramName = mainApp.getString(R.string.firebase_checkout_key);
			obj = map.get(paramName);
			if (obj instanceof Long)
				hostMessageData.checkout = new Date(((Long)obj).longValue() * 1000);

			paramName = mainApp.getString(R.string.firebase_timestamp_key);
			obj = map.get(paramName);
			if (obj instanceof Long)
				hostMessageData.timestamp = new Date(((Long)obj).longValue() * 1000);

			paramName = mainApp.getString(R.string.firebase_content_key);
			obj = map.get(paramName);
			if (obj instanceof String)
                hostMessageData.content = (String)obj;

			paramName = mainApp.getString(R.string.firebase_guests_key);
			obj = map.get(paramName);
			if (obj instanceof Long)
                hostMessageData.guestCount = ((Long)obj).intValue();

			return hostMessageData;
		}
		else
		{
			return value;
		}
	}

    /**
     * Runs while the stored version is below the build 2.2 code, 0 when never stored, so it runs
     * on the first launch after install or upgrade.
     */
    public void migrateToFirebase()
    {
        MainApplication mainApp = MainApplication.getInstance();
        SharedPreferences sharedPrefs = mainApp.getSharedPreferences(mainApp.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);

        boolean alreadyRan = true;
        int previousVersion = sharedPrefs.getInt(mainApp.getString(R.string.firebase_host_message_migration_key_2_1), 0);
        if (previousVersion < DeviceManager.RELEASE_BUILDS.BUILD_2_2.getVersionCode())
            alreadyRan = false;

        if (!alreadyRan)
        {
            UserCredentials userCreds = UserCredentials.getInstance();
            String hostMessage = userCreds.getContactHostMessage(mainApp);
            if (hostMessage != null)
            {
                // Goes to the shared slot with one guest, and the local copy is cleared so a
                // repeated run cannot save it twice.
                HostMessage.save(null, hostMessage, null, null, 1);
                userCreds.setContactHostMessage(mainApp, null);
            }

            try
            {
                int versionCode = Utility.getAppVersionCode(mainApp);
                // Recording the current version code stops later runs while that code is at least
                // the build 2.2 code; if reading it fails, nothing is recorded and the check
                // repeats next time.
                Utility.editItemInPrefs(mainApp.getString(R.string.firebase_host_message_migration_key_2_1), versionCode, mainApp);
            }
            catch (NumberFormatException e)
            {
            }
        }
    }
}
