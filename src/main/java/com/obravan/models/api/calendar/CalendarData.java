/*
 * Holds a property's availability calendar as parsed by Gson. Month keys are a four-digit year
 * followed by a two-digit month, and each key maps to that month's per-day DayPricing entries.
 * Lookups turn a month key and a 1-based day into statuses or prices. isValidDates walks every
 * month key between check-in and check-out and tests each day. One UnblockDay marks a day that may
 * still be the check-out day even though it is unavailable, so setNewUnblockDay or
 * updateUnblockDay must run before isValidDates for that exception to apply.
 */
package com.obravan.models.api.calendar;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.obravan.main.R;
import com.obravan.utility.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CalendarData {

    @SerializedName(value = "status")
    public Boolean fetchStatus;

    @SerializedName(value = "total_months")
    public int totalMonths;

    /**
     * Month key to that month's entries; the code reads index day-1 as day number day and the last
     * entry as the month's last day, so lists are expected in day order starting at day 1.
     */
    @SerializedName(value = "calendar")
    public Map<String, ArrayList< DayPricing > > calendar;



    /**
     * Carries no annotation; it is set only by the two methods below and read by
     * hasSameUnblockDay.
     */
    public UnblockDay unblockDay;


    /**
     * Overwrites any stored unblock day, unlike updateUnblockDay, which keeps the earlier one.
     */
    public void setNewUnblockDay(int day, String calendarKey) {
        if (unblockDay == null)
            unblockDay = new UnblockDay();

        unblockDay.calendarKey = calendarKey;
        unblockDay.day = day;
    }

    /**
     * Keeps the earliest of the stored and given days. When none is stored, the given pair is
     * stored and then compared with itself, which changes nothing. Keys compare as integers, so
     * for equal keys day 5 replaces a stored day 12, while a later month key never replaces an
     * earlier one.
     */
    public void updateUnblockDay(int day, String calendarKey) {
        if (unblockDay == null) {
            unblockDay = new UnblockDay();

            unblockDay.calendarKey = calendarKey;
            unblockDay.day = day;
        }

        int calendarKeyToInt = Integer.parseInt(calendarKey);
        int unblockDayKeyToInt = Integer.parseInt(unblockDay.calendarKey);

        if (calendarKeyToInt < unblockDayKeyToInt || (calendarKeyToInt == unblockDayKeyToInt && day < unblockDay.day)) {
            unblockDay.calendarKey = calendarKey;
            unblockDay.day = day;
        }
    }

    public boolean hasSameUnblockDay(int day, String calendarKey) {
        boolean result = unblockDay != null;
        result = result && unblockDay.calendarKey.equalsIgnoreCase(calendarKey);
        result = result && unblockDay.day == day;

        return result;
    }

    /**
     * Reports whether the day before the given 1-based day is marked available. Day 2 and later
     * read from daysStatus. Day 1 uses the last entry of the previous month's list and gives false
     * when that month is not in calendar.
     */
    public boolean isPrevDayAvailable(Context context, int day, String calendarKey, List<String> daysStatus) {
        boolean result = false;
        // days are 1-based, so the previous day sits two positions before
        int prevDay = day - 2;

        if (prevDay >= 0)
            result = daysStatus.get(prevDay).equalsIgnoreCase(context.getString(R.string.key_day_available));
        else {
            // Example: a key ending in 01 gives month 0, which wraps to month 12 of the previous
            // year.
            int month = Integer.parseInt(calendarKey.substring(4));
            --month;
            int year = Integer.parseInt(calendarKey.substring(0, 4));

            if (month <= 0) {
                --year;
                month = 12;
            }

            String monthKey = String.format(Locale.US, "%d%02d", year, month);
            ArrayList<String> daysPrevMonthStatuses = daysStatusForKey(monthKey);

            if (daysPrevMonthStatuses != null) {
                prevDay = daysPrevMonthStatuses.size() - 1;
                result = daysPrevMonthStatuses.get(prevDay).equalsIgnoreCase(context.getString(R.string.key_day_available));
            }
        }

        return result;
    }

    /**
     * Builds a new list of the raw status strings in list order; null when there is no calendar or
     * no entry for the key.
     */
    public ArrayList<String> daysStatusForKey(String calendarKey) {
        if (this.calendar != null) {
            ArrayList<DayPricing> daysInfo = this.calendar.get(calendarKey);

            if (daysInfo != null) {
                ArrayList<String> daysStatus = new ArrayList<>();

                for (DayPricing day : daysInfo)
                    daysStatus.add(day.availabilityStatus);

                return daysStatus;
            }
        }

        return null;
    }

    /**
     * Returns null when the calendar, month or index is missing, or when DayPricing declines to
     * format the entry.
     */
    public String priceOnDay(int day, String calendarKey) {
        if (calendar != null) {
            ArrayList<DayPricing> daysInfo = calendar.get(calendarKey);

            if (daysInfo != null && daysInfo.size() >= day)
                return daysInfo.get(day - 1).priceOnDay(day);
        }

        return null;
    }

    /**
     * True only if every day from check-in to check-out inclusive is present and available. The
     * one exception is that the check-out day may be unavailable when it equals the stored unblock
     * day. A null calendar or any missing month key gives false.
     */
    public boolean isValidDates(Date checkinDate, Date checkoutDate, Context context) {
        if (calendar != null) {
            int checkInYear = Utility.getYear(checkinDate);
            int checkOutYear = Utility.getYear(checkoutDate);

            int checkInMonth = Utility.getMonth(checkinDate);
            int checkOutMonth = Utility.getMonth(checkoutDate);

            int checkInDay = Utility.getDay(checkinDate);
            int checkOutDay = Utility.getDay(checkoutDate);

            boolean checkinoutValidated = true;

            for (int year = checkInYear; year <= checkOutYear; ++year) {
                int fMonth = 0;
                int tMonth = 0;

                // Across years, the first year runs from the check-in month to 12, middle years
                // from 1 to 12, and the last year from 1 to the check-out month. Example: check-in
                // in month 11 and check-out in month 2 of the next year visits months 11, 12, then
                // 1, 2.
                if (checkInYear != checkOutYear) {
                    fMonth = year != checkInYear ? 1 : checkInMonth;
                    tMonth = year != checkOutYear ? 12 : checkOutMonth;
                } else {
                    fMonth = checkInMonth;
                    tMonth = checkOutMonth;
                }

                for (int month = fMonth; month <= tMonth; ++month) {
                    String cKey = String.format(Locale.US, "%d%02d", year, month);
                    ArrayList<DayPricing> daysInfo = calendar.get(cKey);
                        if (daysInfo != null) {
                        // fDay and tDay are 0-based bounds covering the whole month; only the
                        // check-in and check-out months are trimmed.
                        int fDay = 0;
                        int tDay = daysInfo.size() - 1;

                        if (year == checkInYear && month == checkInMonth)
                            fDay = checkInDay - 1;

                        if (year == checkOutYear && month == checkOutMonth)
                            tDay = checkOutDay - 1;

                        for (DayPricing item : daysInfo) {
                            // Entries before the range are skipped, and the first entry past
                            // tDay+1 ends the scan, so entries are expected sorted by dayCount.
                            if (item.dayCount >= fDay + 1) {

                                if (item.dayCount <= tDay + 1) {
                                    checkinoutValidated = item.isAvailable(context, item.dayCount);

                                    if (!checkinoutValidated) {
                                        // An unavailable day passes only when it is the check-out
                                        // day and matches the unblock day.
                                        if (year == checkOutYear && month == checkOutMonth && checkOutDay == item.dayCount && hasSameUnblockDay(item.dayCount, cKey))
                                            checkinoutValidated = true;
                                        else
                                            checkinoutValidated = false;
                                    }

                                    if (!checkinoutValidated)
                                        break;
                                } else
                                    break;
                            }
                        }

                        if (!checkinoutValidated)
                            break;
                    } else {
                        // A month absent from the calendar cannot be confirmed, so the whole range
                        // fails.
                        checkinoutValidated = false;
                        break;
                    }
                }

                if (!checkinoutValidated)
                    break;
            }

            return checkinoutValidated;
        }

        return false;
    }
}
