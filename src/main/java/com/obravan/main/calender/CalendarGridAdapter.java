/*
 * Fills one month's GridView with day cells and decides how each cell looks and whether it takes
 * taps. setCurrentDate takes the month to show, the check-in and check-out dates and the per-day
 * status data, and works out which days of this month fall in the selected range. refreshDays then
 * builds a Sunday-first list of day labels, padded with days of the neighbouring months to whole
 * weeks. getView turns each label into one of six cell types and applies interaction, background
 * and text colour for it. The month Calendar comes from the caller and is reset on every
 * setCurrentDate, and getView can write unblock-day state back into the CalendarData it was given.
 */
package com.obravan.main.calender;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obravan.main.R;
import com.obravan.models.api.calendar.CalendarData;
import com.obravan.utility.Utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Cell adapter for gridview which displays number of cell
 * depending on month.
 * view in this grid view is determined by its type
 * There are six type
 * a. VIEW_TYPE_ENABLED
 * b. VIEW_TYPE_DISABLED
 * c. VIEW_TYPE_SELECTED
 * d. VIEW_TYPE_TODAY
 * e. VIEW_TYPE_EMPTY
 * f. VIEW_TYPE_EDITABLE
 */
public class CalendarGridAdapter extends BaseAdapter {
    /**
     * Cell types; getView assigns them in several steps, and a later step can replace an earlier
     * one, so the order of checks there decides the final type.
     */
    private final int VIEW_TYPE_ENABLED = 0x01;
    private final int VIEW_TYPE_DISABLED = 0x02;
    private final int VIEW_TYPE_SELECTED = 0x03;
    private final int VIEW_TYPE_TODAY = 0x04;
    private final int VIEW_TYPE_EMPTY = 0x05;
    private final int VIEW_TYPE_EDITABLE = 0x06;
    /**
     * One status string per day of the shown month, at index day minus one, fetched from the
     * CalendarData by calendarKey; it is left unchanged when there is no data or no key.
     */
    public List<String> availabilityString;
    private Context mContext;
    /**
     * Calendar object passed in by the caller; setCurrentDate moves it to the first of the shown
     * month before refreshDays reads it.
     */
    private java.util.Calendar month;
    /**
     * Walking cursor: refreshDays points it at the first padding cell and advances it one day per
     * cell.
     */
    public GregorianCalendar previousMonth;
    /**
     * Cell labels in grid order, as day-of-month numbers without leading zeros, including the
     * padding days of the previous and next months.
     */
    public List<String> dayString;
    DateFormat df;
    private LayoutInflater inflater;
    // Reference to the calendar item for getting rates and availability status
    private CalendarData calendarItemData;
    private int checkinMonth;
    private int currentMonth;
    private int currentYear;
    private int checkinYear;
    private int checkinDay;
    /**
     * The values 0 and 1, and any other value, select different rules for unavailable days in
     * getView.
     */
    private int calendarViewType;
    /**
     * startDay and endDay hold the check-in and check-out day numbers when those dates fall in the
     * shown month, otherwise -1, so no real day matches them.
     */
    private int startDay;
    private boolean showStartDayInfo;
    private int endDay;
    private boolean showEndDayInfo;
    /**
     * True only when both dates are set, neither falls in this month, and the month's date lies
     * strictly between them, so that every day of the month is selected.
     */
    private boolean showEntireMonth;

    /**
     * Enables the today rules: days before today stay disabled and today's cell gets its own
     * colour.
     */
    private boolean showTodayInfo;
    private boolean showRangeSelection;
    /**
     * hasDatesSelected needs just one of the two dates, while showRangeSelection needs both.
     */
    private boolean hasDatesSelected;
    /**
     * Day of week of the first of the month, 1 for Sunday to 7 for Saturday, so firstDay - 1
     * padding cells come before day 1.
     */
    int firstDay;
    /**
     * Day of month of the shown date; it is refreshed only when showTodayInfo is true and is read
     * only in that case.
     */
    private int today;
    int maxWeekNumber;
    /**
     * monthLength is the number of grid cells, a multiple of 7; maxP is the previous month's
     * length and calMaxP the day just before its first shown day.
     */
    int monthLength;
    int maxP;
    int calMaxP;
    /**
     * Month key built from the shown date with the key_calendar_date_format resource; used to look
     * up statuses and the unblock day.
     */
    private String calendarKey;

