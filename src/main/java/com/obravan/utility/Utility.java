/*
 * Static helpers shared across the app's screens. They read and write values in one private
 * SharedPreferences file named after the app_name string, parse and format dates with
 * SimpleDateFormat, and turn stay data (guests, bedrooms, prices, nights, date ranges) into
 * display text. They also resolve picked image URIs to file paths and build small views, dialogs,
 * toasts and cached fonts. Display helpers chain through lower-level ones: getDisplayDateString
 * reformats through changeDateStringFormat and then getFormattedDisplayDate, and getCompositeData
 * falls back to stored price ranges. Dialog helpers check isShowing first, and the only shared
 * mutable state is the synchronized font cache.
 */
package com.obravan.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;

import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Utility {

    /**
     * Shortest length isPhoneNumberValid accepts.
     */
    public static final int MINIMUM_PHONE_NUM_LENGTH = 5;
    public static final String SHARED_PREFERENCES =
            "com.obravan.android.location.SHARED_PREFERENCES";
    public static final String KEY_UPDATES_REQUESTED =
            "com.obravan.android.location.KEY_UPDATES_REQUESTED";
    public static final int MILLISECONDS_PER_SECOND = 1000;
    public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    /**
     * 1000 * 5 = 5000 ms.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    public static final int FAST_CEILING_IN_SECONDS = 1;
    /**
     * 1000 * 1 = 1000 ms.
     */
    public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;

    /**
     * Maps a font file name under the assets "fonts/" folder to its Typeface. Soft references let
     * the garbage collector drop fonts under memory pressure, and getFont then recreates them. All
     * access goes through a synchronized block on this table.
     */
    private static final Hashtable<String, SoftReference<Typeface>> fontCache = new Hashtable<String, SoftReference<Typeface>>();

    /**
     * Returns the coordinates formatted through the latitude_longitude string resource, or an
     * empty string when the location is null.
     */
    public static String getLatLng(Context context, Location currentLocation) {
        // If the location is valid, return its latitude and longitude.
        if (currentLocation != null) {
            return context.getString(R.string.latitude_longitude,
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude());
        }

        // Otherwise, indicate that the location is not known.
        return "";
    }

    /**
     * Stores a string in the app's preferences file. A null or empty value removes the key
     * instead, so a later getStringValue returns null rather than "". apply() updates memory at
     * once and writes to disk in the background.
     */
    public static void editItemInPrefs(final String key, final String value, final Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        if (value == null || value.isEmpty()) {
            sharedPref.edit().remove(key).apply();
        } else {
            sharedPref.edit().putString(key, value).apply();
        }
    }

    /**
     * Returns null when the key is absent, which includes values cleared by passing null or empty
     * to editItemInPrefs.
     */
    public static String getStringValue(final Context context, final String key) {
        final SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        return sharedPref.getString(key, null);
    }

    /**
     * Integer overload; unlike the string version it never removes the key.
     */
    public static void editItemInPrefs(final String key, final int value, final Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        sharedPref.edit().putInt(key, value).apply();
    }

    /**
     * default_val is returned when the key is absent.
     */
    public static int getIntValue(final Context context, final String key, final int default_val) {
        final SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        return sharedPref.getInt(key, default_val);
    }

    /**
     * Empty string when no version has been saved.
     */
    public static String getAppVersion(final Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        return sharedPref.getString(context.getString(R.string.key_app_version), "");
    }

    public static void setAppVersion(String appVersion, final Context context) {
        editItemInPrefs(context.getResources().getString(R.string.key_app_version), appVersion, context);
    }

    /**
     * 0 when no version code has been saved.
     */
    public static int getAppVersionCode(final Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        return sharedPref.getInt(context.getString(R.string.key_app_version_code), 0);
    }

    public static void setAppVersionCode(int versionCode, final Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        sharedPref.edit().putInt(context.getString(R.string.key_app_version_code), versionCode).apply();
    }

    /**
     * Instance method, unlike its neighbours, so a Utility object is needed to call it. Null when
     * no language is stored.
     */
    public String getLanguage(final Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        return sharedPref.getString(context.getString(R.string.key_user_language), null);
    }

    public void setLanguage(String currentLanguage, final Context context) {
        editItemInPrefs(context.getResources().getString(R.string.key_user_language), currentLanguage, context);
    }

    /**
     * Falls back to the key_slider_default_max_price_range string resource when nothing is stored.
     * getCompositeData parses the result with Integer.parseInt, so stored values must be integer
     * text.
     */
    public static String getMax_price_range(final Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        return sharedPref.getString(context.getString(R.string.key_slider_max_price_range), context.getString(R.string.key_slider_default_max_price_range));
    }

    /**
     * Passing null or empty clears the stored value, so the default resource applies again.
     */
    public static void setMax_price_range(String currentMaxPriceRange, final Context context) {
        editItemInPrefs(context.getResources().getString(R.string.key_slider_max_price_range), currentMaxPriceRange, context);
    }

    /**
     * Same fallback as the max range, using the min default resource.
     */
    public static String getMin_price_range(final Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        return sharedPref.getString(context.getString(R.string.key_slider_min_price_range), context.getString(R.string.key_slider_default_min_price_range));
    }

    public static void setMin_price_range(String currentMixPriceRange, final Context context) {
        editItemInPrefs(context.getResources().getString(R.string.key_slider_min_price_range), currentMixPriceRange, context);
    }

    /**
     * Compares against the current instant, time of day included. A date-only value parses to
     * midnight, so it counts as past once that day has begun: with format "yyyy-MM-dd", today's
     * date gives midnight, which is before now, so the result is true. Text that cannot be parsed
     * also returns true.
     */
    public static boolean isPastDate(final String strDate, final String strDateFormat) {
        Date today = Calendar.getInstance().getTime();
        Date currentDate = convertStringToDate(strDate, strDateFormat);
        if (currentDate == null) {
            return true;
        } else {
            if (currentDate.before(today)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Parses in the device's default time zone.
     */
    public static Date convertStringToDate(final String strDate, final String strDateFormat) {
        return convertStringToDate(strDate, strDateFormat, null);
    }

    /**
     * Returns null when StringUtils.isValid rejects either the text or the format, or when parsing
     * fails; the parse error is only printed. SimpleDateFormat uses the default locale, so month
     * and weekday names in the text must match it. strTimeZone is applied through
     * TimeZone.getTimeZone only when valid.
     */
    public static Date convertStringToDate(final String strDate, final String strDateFormat, final String strTimeZone) {
        Date date = null;

        if (StringUtils.isValid(strDate) && StringUtils.isValid(strDateFormat)) {
            SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
            if (StringUtils.isValid(strTimeZone)) {
                sdf.setTimeZone(TimeZone.getTimeZone(strTimeZone));
            }

            try {
                date = sdf.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    public static String convertDateToString(final Date date, final String strDateFormat) {
        return convertDateToString(null, date, strDateFormat);
    }

    /**
     * Returns null for a null date or a format StringUtils.isValid rejects. Formatting uses the
     * default time zone and locale.
     */
    public static String convertDateToString(Context context, final Date date, final String strDateFormat) {
        String result = null;
        if (date != null && StringUtils.isValid(strDateFormat)) {
            SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
            result = sdf.format(date);
        }
        return result;
    }

    /**
     * Normalises both dates to the month/day/year-with-slash format before building the range
     * text, because getFormattedDisplayDate splits on "/" and reads month, day and year by
     * position. No conversion happens when the source format already equals that target. A date
     * that fails to convert becomes null, which makes getFormattedDisplayDate return the
     * not-specified text.
     */
    public static String getDisplayDateString(final String startDate, final String endDate, final String startDateFormat, final Context context) {
        if (startDateFormat == null) {
            return null;
        }
        String modifiedStartDate = startDate;
        String modifiedEndDate = endDate;
        final String targetFormat = context.getString(R.string.date_format_month_day_year_with_slash );
        if (!startDateFormat.equals(targetFormat)) {
            if (modifiedStartDate != null && !modifiedStartDate.isEmpty()) {
                modifiedStartDate = changeDateStringFormat(modifiedStartDate, startDateFormat, targetFormat);
            }
            if (modifiedEndDate != null && !modifiedEndDate.isEmpty()) {
                modifiedEndDate = changeDateStringFormat(modifiedEndDate, startDateFormat, targetFormat);
            }
        }
        return getFormattedDisplayDate(context, modifiedStartDate, modifiedEndDate);
    }

    /**
     * Overwrites, rather than adds to, the time of day: the given calendar is set to date and then
     * to hours:minutes:seconds.000. The passed calendar is mutated and its new time returned, so
     * callers reusing one calendar must read any earlier value before calling.
     */
    private static Date dateByAdding(final Date date, final int hours, final int minutes, final int seconds, final Calendar calendar) {
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Returns a new Calendar at 00:00:00.000 of the same day in the default time zone, or null for
     * a null date.
     */
    public static Calendar getStartDatePart(final Date date) {
        if (date == null) {
            return null;
        }
        Calendar result = Calendar.getInstance();
        result.setTime(date);
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    /**
     * Counts calendar days by stepping dateA's midnight forward one day at a time until it reaches
     * dateB's midnight, so times of day are ignored and daylight-saving shifts produce no
     * fractions. Example: 10:00 on the 1st to 08:00 on the 4th gives 3. Returns 0 when either date
     * is null or dateA falls on or after dateB's day. The loop runs once per day of difference.
     */
    public static int daysBetween(final Date dateA, final Date dateB) {
        int result = 0;

        Calendar dateACalendar = getStartDatePart(dateA);
        Calendar dateBCalendar = getStartDatePart(dateB);

        if (dateACalendar == null || dateBCalendar == null) {
            return result;
        }

        while (dateACalendar.before(dateBCalendar)) {
            //add 1 day
            dateACalendar.add(Calendar.DAY_OF_MONTH, 1);
            result++;
        }


        return result;
    }

    /**
     * Null when the source is null or cannot be parsed with the source format.
     */
    public static String convertDateFormat(final String strSrcDate, final String strSrcDateFormat, final String strDestDateFormat) {
        if (strSrcDate == null) {
            return null;
        }
        Date date = convertStringToDate(strSrcDate, strSrcDateFormat);
        if (date != null) {
            return convertDateToString(date, strDestDateFormat);
        }
        return null;
    }

    public static String getHeaderTimeStampFormat(final String rawTimeStamp, final Context context) {
        return getHeaderTimeStampFormat(rawTimeStamp, context, false);
    }

    /**
     * Buckets a message timestamp relative to now. The calendar steps back one day (yesterday) and
     * then six more, and that point is cut to midnight, giving the start of the day seven days
     * ago. Anything before that gets a full date. Anything before today's midnight but after
     * yesterday's midnight gets the yesterday text, and the days between get a weekday name. Today
     * and later get the today text. forSmallScreen picks the shorter format resources.
     */
    public static String getHeaderTimeStampFormat(final String rawTimeStamp, final Context context, final boolean forSmallScreen) {
        Log.v("getTimeStampFormat", rawTimeStamp);
        Date inputDate = convertStringToDate(rawTimeStamp, context.getString(R.string.created_message_date_format));
        if (inputDate == null) {
            return null;
        }

        // todayDate and yesterdayDate are read before dateByAdding mutates calendar. Each later
        // dateByAdding call re-sets the calendar from its own argument, so none depends on the
        // calendar's earlier state.
        final Calendar calendar = Calendar.getInstance();
        final Date todayDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        final Date yesterdayDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -6);
        final Date thisWeekDate = dateByAdding(calendar.getTime(), 0, 0, 0, calendar);//strip time from date

        String stringDate = null;
        if (inputDate.before(thisWeekDate)) {
            stringDate = convertDateToString(inputDate, context.getString(forSmallScreen ? R.string.date_format_short_day_month_year : R.string.date_format_day_month_year));
        } else if (inputDate.before(dateByAdding(todayDate, 0, 0, 0, calendar))) {
            if (inputDate.after(dateByAdding(yesterdayDate, 0, 0, 0, calendar))) {
                stringDate = context.getString(R.string.YESTERDAY_TEXT);
            } else {
                stringDate = convertDateToString(inputDate, context.getString(forSmallScreen ? R.string.date_format_short_day : R.string.date_format_full_day));
            }

        } else {//TODAY and coming dates
            stringDate = context.getString(R.string.TODAY_TEXT);
        }

        return stringDate;
    }


    /**
     * Reads the timestamp as UTC and formats it in the default time zone, so the time shown is the
     * device's local time. For example, 10:30 UTC appears as 12:30 on a device two hours ahead of
     * UTC.
     */
    public static String getBubbleTimeStampFormat(final String rawTimeStamp, final Context context) {
        Log.v("getTimeStampFormat", rawTimeStamp);
        Date inputDate = convertStringToDate(rawTimeStamp, context.getString(R.string.created_message_date_format), "UTC");
        if (inputDate == null) {
            return null;
        }
        String stringDate = convertDateToString(context, inputDate, context.getString(R.string.date_format_hour_min));
        return stringDate;
    }


    /**
     * Joins parts with a spaced bullet: the guest text, then the bedroom count when it parses to
     * more than 0, then appendText and a price range when at least one price is given. strGuestCnt
     * must be integer text or parseInt throws, while bad bedroom text is only logged and dropped.
     * Example: guests "2", bedrooms "3", min "100", max "500" gives the two-guest plural, then " •
     * 3 " plus the bedrooms text, then " • " + appendText + " 100 - 500".
     */
    public static String getCompositeData(final String strGuestCnt, final String strBedroomsCnt, final String minPrice, final String maxPrice, final String appendText, final Context context) {
        int guest = Integer.parseInt(strGuestCnt);

        String joiner = " \u2022 ";

        if (guest < 0) {
            guest = 1;//a negative guest count is shown as a single guest
        }

        String retTxt = guestDisplayString(guest, context);

        if (strBedroomsCnt != null) {
            int bedroomsCnt = 0;

            try {
                bedroomsCnt = Integer.parseInt(strBedroomsCnt);
            } catch (NumberFormatException e) {
                Log.e("getCompositeData", "invalid bedrooms number value : " + strBedroomsCnt);
            }

            if (bedroomsCnt > 0) {
                retTxt += joiner + strBedroomsCnt + " " + context.getString(R.string.BEDROOMS_AMN);
            }
        }

        if (minPrice != null || maxPrice != null) {
            String minPriceRange = "";
            String maxPriceRange = "";
            // A missing min price uses ApiManager's search minimum, or the stored or default
            // preference when that minimum is 0 or less.
            if (minPrice == null) {
                long minRange = ApiManager.getInstance().getMinSearchRange();
                if (minRange <= 0) {
                    minRange = Integer.parseInt(getMin_price_range(context));
                }
                minPriceRange = getNumberFormatted(minRange);
            } else {
                minPriceRange = getNumberFormatted(Long.parseLong(minPrice));
            }

            // A missing max price uses the same fallback chain and gets a "+" suffix, e.g.
            // "1,000+", marking an open upper bound.
            if (maxPrice == null) {
                int maxRange = ApiManager.getInstance().getMaxSearchRange();
                if (maxRange <= 0) {
                    maxRange = Integer.parseInt(getMax_price_range(context));
                }
                maxPriceRange = getNumberFormatted(maxRange) + "+";
            } else {
                maxPriceRange = getNumberFormatted(Long.parseLong(maxPrice));
            }

            retTxt += joiner + appendText + " " + minPriceRange + " - " + maxPriceRange;
        }

        return retTxt;
    }

    /**
     * Expects both dates as month/day/year separated by "/". Either date null or empty gives the
     * not-specified text, and fewer than three parts in either gives "start to end" unchanged.
     * Otherwise month numbers become locale short names and the range is compacted. In an English
     * locale, 03/05/Y and 03/09/Y give "Mar 05 - 09, Y"; 03/05/Y and 04/02/Y give "Mar 05 - Apr
     * 02, Y"; different years repeat the year on both sides.
     */
    public static String getFormattedDisplayDate(final Context context, final String userStrStartDate, final String userStrEndDate) {
        String modifiedStartDate = userStrStartDate;
        String modifiedEndDate = userStrEndDate;

        if (userStrStartDate == null || userStrStartDate.isEmpty() || userStrEndDate == null || userStrEndDate.isEmpty()) {
            return context.getString(R.string.NOT_SPECIFIED_TEXT);
        }

        List<String> currentDate = Arrays.asList(userStrStartDate.split("/"));
        List<String> newDate = Arrays.asList(userStrEndDate.split("/"));


        if (currentDate.size() < 3 || newDate.size() < 3) {
            return modifiedStartDate + " to " + modifiedEndDate;
        } else {
            String startDay = currentDate.get(1);
            String endDay = newDate.get(1);
            String startMonth = currentDate.get(0);
            String endMonth = newDate.get(0);
            // Months are compared as raw text before conversion, so "3" and "03" count as
            // different months.
            boolean isSameMonth = startMonth.equals(endMonth);
            startMonth = getMonthShortValue(Integer.parseInt(startMonth));
            endMonth = getMonthShortValue(Integer.parseInt(endMonth));
            String startYear = currentDate.get(2);
            String endYear = newDate.get(2);
            boolean isSameYear = startYear.equals(endYear);

            String retValue = "";

            if(isSameYear && isSameMonth) {
                retValue = startMonth + " " + startDay + " - " + endDay + ", " + startYear;
            } else if(isSameYear) {
                retValue = startMonth + " " + startDay + " - " + endMonth + " " +endDay + ", " + startYear;
            } else {
                retValue = startMonth + " " + startDay + ", " + startYear + " - " + endMonth + " " + endDay + ", " + endYear;
            }

            return retValue;
        }
    }


    /**
     * Null if the source cannot be parsed or either format is rejected.
     */
    public static String changeDateStringFormat(final String sourceDate, final String sourceFormat, final String targetFormat) {
        return convertDateToString(convertStringToDate(sourceDate, sourceFormat), targetFormat);
    }


    /**
     * The weekday array from DateFormatSymbols has an empty entry at index 0 and Sunday at index
     * 1. dayOfWeek is therefore zero-based from Sunday: 0 gives Sunday's short name and 6 gives
     * Saturday's. Values too high for the array return "".
     */
    public static String getShortDayString(int dayOfWeek) {
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        String[] daysOfWeek = symbols.getShortWeekdays();

        if (daysOfWeek == null || daysOfWeek.length <= dayOfWeek + 1) {
            return "";
        }
        return daysOfWeek[dayOfWeek + 1];
    }

    /**
     * value is one-based: 1 gives the first month's short name (e.g. "Jan" in an English locale)
     * through index value - 1. Values past the end of the array return "".
     */
    public static String getMonthShortValue(Integer value) {
        DateFormatSymbols monthsSym = new DateFormatSymbols(Locale.getDefault());

        String[] months = monthsSym.getShortMonths();

        if (months == null || months.length <= value - 1) {
            return "";
        }
        return months[value - 1];
    }


    /**
     * Reads the JSON stored under key and rebuilds it as classOfT with Gson; a missing key gives
     * null. The type must match what saveDeserializedObject wrote under that key.
     */
    public static <T> T getSerializedObject(final Context context, final Type classOfT, final String key) {
        final SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        final String cache = sharedPref.getString(key, null);
        return new Gson().fromJson(cache, classOfT);
    }

    /**
     * Serialises object as type to JSON and stores it under key through editItemInPrefs. Always
     * returns null, so the result carries nothing.
     */
    public static <T> T saveDeserializedObject(final Context context, Object object, final Type type, final String key) {
        final String encodedString = new Gson().toJson(object, type);
        editItemInPrefs(key, encodedString, context);
        return null;
    }

    /**
     * Maps a room-type key, compared case-insensitively, to its localised text in capital case.
     * Unmatched or null input is returned unchanged. It reads strings from the application
     * context, so callers need no context of their own.
     */
    public static String getRoomTypeDescription(String inputString) {

        Context context = MainApplication.getInstance().getApplicationContext();

        if (inputString != null && context != null) {

            String key = context.getString(R.string.key_room_type_entire_apt);
            String resultString = null;
            if (inputString.equalsIgnoreCase(key)) {
                resultString = context.getString(R.string.ROOM_TYPE_ENTIRE_HOME_APT);
                return StringUtils.toCapitalCase(resultString);
            }

            key = context.getString(R.string.key_room_type_private);
            if (inputString.equalsIgnoreCase(key)) {
                resultString = context.getString(R.string.ROOM_TYPE_PRIVATE_ROOM);
                return StringUtils.toCapitalCase(resultString);
            }

            key = context.getString(R.string.key_room_type_shared);
            if (inputString.equalsIgnoreCase(key)) {
                resultString = context.getString(R.string.ROOM_TYPE_SHARED_ROOM);
                return StringUtils.toCapitalCase(resultString);
            }
        }
        return inputString;
    }

    /**
     * Checks inputString case-insensitively against each amenity key resource in turn and returns
     * the first match's display text, some wrapped in StringUtils.toCapitalCase. Input matching no
     * key, or a null context, returns the input itself, and null input returns null. A new amenity
     * needs another key and text pair added here.
     */
    public static String getAmenityDescription(final Context context, final String inputString) {

        if (inputString != null && context != null) {

            String key = context.getString(R.string.key_amenity_smoking_allowed);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.SMOKING_ALLOWED_AMN);
            }

            key = context.getString(R.string.key_amenity_pets_allowed);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.PETS_ALLOWED_AMN);
            }

            key = context.getString(R.string.key_amenity_tv);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.TV_AMN);
            }

            key = context.getString(R.string.key_amenity_cable_tv);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.CABLE_TV_AMN);
            }

            key = context.getString(R.string.key_amenity_internet);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.INTERNET_AMN);
            }

            key = context.getString(R.string.key_amenity_wireless_internet);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.WIRELESS_INTERNET_AMN);
            }

            key = context.getString(R.string.key_amenity_air_conditioning);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.AIR_CONDITIONING_AMN);
            }

            key = context.getString(R.string.key_amenity_elevator_in_building);
            if (inputString.equalsIgnoreCase(key)) {
                return StringUtils.toCapitalCase(context.getString(R.string.ELEVATOR_IN_BUILDING_AMN));
            }

            key = context.getString(R.string.key_amenity_kitchen);
            if (inputString.equalsIgnoreCase(key)) {
                return StringUtils.toCapitalCase(context.getString(R.string.KITCHEN_AMN));
            }

            key = context.getString(R.string.key_amenity_parking_included);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.PARKING_INCLUDED_AMN);
            }

            key = context.getString(R.string.key_amenity_doorman);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.DOORMAN_AMN);
            }

            key = context.getString(R.string.key_amenity_hot_tub);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.HOT_TUB_AMN);
            }

            key = context.getString(R.string.key_amenity_buzzer_wireless_intercom);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.BUZZER_WIRELESS_INTERCOM_AMN);
            }

            key = context.getString(R.string.key_amenity_family_kid_friendly);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.FAMILY_KID_FRIENDLY_AMN);
            }

            key = context.getString(R.string.key_amenity_satellite_tv);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.SATELLITE_TV_AMN);
            }

            key = context.getString(R.string.key_amenity_villa_staff);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.VILLA_STAFF_AMN);
            }

            key = context.getString(R.string.key_amenity_heating);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.HEATING_AMN);
            }

            key = context.getString(R.string.key_amenity_handicap_accessible);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.HANDICAP_ACCESSIBLE_AMN);
            }

            key = context.getString(R.string.key_amenity_private_pool);
            if (inputString.equalsIgnoreCase(key)) {
                return StringUtils.toCapitalCase(context.getString(R.string.PRIVATE_POOL_AMN));
            }

            key = context.getString(R.string.key_amenity_shared_or_communal_pool);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.SHARED_OR_COMMUNAL_POOL_AMN);
            }

            key = context.getString(R.string.key_amenity_chef_available);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.CHEF_AVAILABLE_AMN);
            }

            key = context.getString(R.string.key_amenity_washer_or_dryer);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.WASHER_OR_DRYER_AMN);
            }

            key = context.getString(R.string.key_amenity_gym);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.GYM_AMN);
            }

            key = context.getString(R.string.key_amenity_indoor_fireplace);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.INDOOR_FIREPLACE_AMN);
            }

            key = context.getString(R.string.key_amenity_breakfast);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.BREAKFAST_AMN);
            }

            key = context.getString(R.string.key_amenity_suitable_for_events);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.SUITABLE_FOR_EVENTS_AMN);
            }

            key = context.getString(R.string.key_amenity_sea_view);
            if (inputString.equalsIgnoreCase(key)) {
                return context.getString(R.string.SEA_VIEW_AMN);
            }

            key = context.getString(R.string.key_amenity_beach_front);
            if(inputString.equalsIgnoreCase(key)) {
                return StringUtils.toCapitalCase(context.getString(R.string.BEACH_FRONT_AMN));
            }
        }

        return inputString;
    }

    /**
     * 0 gives the not-specified text. Any other count picks the PLURALS_GUEST form and fills it
     * with the number.
     */
    public static String guestDisplayString(final int guest, final Context context) {
        if (guest == 0) {
            return context.getResources().getString(R.string.NOT_SPECIFIED_TEXT);
        }

        return context.getResources().getQuantityString(R.plurals.PLURALS_GUEST, guest, guest);
    }

    /**
     * Gives the nights plural, a bullet, then the guest text from guestDisplayString, so 0 guests
     * shows the not-specified text after the bullet.
     */
    public static String guestNightDisplayString(final int guest, final int stay, final Context context) {
        String guestNightString = String.format("%s %s %s",
                context.getResources().getQuantityString(R.plurals.PLURALS_NIGHT, stay, stay),
                "\u2022", guestDisplayString(guest, context));
        return guestNightString;
    }


    /**
     * Handy method to make long numbers pretty - like 55,000
     *
     * @param longValue value to format
     * @return returns formatted number
     */
    public static String getNumberFormatted(long longValue) {
        Locale loc = Locale.getDefault();
        // NumberFormat.getInstance() uses the default locale's grouping, so 55000 becomes "55,000"
        // in an English locale. The "%s" wrapper passes that text through unchanged.
        String prettyString = String.format(loc, "%s", NumberFormat.getInstance().format(longValue));
        return prettyString;
    }

    /**
     * Handy method to make double values pretty - like 2,345.45
     *
     * @param doubleValue value to format
     * @return returns formatted value
     */
    public static String getNumberFormatted(double doubleValue) {
        Locale loc = Locale.getDefault();
        // The default NumberFormat keeps at most three fraction digits, so 2345.4567 becomes
        // "2,345.457" in an English locale.
        String prettyString = String.format(loc, "%s", NumberFormat.getInstance().format(doubleValue));
        return prettyString;
    }

    /**
     * Handy method to make string value un-pretty e.g. remove comas and other separators
     *
     * @param str       string value to be formatted
     * @param separator token for removal
     * @return returns formatted string
     */
    public static long getNumberUnformatted(String str, String separator) {
        // The character class drops separator plus every comma, dot and whitespace character, so
        // decimal parts are merged in: "55,000" gives 55000 but "2,345.45" gives 234545. Text left
        // empty or rejected by StringUtils.isValid returns 0, as does a failed parse.
        str = str.replaceAll(String.format("[%s,.\\s]", separator), "");
        if (!StringUtils.isValid(str)) {
            return 0;
        }

        long retValue = 0;
        try {
            retValue = NumberFormat.getInstance().parse(str).longValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Month 1 to 12 via the zero-padded "MM" pattern, e.g. "03" parses to 3; -1 for null.
     */
    public static int getMonth(final Date date) {
        if (date == null) {
            return -1;
        }
        return Integer.parseInt(DateFormat.format("MM", date).toString());
    }

    /**
     * Four-digit year; -1 for null.
     */
    public static int getYear(final Date date) {
        if (date == null) {
            return -1;
        }
        return Integer.parseInt(DateFormat.format("yyyy", date).toString());
    }

    /**
     * False when either date is null; otherwise compares year, then month, in the default time
     * zone.
     */
    public static boolean hasSameMonthAndYear(final Date dateA, final Date dateB) {
        if (dateA == null || dateB == null) {
            return false;
        }
        if (getYear(dateA) == getYear(dateB)) {
            if (getMonth(dateA) == getMonth(dateB)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Day of month 1 to 31; -1 for null.
     */
    public static int getDay(final Date date) {
        if (date == null) {
            return -1;
        }
        return Integer.parseInt(DateFormat.format("dd", date).toString());
    }

    /**
     * Empty string when daysBetween gives 0, that is for a null date, the same day, or toDate
     * before fromDate.
     */
    public static String getNights(final Date fromDate, final Date toDate, final Context context) {
        String nightsString = "";
        int nights = daysBetween(fromDate, toDate);
        if (nights > 0) {
            nightsString = context.getResources().getQuantityString(R.plurals.PLURALS_NIGHT, nights, nights);
        }

        return nightsString;
    }

    /**
     * Rebuilds userFromDate with its day of month replaced. It formats the date to month/day/year
     * with slashes, swaps the second part for userFromDay and parses the result back. Example:
     * 03/05/Y with day 15 gives 03/15/Y at midnight.
     */
    public static Date getDateWithDay(final Date userFromDate, final int userFromDay, final Context context) {
        String strUserFromDate = convertDateToString(userFromDate, context.getString(R.string.date_format_month_day_year_with_slash));
        List<String> fromDateParts = new ArrayList<>(Arrays.asList(strUserFromDate.split("/")));
        fromDateParts.remove(1);
        fromDateParts.add(1, Integer.toString(userFromDay));
        return convertStringToDate(StringUtils.arrayToString(fromDateParts, "/"), context.getString(R.string.date_format_month_day_year_with_slash));

    }

    /**
     * Shows nothing when isShowing rejects the context, so a finishing or destroyed activity never
     * gets a dialog. A non-null context that is not an Activity always passes.
     */
    public static void showNetworkErrorMessage(Context context) {
        context = isShowing(context) ? context : null;
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.TITLE_ERROR_MESSAGE))
                .setMessage(context.getString(R.string.ERROR_NETWORK_CONNECTION))
                .setPositiveButton(context.getResources().getString(R.string.BUTTON_DISMISS_ALERT), null)
                .show();
    }

    /**
     * Same guard as showNetworkErrorMessage; the dialog has only the dismiss button and no title.
     */
    public static void showMessage(Context context, final String msg) {
        context = isShowing(context) ? context : null;
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(context.getResources().getString(R.string.BUTTON_DISMISS_ALERT), null)
                .show();
    }

    /**
     * Falls back to the application context when the given one is null or an activity that
     * isShowing rejects.
     */
    public static Context getValidContext(final Context context) {
        return !Utility.isShowing(context) ? MainApplication.getInstance().getApplicationContext() : context;
    }

    /**
     * Toasts need no activity window, so unlike the dialogs this falls back to the application
     * context instead of skipping.
     */
    public static void showToast(Context context,final String message, boolean shortDuration) {
        context = getValidContext(context);
        if(context != null) {
            Toast.makeText(context, message, shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pixel size of the default display as reported by getMetrics.
     */
    public static Point deviceSize(final Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int width = displayMetrics.widthPixels;
        final int height = displayMetrics.heightPixels;
        return new Point(width, height);
    }


    /**
     * Returns false for null. For either fragment class it is false while removing, detached or
     * not added. For an activity it is false while finishing and, from API 17 where isDestroyed
     * exists, also once destroyed. Any other non-null object, such as an application context,
     * returns true.
     */
    public static boolean isShowing(Object object) {
        boolean result = true;
        if (object == null) {
            return false;
        } else if (object instanceof android.app.Fragment) {
            android.app.Fragment fragment = (android.app.Fragment) object;
            if (fragment.isRemoving() || fragment.isDetached() || !fragment.isAdded()) {
                result = false;
            }
        } else if (object instanceof android.support.v4.app.Fragment) {
            android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) object;
            if (fragment.isRemoving() || fragment.isDetached() || !fragment.isAdded()) {
                result = false;
            }
        } else if (object instanceof Activity) {
            if (Build.VERSION.SDK_INT >= 17) {
                Activity activity = (Activity) object;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    result = false;
                }
            } else {
                if (((Activity) object).isFinishing()) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Builds 16 guest labels for counts 1 to 16 and marks the last as open-ended by replacing "16"
     * with "16+". That only takes effect if the plural text contains the digits "16".
     */
    public static ArrayList<String> getGuestMetaDataForDisplay(final Context context) {
        ArrayList<String> guestData = new ArrayList<>();
        for (int i = 1; i <= 16; i++) {
            String guest = guestDisplayString(i, context);
            guestData.add(guest);
        }

        String oldLastEntry = guestData.get(guestData.size() - 1);
        String newLastEntry = oldLastEntry.replace("16", "16+");
        guestData.remove(guestData.size() - 1);
        guestData.add(newLastEntry);
        return guestData;
    }

    /**
     * Accepts only digit strings of at least MINIMUM_PHONE_NUM_LENGTH characters that
     * StringUtils.isValid allows, so "12345" passes while "+12345" or "123 45" fails.
     */
    public static boolean isPhoneNumberValid(final String input) {
        boolean isValid = false;
        if (StringUtils.isValid(input) && TextUtils.isDigitsOnly(input) && input.length() >= Utility.MINIMUM_PHONE_NUM_LENGTH) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Returns false when the path is empty or loading the font throws, as for a missing asset.
     * Button extends TextView, so both branches set the typeface the same way. Other views are
     * left unchanged but still return true.
     */
    public static boolean setCustomFont(View view, final Context context, final String fontAssetPath) {
        if (TextUtils.isEmpty(fontAssetPath)) {
            return false;
        }

        try {
            final Typeface tf = getFont(context, fontAssetPath);
            if (view instanceof Button) {
                Button bt = (Button) view;
                bt.setTypeface(tf);
            } else if (view instanceof TextView) {
                TextView tv = (TextView) view;
                tv.setTypeface(tf);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the cached Typeface while its soft reference is alive. Otherwise it loads "fonts/" +
     * fontAssetPath from assets and caches it. The lock is held during loading, so concurrent
     * callers for the same path load it only once.
     */
    public static Typeface getFont(final Context context, final String fontAssetPath) {
        synchronized (fontCache) {
            if (fontCache.get(fontAssetPath) != null) {
                SoftReference<Typeface> ref = fontCache.get(fontAssetPath);
                if (ref.get() != null) {
                    return ref.get();
                }
            }

            // Cache this font
            Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontAssetPath);
            // Overwrites any entry whose soft reference was cleared.
            fontCache.put(fontAssetPath, new SoftReference<Typeface>(typeFace));

            return typeFace;
        }
    }

    public static Handler scheduleMethodAfterDelay(final Method method, final long delay, final Object context) {
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one. The method must take no parameters and is invoked on the given object
        // after delay milliseconds. Reflection failures are only printed. The returned Handler's
        // removeCallbacksAndMessages(null) cancels the call.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    method.invoke(context);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }, delay);
        return handler;
    }

    /**
     * "mounted" is the state string for mounted external storage; any other state selects the
     * internal image collection.
     */
    public static Uri getUri() {
        String state = Environment.getExternalStorageState();
        if (!state.equalsIgnoreCase("mounted"))
            return MediaStore.Images.Media.INTERNAL_CONTENT_URI;

        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Resolves a picked image URI to a filesystem path. On KitKat and later, document URIs are
     * routed by authority. Primary external storage maps to the storage directory plus the id's
     * path, downloads are looked up by numeric id, and media documents by _id in the image, video
     * or audio collection named by the id's prefix. Other content URIs are queried directly and
     * file URIs give their path. Anything else, including non-primary storage documents, returns
     * null.
     */
    public static String getImageAbsoluteUrl(final Context context, final Uri contentUri, final Intent data) {

        // DocumentProvider
        String filePath = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, contentUri)) {

            if (isExternalStorageDocument(contentUri)) {
                final String docId = DocumentsContract.getDocumentId(contentUri);
                // Storage document ids have the form "type:path", e.g. "primary:DCIM/a.jpg" gives
                // the storage directory + "/DCIM/a.jpg".
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }

            } else if (isDownloadsDocument(contentUri)) {

                final String id = DocumentsContract.getDocumentId(contentUri);
                // Long.valueOf throws NumberFormatException when the downloads document id is not
                // numeric.
                final Uri contentUri1 = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                filePath = getDataColumn(context, contentUri1, null, null);
            } else if (isMediaDocument(contentUri)) {
                final String docId = DocumentsContract.getDocumentId(contentUri);
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri contentUri1 = null;
                if ("image".equals(type)) {
                    contentUri1 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri1 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri1 = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // The part after the colon selects the row, e.g. "image:42" queries _id 42 in the
                // external images collection.
                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{
                        split[1]
                };

                filePath = getDataColumn(context, contentUri1, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(contentUri.getScheme())) {
            filePath = getDataColumn(context, contentUri, null, null);
        } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
            filePath = contentUri.getPath();
        }
        return filePath;
    }

    /**
     * Queries the _data column and returns the first row's value, or null when the query gives no
     * cursor or no rows. The finally block closes the cursor on every path, including the early
     * return.
     */
    private static String getDataColumn(final Context context, final Uri uri, final String selection,
                                        final String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }


    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    private static boolean isExternalStorageDocument(final Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private static boolean isDownloadsDocument(final Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private static boolean isMediaDocument(final Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }


    /**
     * Creates a horizontal divider spanning its parent's width, list_divider_height tall and inset
     * by margin_16 on both sides. Its LinearLayout params suit a LinearLayout parent.
     */
    public static View getSectionSeparator(final Context context) {
        View view = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.list_divider_height));

        int sides = context.getResources().getDimensionPixelSize(R.dimen.margin_16);
        params.setMargins(sides, 0, sides, 0);

        view.setLayoutParams(params);
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
        return view;
    }

    /**
     * width and height are in pixels. gapSpacing both shifts the view along x and pads it on both
     * sides. darkColor picks divider_color instead of divider.
     */
    public static View getSeparator(final Context context, final boolean darkColor, final int width, final int height, final int gapSpacing) {
        View view = new View(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                width,
                height);

        view.setX(gapSpacing);
        view.setPadding(gapSpacing, 0, gapSpacing, 0);

        view.setLayoutParams(params);

        int color = 0;

        if (darkColor) {
            color = context.getResources().getColor(R.color.divider_color);
        } else {
            color = context.getResources().getColor(R.color.divider);
        }
        view.setBackgroundColor(color);
        return view;
    }

    /**
     * Fills EMAIL_SMS_FORMAT2 with formatString then formatArgument. For the two language codes
     * checked here, the two arguments fill the slots in reverse order. The language comes from
     * UserCredentials.changeLanguage, and a null result takes the default order.
     */
    public static String emailSMSFormatString(final Context context, final String formatString, final String formatArgument){
        String format;
        String language = UserCredentials.getInstance().changeLanguage(context);
        if(language != null && (language.equalsIgnoreCase("cmn-hant") || language.equalsIgnoreCase("cmn-hans"))) {
            format = String.format(context.getString(R.string.EMAIL_SMS_FORMAT2), formatArgument, formatString);
        } else {
            format = String.format(context.getString(R.string.EMAIL_SMS_FORMAT2), formatString, formatArgument);
        }
        return format;
    }
}
