/*
 * A RecyclerView adapter that shows consecutive months, one row per month, each row holding a day
 * grid driven by its own CalendarGridAdapter. The constructor builds the month list and its header
 * strings once, stepping a shared GregorianCalendar forward from the current month. Binding a row
 * passes that month, the selected dates and the optional calendarData into the row's grid adapter.
 * Taps on any grid are forwarded to the owning CalendarDialogFragment. Price lookups and range
 * checks go to calendarData when it has been set.
 */
package com.obravan.main.calender;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.obravan.main.R;
import com.obravan.models.api.calendar.CalendarData;
import com.obravan.utility.Utility;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarViewAdapter extends RecyclerView.Adapter<CalendarViewAdapter.CalendarMonthViewHolder>
implements AdapterView.OnItemClickListener{
	/**
	 * Sets both how many months are built and the item count; zero gives an empty list.
	 */
	private int maxMonthsToDisplay = 0;
	/**
	 * The selected dates handed to every grid; currentDate also decides which row counts as the
	 * current month.
	 */
	private Date currentDate, nextDate;
	private CalendarDialogFragment calendarDialogFragment;
	/**
	 * Kept in step with monthStrings, so the same index gives a month's date and its header text.
	 */
	private ArrayList<Date> months = new ArrayList<>();
	private ArrayList<String> monthStrings = new ArrayList<>();
	int calendarViewType;
	private int currentIndex;
	/**
	 * Advanced month by month in refreshMonthData and handed to each view holder's grid adapter.
	 * Holders created after setCalenderData get the fresh instance.
	 */
	private Calendar gregorianCalendar;

	/**
	 * Stays null until setCalendarDayStatus is called; while it is null, priceOnGridDate returns
	 * null and isValidDates returns true.
	 */
	public CalendarData calendarData;

	/**
	 * The fields are set before refreshMonthData because its loop reads maxMonthsToDisplay and
	 * updateCurrentIndex reads currentDate.
	 */
	public CalendarViewAdapter(CalendarDialogFragment calendarDialogFragment, Date currentDate, Date nextDate, int maxMonthsToDisplay, int calendarViewType) {
		this.calendarDialogFragment = calendarDialogFragment;
		this.currentDate = currentDate;
		this.nextDate = nextDate;
		this.maxMonthsToDisplay = maxMonthsToDisplay;
		this.calendarViewType = calendarViewType;
		gregorianCalendar = new GregorianCalendar();
		refreshMonthData();
	}

	@Override
	public CalendarViewAdapter.CalendarMonthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_row, parent, false);
		CalendarViewAdapter.CalendarMonthViewHolder calendarMonthViewHolder = new CalendarViewAdapter.CalendarMonthViewHolder
				(view, gregorianCalendar, calendarViewType);
		return calendarMonthViewHolder;
	}

	@Override
	public void onBindViewHolder(CalendarMonthViewHolder holder, int position) {
		Date date = months.get(position);
		String monthStr = monthStrings.get(position);
		// The grid's id carries the month position, so a click handler that gets this grid as its
		// parent can tell which month was tapped.
		holder.gridView.setId(position);
		holder.gridView.setOnItemClickListener(this);
		// Only the first row is flagged as the first month. Holders are reused, so each bind
		// overwrites the grid adapter's state and then forces a redraw.
		holder.adapter.setCurrentDate(date, currentDate, nextDate, position == 0, calendarData);
		holder.adapter.notifyDataSetChanged();
		holder.gridView.invalidateViews();
		holder.monthHeader.setText(monthStr);
	}

	@Override
	public int getItemCount() {
		return maxMonthsToDisplay;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		calendarDialogFragment.onItemClick(parent, view, position, id);
	}

	/**
	 * The first pass keeps the calendar's creation time and each later pass adds one month. With
	 * maxMonthsToDisplay 3, indexes 0, 1 and 2 hold this month and the next two. It runs only from
	 * the constructor, so the lists start empty.
	 */
	private void refreshMonthData() {
		String pattern = "MMMM yyyy";
		Date date;
		for(int i = 0; i < maxMonthsToDisplay; i++){
			if(i != 0){
				gregorianCalendar.add(Calendar.MONTH, 1);
			}
			date = gregorianCalendar.getTime();
			months.add(date);
			monthStrings.add(Utility.convertDateToString(date, pattern));
		}
		updateCurrentIndex();
	}

	/**
	 * Falls back to index 0 when currentDate is null or no listed month matches. The loop has no
	 * break, but each listed month is distinct, so at most one index matches.
	 */
	private void updateCurrentIndex() {
		currentIndex = 0;
		if(currentDate == null){
			return;
		}

		for(int i = 0; i < maxMonthsToDisplay; i++){
			if(Utility.hasSameMonthAndYear(months.get(i), currentDate)){
				currentIndex = i;
			}
		}
	}

	public int getCurrentMonthIndex(){
		return currentIndex;
	}

	public Date getGridDate(int position){
		return months.get(position);
	}

	/**
	 * Must run while the dialog fragment is attached, because the date pattern comes from its
	 * activity's string resources.
	 */
	public String priceOnGridDate(Date date, int activeMonth){
		if(calendarData == null) return null;
		String pattern = calendarDialogFragment.getActivity().getString(R.string.key_calendar_date_format);
		String strDate = Utility.convertDateToString(date, pattern);

		return calendarData.priceOnDay(activeMonth, strDate);
	}

	/**
	 * Only the dates and the current index change; the month list and its headers stay as first
	 * built, and every row is bound again.
	 */
	public void setCalenderData(Date currentDate, Date nextDate){
		this.currentDate = currentDate;
		this.nextDate = nextDate;
		gregorianCalendar = new GregorianCalendar();
		updateCurrentIndex();
		notifyDataSetChanged();
	}

	public void setCalendarDayStatus(CalendarData calendarData){
		this.calendarData = calendarData;
		notifyDataSetChanged();
	}

	/**
	 * View type 1, or no day data yet, accepts any range without checking it.
	 */
	public boolean isValidDates(Date startDate, Date endDate, Context context){
		if(calendarData == null || calendarViewType == 1){
			return true;
		}
		return calendarData.isValidDates(startDate, endDate, context);
	}


	/**
	 * Looks up the month header, the seven weekday headers and the grid, and gives each holder its
	 * own CalendarGridAdapter.
	 */
	public static class CalendarMonthViewHolder extends RecyclerView.ViewHolder {
		public GridView gridView;
		public TextView monthHeader;
		public TextView mondayHeader;
		public TextView tuesdayHeader;
		public TextView wednesdayHeader;
		public TextView thursdayHeader;
		public TextView fridayHeader;
		public TextView saturdayHeader;
		public TextView sundayHeader;
		/**
		 * Static, so every holder shares one list. It is filled once by the first holder, in the
		 * locale in force at that moment.
		 */
		private static ArrayList<String> days;
		public CalendarGridAdapter adapter;

		public CalendarMonthViewHolder(View itemView, Calendar gregorianCalendar, int calendarViewType) {
			super(itemView);

			if(days == null){
				days = new ArrayList<>();
				getDayData();
			}
			monthHeader = (TextView) itemView.findViewById(R.id.header_month);
			View headerView = itemView.findViewById(R.id.header_month_day);
			mondayHeader = (TextView) headerView.findViewById(R.id.header_monday);
			// Each weekday header is filled only if the layout contains it.
			if(mondayHeader != null)
				mondayHeader.setText(days.get(0));
			tuesdayHeader  = (TextView) headerView.findViewById(R.id.header_tuesday);
			if(tuesdayHeader != null)
				tuesdayHeader.setText(days.get(1));
			wednesdayHeader  = (TextView) headerView.findViewById(R.id.header_wednesday);
			if(wednesdayHeader != null)
				wednesdayHeader.setText(days.get(2));
			thursdayHeader  = (TextView) headerView.findViewById(R.id.header_thursday);
			if(thursdayHeader != null)
				thursdayHeader.setText(days.get(3));
			fridayHeader  = (TextView) headerView.findViewById(R.id.header_friday);
			if(fridayHeader != null)
				fridayHeader.setText(days.get(4));
			saturdayHeader  = (TextView) headerView.findViewById(R.id.header_satuday);
			if(saturdayHeader != null)
			saturdayHeader.setText(days.get(5));
			sundayHeader  = (TextView) headerView.findViewById(R.id.header_sunday);
			if(sundayHeader != null)
				sundayHeader.setText(days.get(6));
			gridView = (GridView) itemView.findViewById(R.id.calendar_gridview);
			// The cast holds because the adapter only ever stores instances made with new
			// GregorianCalendar.
			adapter = new CalendarGridAdapter(itemView.getContext(), LayoutInflater.from(itemView.getContext()),
					(GregorianCalendar) gregorianCalendar, calendarViewType);

			gridView.setAdapter(adapter);
		}

		/**
		 * getShortWeekdays returns eight slots, with indexes 1 to 7 matching Calendar.SUNDAY to
		 * Calendar.SATURDAY. Removing the unused slot at index 0 leaves seven names, starting with
		 * Sunday.
		 */
		private void getDayData() {
			DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
			String[] weekDays = dfs.getShortWeekdays();
			days.addAll(Arrays.asList(weekDays));
			days.remove(0);
		}
	}
}