    /**
     * Keeps the given calendar by reference; no cells exist until setCurrentDate is called.
     */
    public CalendarGridAdapter(Context context, LayoutInflater inflater, GregorianCalendar monthCalendar, int calendarViewType) {
        this.inflater = inflater;
        this.calendarViewType = calendarViewType;
        month = monthCalendar;
        mContext = context;
        dayString = new ArrayList<>();
        df = new SimpleDateFormat("dd", Locale.getDefault());

    }

    /**
     * Binds this adapter to the month of currentDate. Example: with check-in on 20 January and
     * check-out on 5 March, February gets startDay and endDay of -1 and showEntireMonth true,
     * January selects the 20th onward, and March selects the 1st to the 5th.
     */
    public void setCurrentDate(Date currentDate, Date checkinDate, Date checkoutDate, boolean showTodayInfo, CalendarData calendarItemData) {
        this.calendarItemData = calendarItemData;
        this.showTodayInfo = showTodayInfo;

        calendarKey = Utility.convertDateToString(currentDate, mContext.getString(R.string.key_calendar_date_format));
        // Must run after calendarKey is set, because the status list is looked up by that key.
        updateAvailabilityStatus();
        currentMonth = Utility.getMonth(currentDate);
        checkinMonth = Utility.getMonth(checkinDate);
        checkinDay = Utility.getDay(checkinDate);
        checkinYear = Utility.getYear(checkinDate);
        currentYear = Utility.getYear(currentDate);
        showRangeSelection = checkinDate != null && checkoutDate != null;
        hasDatesSelected = checkinDate != null || checkoutDate != null;


        showStartDayInfo = Utility.hasSameMonthAndYear(currentDate, checkinDate);
        showEndDayInfo = Utility.hasSameMonthAndYear(currentDate, checkoutDate);
        startDay = showStartDayInfo ? checkinDay : -1;
        endDay = showEndDayInfo ? Utility.getDay(checkoutDate) : -1;
        showEntireMonth = !showRangeSelection || showStartDayInfo || showEndDayInfo ? false : currentDate.after(checkinDate) && currentDate.before(checkoutDate) ? true : false;
        // Clears the old labels before refreshDays appends the new month's, since refreshDays does
        // not clear them itself.
        dayString.clear();
        notifyDataSetInvalidated();

        month.setTime(currentDate);
        // Day 1 lets refreshDays read the weekday of the first, and lets getMaxP step back a month
        // without the day overflowing.
        month.set(GregorianCalendar.DAY_OF_MONTH, 1);

        if (showTodayInfo) {
            today = Utility.getDay(currentDate);
        }
        refreshDays();
    }


    private void updateAvailabilityStatus() {
        if (calendarItemData == null || calendarKey == null) return;

        availabilityString = calendarItemData.daysStatusForKey(calendarKey);
    }

    @Override
    public int getCount() {

        return dayString.size();
    }

    @Override
    public Object getItem(int pos) {
        return dayString.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalenderItemViewHolder viewHolder = null;
        boolean skipUpdates = false;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.calendar_row_item, parent, false);
            viewHolder = new CalenderItemViewHolder();

