/*
 * Backs a list of consecutive months, one row per month starting with the month the adapter was
 * built in; each row shows a month title, weekday names and a GridView of days. The constructor
 * builds the month dates and titles once. The check-in and check-out dates and the optional
 * CalendarData can be replaced later, and the resulting notify makes visible rows rebind through
 * getView, which passes them to each row's CalendarGridAdapter. Only the first row uses the today
 * rules. The grid click listener is attached only when a row is inflated, so it must be set before
 * rows are created.
 */
package com.obravan.main.calender;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.obravan.main.R;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.calendar.CalendarData;
import com.obravan.utility.Utility;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarListAdapter extends BaseAdapter {


    /**
     * Fixed row count; months and monthStrings hold exactly this many entries after construction.
     */
    private final int maxMonthsToDisplay;
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Starts at the construction time and is advanced one month per row in refreshMonthData. Every
     * row's grid adapter receives this same object and resets it to its own month when bound, so
     * it is shared state.
     */
    protected Calendar calendar;
    /**
     * Index of the row whose month holds currentDate, or 0 when none does.
     */
    protected int currentIndex;
    protected ApiManager apiManager;
    /**
     * months holds one date per row, the construction date plus n months; monthStrings holds their
     * "MMMM yyyy" titles; days holds short weekday names, Sunday first.
     */
    protected ArrayList<Date> months = new ArrayList<>();
    protected ArrayList<String> days = new ArrayList<>();
    protected ArrayList<String> monthStrings = new ArrayList<>();
    public CalendarData calendarData;
    /**
     * currentDate is the check-in date and nextDate the check-out date, both passed to every grid.
     */
    protected Date currentDate;
    private int calendarViewType;
    private Object[] monthsDayMappingArray;
    private Object[] monthsDayStatusMappingArray;
    private Date nextDate;
    private CalendarDialog gridClickListener;


    /**
     * The month list is built only here; later date changes do not rebuild it.
     */
    public CalendarListAdapter(Context context, Date checkInDate, Date checkOutDate, int maxMonthsToDisplay, int calendarViewType) {

        monthsDayMappingArray = new Object[maxMonthsToDisplay];
        monthsDayStatusMappingArray = new Object[maxMonthsToDisplay];

        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        this.currentDate = checkInDate;
        this.nextDate = checkOutDate;
        this.maxMonthsToDisplay = maxMonthsToDisplay;
        calendar = new GregorianCalendar();
        this.calendarViewType = calendarViewType;
        getDayData();
        refreshMonthData();

    }

    /**
     * Dates count as valid without any check when there is no day data or the view type is 1;
     * otherwise CalendarData decides.
     */
    public boolean isValidDates(Date currentDate, Date nextDate, Context context) {
        return calendarData == null || calendarViewType == 1 || calendarData.isValidDates(currentDate, nextDate, context);
    }

    public int getCurrentMonthIndex() {
        return currentIndex;
    }

    public void setGridItemClickListener(CalendarDialog calendarListener) {
        this.gridClickListener = calendarListener;
    }

    /**
     * DateFormatSymbols indexes weekdays by Calendar.SUNDAY to SATURDAY, 1 to 7, so index 0 is
     * removed and days holds seven names starting with Sunday, matching the grid's Sunday-first
     * columns.
     */
    private void getDayData() {

        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        String[] weekdaysName = symbols.getShortWeekdays();

        days.addAll(Arrays.asList(weekdaysName));
        days.remove(0);
    }

    private void refreshMonthData() {

        // Month dates come from repeated Calendar.add, which clamps the day: built on 31 January
        // in a non-leap year, the next rows get 28 February and then 28 March.
        for (int n = 0; n < this.maxMonthsToDisplay; n++) {
            if (n != 0)
                this.calendar.add(Calendar.MONTH, 1);

            Date currentMonthDate = calendar.getTime();
            months.add(currentMonthDate);

            String monthDateString = Utility.convertDateToString(currentMonthDate, "MMMM yyyy");

            monthStrings.add(monthDateString);
        }

        updateCurrentIndex();

    }

    private void updateCurrentIndex() {
        this.currentIndex = 0;
        // The months are distinct, so at most one matches; when none does, the index stays 0.
        for (int n = 0; n < maxMonthsToDisplay; n++) {

            if (Utility.hasSameMonthAndYear(months.get(n), this.currentDate)) {
                currentIndex = n;

            }
        }
    }

    public Date getGridDate(int position) {
        return months.get(position);
    }

    /**
     * Replaces the calendar with a fresh one at the current time: rows inflated afterwards get it,
     * while existing grid adapters keep the object they were given. The month list is not rebuilt.
     */
    public void setCalenderData(Date currentDate, Date nextDate) {
        this.currentDate = currentDate;
        this.nextDate = nextDate;
        this.calendar = new GregorianCalendar();
        updateCurrentIndex();
        notifyDataSetChanged();
    }

    public void setCalendarDayStatus(CalendarData calendarData) {
        this.calendarData = calendarData;
        notifyDataSetChanged();
    }

    /**
     * Builds the day key with the key_calendar_date_format resource and asks CalendarData for the
     * price in the given month; returns null when there is no data.
     */
    public String priceOnGridDate(Date date, int month) {
        if (calendarData == null) return null;

        String datekey = Utility.convertDateToString(date, context.getString(R.string.key_calendar_date_format));
        return calendarData.priceOnDay(month, datekey);
    }

    @Override
    public int getCount() {
        return maxMonthsToDisplay;
    }

    @Override
    public String getItem(int pos) {
        return monthStrings.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalenderViewHolder viewHolder = null;
        // This local is the row's month date; this.currentDate below is the check-in date.
        Date currentDate = months.get(position);

        String title = monthStrings.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.calendar_row, parent, false);
            viewHolder = new CalenderViewHolder();
            viewHolder.monthHeader = (TextView) convertView.findViewById(R.id.header_month);
            View monthView = convertView.findViewById(R.id.header_month_day);
            viewHolder.mondayHeader = (TextView) monthView.findViewById(R.id.header_monday);
            viewHolder.monthHeader.setText(title);
            viewHolder.tuesdayHeader = (TextView) monthView.findViewById(R.id.header_tuesday);
            viewHolder.wednesdayHeader = (TextView) monthView.findViewById(R.id.header_wednesday);
            viewHolder.thursdayHeader = (TextView) monthView.findViewById(R.id.header_thursday);
            viewHolder.fridayHeader = (TextView) monthView.findViewById(R.id.header_friday);
            viewHolder.saturdayHeader = (TextView) monthView.findViewById(R.id.header_satuday);
            viewHolder.sundayHeader = (TextView) monthView.findViewById(R.id.header_sunday);
            viewHolder.mondayHeader.setText(days.get(0));
            viewHolder.tuesdayHeader.setText(days.get(1));
            viewHolder.wednesdayHeader.setText(days.get(2));
            viewHolder.thursdayHeader.setText(days.get(3));
            viewHolder.fridayHeader.setText(days.get(4));
            viewHolder.saturdayHeader.setText(days.get(5));
            viewHolder.sundayHeader.setText(days.get(6));
            viewHolder.gridView = (GridView) convertView.findViewById(R.id.calendar_gridview);
            // The listener is attached only on inflation, so setting it after rows exist leaves
            // those rows without one.
            viewHolder.gridView.setOnItemClickListener(gridClickListener);

            // Each row gets its own grid adapter, and all of them share the calendar field.
            viewHolder.adapter = new CalendarGridAdapter(context, inflater, (GregorianCalendar) calendar, calendarViewType);
            viewHolder.gridView.setAdapter(viewHolder.adapter);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CalenderViewHolder) convertView.getTag();
        }


        if (viewHolder != null) {


            // The grid's id holds the row index, the same index getGridDate takes, and it changes
            // when a recycled row is rebound.
            viewHolder.gridView.setId(position);

            // Only row 0 uses the today rules; its date is the construction date, so its day is
            // the day the adapter was built.
            viewHolder.adapter.setCurrentDate(currentDate, this.currentDate, this.nextDate, position == 0, calendarData);

            viewHolder.monthHeader.setText(title);
        }

        return convertView;
    }

    class CalenderViewHolder {
        public TextView monthHeader;
        public TextView fridayHeader;
        public TextView mondayHeader;
        public TextView tuesdayHeader;
        public TextView wednesdayHeader;
        public TextView saturdayHeader;
        public TextView thursdayHeader;
        public TextView sundayHeader;
        public GridView gridView;
        public CalendarGridAdapter adapter;

    }


}
