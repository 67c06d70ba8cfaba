/*
 * Holds the startup settings Gson reads from the server and spreads them to local storage when
 * save is called. The currency map goes to a serialized file in the app's private data directory,
 * tip entries go to the Tips singleton, and the email interval and calendar search window go to
 * preferences as strings. The static getters read these stores back later, so they only return
 * saved values after save has run at least once; until then they fall back to null for currencies
 * and 0 for the two numbers.
 */
package com.obravan.models.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.obravan.main.R;
import com.obravan.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class InitData {

    private static final String CURRENCIES_FILE = "tmcurrencies";

    @SerializedName("init_flag")
    private boolean _initFlag;
    @SerializedName("currencies")
    private Map<String, String> _currencies;
    @SerializedName("tip_entries")
    private Map<String, Object> _tipEntries;
    @SerializedName("email_interval")
    private int _emailInterval;
    @SerializedName("months_to_search")
    private int _calendarSearchWindow;

    public boolean isInitialized() {
        return _initFlag;
    }

    /**
     * A missing or empty map is skipped, so an earlier currency file and earlier tips stay as they
     * were. The two numbers are always written, as "0" when the JSON left them out.
     */
    public void save(Context context) {

        // currencies
        if (_currencies != null && !_currencies.isEmpty()) {
            writeCurrenciesToFile(context, _currencies);
        }

        // tip entries
        if (_tipEntries != null && !_tipEntries.isEmpty()) {
            // store in Tips
            Tips.getInstance().setTips(context, _tipEntries);
        }

        Utility.editItemInPrefs(context.getString(R.string.key_email_interval), String.valueOf(_emailInterval), context);
        Utility.editItemInPrefs(context.getString(R.string.key_calendar_search_window), String.valueOf(_calendarSearchWindow), context);
    }

    private void writeCurrenciesToFile(Context context, Map<String, String> currencies) {
        try {
            File root = context.getDir("data", Context.MODE_PRIVATE);
            File file = new File(root, CURRENCIES_FILE);
            // Opening the output stream truncates any earlier file, so each save replaces the
            // whole map.
            FileOutputStream fos = new FileOutputStream(file);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(currencies);
                oos.flush();
                oos.close();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            // A failure is only logged; the caller carries on without knowing the map was not
            // stored.
            Log.v("Currencies", "Unable to serialize to file");
        }
    }

    /**
     * Returns null when the file is absent, unreadable or holds an object that is not a map, since
     * every exception lands in the catch and the initial null is returned.
     */
    private static Map<String, String> readCurrenciesFromFile(Context context) {
        Map<String, String> currencies = null;
        try {
            File root = context.getDir("data", Context.MODE_PRIVATE);
            File file = new File(root, CURRENCIES_FILE);
            FileInputStream fis = new FileInputStream(file);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                currencies = (Map<String, String>) ois.readObject();
                ois.close();
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            Log.v("Currencies", "Unable to de-serialize to file");
        }
        return currencies;
    }

    public static Map<String, String> getCurrencies(Context context) {
        return readCurrenciesFromFile(context);
    }

    private static final String TAG = InitData.class.getSimpleName();

    /**
     * Parses the stored string back to an int, e.g. stored "30" gives 30; a null string or
     * non-numeric text yields 0.
     */
    public static int getEmailInterval(Context context) {
        String interval = Utility.getStringValue(context, context.getString(R.string.key_email_interval));
        int intervalInt = 0;
        if (interval != null) {
            try {
                intervalInt = Integer.parseInt(interval);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Unable to get email interval value");
            }
        }
        return intervalInt;
    }

    /**
     * Same parse as getEmailInterval for the calendar window key, with 0 on null or non-numeric
     * text.
     */
    public static int getCalendarSearchWindow(Context context) {
        String window = Utility.getStringValue(context, context.getString(R.string.key_calendar_search_window));
        int windowInt = 0;
        if (window != null) {
            try {
                windowInt = Integer.parseInt(window);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Unable to get calendar search window value");
            }
        }
        return windowInt;
    }
}