            viewHolder.dayTextView = (TextView) convertView.findViewById(R.id.calendar_date_info);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (CalenderItemViewHolder) convertView.getTag();

        }


        if (viewHolder != null) {


            String day = dayString.get(position);
            int intDay = Integer.parseInt(day);
            // days before today keep the disabled type
            int cellType = VIEW_TYPE_DISABLED;
            // The cell view's id carries the day number, for neighbouring-month padding cells too.
            convertView.setId(intDay);


            // Padding cells: leading cells come from the previous month, so their numbers exceed 1
            // while position is before firstDay; trailing cells hold 1 to 6 of the next month and
            // sit past position 28. Example: a 31-day month starting on Saturday puts day 1 at
            // position 6 and the next month's 1 to 5 at positions 37 to 41.
            if ((intDay > 1 && position < firstDay) || (intDay < 7 && position > 28)) {
                cellType = VIEW_TYPE_EMPTY;
            } else if (!showTodayInfo || intDay >= today) {
                boolean selected = false;
                // When both dates fall in this month, the days between them are selected
                // inclusive. With check-in only, selection runs from it to month end if a
                // check-out exists elsewhere, otherwise it covers just that day. With check-out
                // only, selection runs from day 1 to it.
                if (showStartDayInfo && showEndDayInfo) {
                    if (intDay >= startDay && intDay <= endDay) {
                        selected = true;
                    }
                } else if (showStartDayInfo) {
                    if (showRangeSelection) {
                        if (intDay >= startDay) {
                            selected = true;
                        }
                    } else if (intDay == startDay) {
                        selected = true;
                    }
                } else if (showEndDayInfo) {
                    if (intDay <= endDay) {
                        selected = true;
                    }
                } else {

                    if (showEntireMonth) {
                        selected = true;
                    }
                }
                if (selected) {
                    cellType = VIEW_TYPE_SELECTED;
                } else {
                    cellType = VIEW_TYPE_ENABLED;
                }


                boolean isDayExist = false;
                // A status list shorter than the day number leaves the type chosen by the
                // selection above.
                if (availabilityString != null && availabilityString.size() >= intDay) {

                    String availabilityStatus = availabilityString.get(intDay - 1);
                    // Any status other than the available key marks the day unavailable: view type
                    // 1 makes it editable, type 0 keeps it disabled, and other types may still
                    // enable it below.
                    if (!availabilityStatus.equals(mContext.getString(R.string.key_day_available))) {

                        isDayExist = true;
                        cellType = VIEW_TYPE_DISABLED;

                        if (calendarViewType == 1) {
                            cellType = VIEW_TYPE_EDITABLE;
                        } else if (calendarViewType != 0) {

                            // For other view types, a day that is not blocked and passes
                            // isPrevDayAvailable can become enabled, but only when dates are
                            // selected and hasValidStartDate accepts it.
                            boolean validUnblockDay = calendarItemData.isPrevDayAvailable(mContext, intDay, calendarKey, availabilityString);

                            if (!availabilityStatus.equals(mContext.getString(R.string.key_day_blocked)) && validUnblockDay) {

                                boolean validStartDate = hasValidStartDate(intDay);

                                if (calendarViewType == 1 || !validUnblockDay || !hasDatesSelected || !validStartDate) {
                                    cellType = VIEW_TYPE_EDITABLE;
                                } else {

                                    // The CalendarData keeps one unblock day. The first qualifying
                                    // cell drawn claims it, and a later cell is enabled only if
                                    // updateUnblockDay moves the unblock day to it, so drawing
                                    // cells changes shared state and a cell's type can depend on
                                    // which cells were drawn before it.
                                    if (calendarItemData.unblockDay == null) {
                                        calendarItemData.setNewUnblockDay(intDay, calendarKey);
                                        cellType = VIEW_TYPE_ENABLED;
                                    } else if (!calendarItemData.hasSameUnblockDay(intDay, calendarKey)) {
                                        calendarItemData.updateUnblockDay(intDay, calendarKey);
                                        if (calendarItemData.hasSameUnblockDay(intDay, calendarKey)) {
                                            cellType = VIEW_TYPE_ENABLED;
                                        }
                                    } else {
                                        cellType = VIEW_TYPE_ENABLED;
                                    }
                                }
                            }
                        }
                        // A selected day stays selected whatever its status.
                        if (selected) {
                            cellType = VIEW_TYPE_SELECTED;
                        }
                    }
                }


                // Today's cell is selected if check-in is today. An unavailable today keeps its
                // computed interaction and background but uses the today text colour, so the
                // generic update below is skipped; otherwise it gets the today type.
                if (showTodayInfo) {

                    if (intDay == today) {
                        if (intDay == startDay) {
                            cellType = VIEW_TYPE_SELECTED;
                        } else if (isDayExist) {

                            setUserInteractionEnabled(viewHolder.dayTextView, cellType);
                            setBackgroundSate(convertView, cellType);
                            setCellTextColor(viewHolder.dayTextView, VIEW_TYPE_TODAY);
                            skipUpdates = true;


                        } else {
                            cellType = VIEW_TYPE_TODAY;
                        }
                    }
                }

            }

            if (!skipUpdates) {

                setUserInteractionEnabled(viewHolder.dayTextView, cellType);
                setBackgroundSate(convertView, cellType);
                setCellTextColor(viewHolder.dayTextView, cellType);
            }


            // The label is set for padding cells too; their transparent text colour hides it.
            viewHolder.dayTextView.setText(day);

        }


        return convertView;

    }

    /**
     * True when the day is on or after check-in and, in today's month, after today. Example: with
     * check-in on 10 March and today the 8th, viewing March gives false for day 9 and true for day
     * 12; any later month gives true and any earlier one false.
     */
    private boolean hasValidStartDate(int intDay) {
        if (currentYear >= checkinYear) {
            if (currentYear == checkinYear) {
                if (currentMonth >= checkinMonth) {
                    if (checkinMonth == currentMonth) {
                        if (showTodayInfo && intDay <= today) {
                            return false;
                        } else
                            return intDay >= checkinDay;
                    }
                    return true;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Empty and disabled cells get a clickable, focusable text view, which takes the touch itself,
     * so the grid's item click listener is not called for them; the other types stay non-clickable
     * so taps reach the grid.
     */
    private void setUserInteractionEnabled(TextView textView, int cellType) {
        switch (cellType) {

            case VIEW_TYPE_ENABLED:
            case VIEW_TYPE_EDITABLE:
            case VIEW_TYPE_TODAY:
            case VIEW_TYPE_SELECTED:
                textView.setClickable(false);
                textView.setFocusable(false);
                break;

            case VIEW_TYPE_EMPTY:
            case VIEW_TYPE_DISABLED:
                textView.setClickable(true);
                textView.setFocusable(true);
                break;

        }

    }

    /**
     * Editable cells share the disabled background and text colour; they differ from disabled
     * cells only in taking taps.
     */
    private void setBackgroundSate(View convertView, int cellType) {
        switch (cellType) {
            case VIEW_TYPE_ENABLED:
            case VIEW_TYPE_TODAY:
            case VIEW_TYPE_EMPTY:
                convertView.setBackgroundResource(R.drawable.calendar_cell_item_default_background);
                break;
            case VIEW_TYPE_SELECTED:
                convertView.setBackgroundResource(R.drawable.calendar_cell_item_selected_background);
                break;
            case VIEW_TYPE_DISABLED:
            case VIEW_TYPE_EDITABLE:
                convertView.setBackgroundResource(R.drawable.calendar_cell_item_disabled_background);
                break;

        }

    }

    private void setCellTextColor(TextView textView, int cellType) {
        switch (cellType) {
            case VIEW_TYPE_EMPTY:
                textView.setTextColor(Color.TRANSPARENT);
                break;
            case VIEW_TYPE_DISABLED:
            case VIEW_TYPE_EDITABLE:
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.secondary_text_light));
                break;
            case VIEW_TYPE_ENABLED:
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.main_text));
                break;
            case VIEW_TYPE_SELECTED:
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                break;
            case VIEW_TYPE_TODAY:
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.calendar_cell_today));
                break;
        }
    }

    /**
     * Appends one label per cell, starting at the first padding day of the previous month.
     * Example: a 30-day month starting on Wednesday has firstDay 4, so 4 + 30 - 1 = 33 cells,
     * rounded up to 35; after a 31-day previous month, calMaxP is 31 - 3 = 28, so labels run 29,
     * 30, 31, 1 ... 30, 1, 2.
     */
    public void refreshDays() {
        // The clone starts at day 1 of the shown month, which getMaxP relies on.
        previousMonth = (GregorianCalendar) month.clone();
        firstDay = month.get(GregorianCalendar.DAY_OF_WEEK);

        maxWeekNumber = month.getActualMaximum(GregorianCalendar.WEEK_OF_MONTH);
        monthLength = firstDay + month.getActualMaximum(GregorianCalendar.DAY_OF_MONTH) - 1;
        int remainder = monthLength % 7;
        if (remainder > 0) {
            monthLength = monthLength + 7 - remainder;
        }
        maxP = getMaxP();
        calMaxP = maxP - (firstDay - 1);
        // When the month starts on Sunday, calMaxP equals maxP and day maxP + 1 rolls over to the
        // first of the shown month, so no leading padding is added.
        previousMonth.set(GregorianCalendar.DAY_OF_MONTH, calMaxP + 1);
        for (int n = 0; n < monthLength; n++) {

            // Formats the two-digit day and strips leading zeros, so 05 becomes 5 as the labels
            // and getView's parse expect.
            String button = df.format(previousMonth.getTime()).replaceFirst(
                    "^0*", "");
            dayString.add(button);
            previousMonth.add(GregorianCalendar.DATE, 1);
        }
    }

    /**
     * Moves previousMonth to day 1 of the preceding month, going to December of the previous year
     * when starting from January, and returns that month's length, also storing it in maxP.
     */
    private int getMaxP() {

        if (month.get(GregorianCalendar.MONTH) == month.getActualMinimum(GregorianCalendar.MONTH)) {
            previousMonth.set(month.get(GregorianCalendar.YEAR) - 1, month.getActualMaximum(GregorianCalendar.MONTH), 1);
        } else {
            previousMonth.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH) - 1);
        }
        maxP = previousMonth.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
        return maxP;
    }

    /**
     * Holds the day cell view to avoid repeated view lookups.
     */
    class CalenderItemViewHolder {
        public TextView dayTextView;

    }


}
