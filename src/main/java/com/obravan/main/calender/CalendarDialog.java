/*
 * Shows a dialog listing twelve months, where the user picks either a date range or, in price
 * view, a single date with a price bubble. If showBlockDates is set, construction already starts a
 * POST for the listing's day statuses, and the answer is handed to the CalendarListAdapter once
 * that exists. showCalender builds the dialog on its first call, using that call's view type.
 * Later calls only push new dates into the adapter. Grid taps go through onItemClick to
 * updateCalendar, which applies the range rules, checks availability with the adapter and
 * refreshes the labels. Done passes both dates to the listener.
 */
package com.obravan.main.calender;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obravan.main.R;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.calendar.CalendarData;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;
import com.obravan.views.LoadingView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Calendar dialog used to select start date and end date.
 */
public class CalendarDialog implements ListView.OnItemClickListener, ListView.OnScrollListener {

    public interface OnCalendarChangeListener{
        void onCalendarChanged(Date checkinDate, Date checkoutDate);
    }

    /**
     * Sets both how many months the adapter shows and the months_to_fetch sent to the calendar
     * API.
     */
    private static final int TOTAL_MONTHS_TO_DISPLAY = 12;
    /**
     * PRICE_VIEW picks one date and hides the duration row; EDIT_CALENDAR shows start and end
     * labels without a nights count; any other value shows check-in and check-out labels with
     * nights.
     */
    public static final int CALENDAR_VIEW_PRICE_VIEW = 0;
    public static final int CALENDAR_VIEW_EDIT_CALENDAR = 1;
    public static final int CALENDAR_VIEW_DEFAULT = 2;
    private  Date selectedCheckinDate;
    private  Date selectedCheckoutDate;
    private Dialog dialog;
    private CalendarListAdapter calendarListAdapter;
    private final Context context;
    private View priceInfoview;
    private TextView priceTextView;
    private ViewGroup contentView;
    private int calendarViewType;
    /**
     * Set when a calendar request starts and cleared only by a handler that gets past
     * Utility.isShowing. It blocks duplicate requests, so while it stays true,
     * refreshBlockDatesIfRequired does nothing.
     */
    private boolean isCallingBlockedDates;
    /**
     * Set on the first tap and never cleared; after that, adapter changes no longer jump the list
     * to the current month.
     */
    private boolean isUserInteraction;
    private boolean showBlockDates;
    private final String listingId;
    private TextView checkinTextView;
    private TextView checkoutTextView;
    private LoadingView loadingView ;
    private String headerTitle;
    private ListView listView;
    private OnCalendarChangeListener listener;
    private TextView noOfNights;

    public CalendarDialog(final Context context, final OnCalendarChangeListener listener, boolean showBlockDates, String listingId){
        this.context = context;
        this.listener = listener;
        this.listingId = listingId;
        this.showBlockDates = showBlockDates;
        // Runs before any dialog or loadingView exists, so selectedCheckinDate is still null when
        // the month and year params are built. The spinner for this request is shown later in
        // showCalender.
        refreshBlockDatesIfRequired();
    }

    public void showHeaderTitle(final String title) {
        headerTitle = title;
        updateHeaderTitleView();
    }

    private void updateHeaderTitleView(){
        // Before the dialog exists, the title is only stored; showCalender applies it after
        // building the views.
        if(dialog == null) {
            return;
        }
        boolean isValidTitle = StringUtils.isValid(headerTitle);
        TextView headerTitleTextView = ((TextView) dialog.findViewById(R.id.dialog_title));
        // An invalid title hides the title and separator but leaves the old text in the view.
        if(isValidTitle) {
            headerTitleTextView.setText(headerTitle);
        }
        headerTitleTextView.setVisibility(isValidTitle ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.dialog_separator).setVisibility(isValidTitle ? View.VISIBLE : View.GONE);
    }

    public void refreshBlockDatesIfRequired(){
        if(showBlockDates && !isCallingBlockedDates){
            isCallingBlockedDates = true;
            callCalendarDatesApi();
        }
    }

    /**
     * Displays calendar dialog
     * @param checkinDate
     * @param checkoutDate
     * @param calendarViewType
     */
    public void showCalender(Date checkinDate,Date checkoutDate, int calendarViewType){
        // Hides a price bubble left from an earlier opening of the dialog.
        hidePriceInfoView(true);
        this.calendarViewType = calendarViewType;
        this.selectedCheckinDate = checkinDate;
        this.selectedCheckoutDate = checkoutDate;
        // Layout choices such as the duration row, labels, nights row and price bubble are made
        // only here, from the first call's view type; later calls change only the dates.
        if(dialog==null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.calendar_view);
            contentView = (ViewGroup) dialog.findViewById(R.id.calendar_content_view);
            listView = (ListView) dialog.findViewById(R.id.calenderListView);
            listView.setOnScrollListener(this);

            loadingView = (LoadingView)dialog.findViewById(R.id.loadingView);
            // A request started by the constructor may still be in flight; the spinner could not
            // be shown then because loadingView did not exist.
            if(isCallingBlockedDates) {
                loadingView.showLoading(context.getString(R.string.LOADING_FORMAT));
            }

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The footer and its progress bar are hidden, but INVISIBLE still takes space, so the
            // list ends with a blank area.
            View footerView = inflater.inflate(R.layout.list_view_footer, null, false);
            ProgressBar progressBar = (ProgressBar) footerView.findViewById(R.id.progressBar1);
            progressBar.setVisibility(View.GONE);
            footerView.setVisibility(View.INVISIBLE);
            listView.addFooterView(footerView);
            Button doneButton = (Button) (dialog.findViewById(R.id.calendar_done).findViewById(R.id.custom_button));
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dates passed on may be null when the last tap cleared an unavailable
                    // range.
                    if(listener != null){
                        listener.onCalendarChanged(selectedCheckinDate, selectedCheckoutDate);
                    }
                    CalendarDialog.this.dismiss();
                }
            });
            View durationLayout = dialog.findViewById(R.id.checkin_checkout_night_layout);
            if(calendarViewType == CALENDAR_VIEW_PRICE_VIEW){
                durationLayout.setVisibility(View.GONE);
                initializePriceView();
            }else{
                checkinTextView   = (TextView)dialog.findViewById(R.id.special_offer_checkin_text_view);
                checkoutTextView  = (TextView)dialog.findViewById(R.id.special_offer_checkout_text_view);
                noOfNights        = (TextView)dialog.findViewById(R.id.calendar_nights_text);
                TextView checkinLabelTextView = (TextView)dialog.findViewById(R.id.special_offer_checkin_label);
                TextView checkoutLabelTextView = (TextView)dialog.findViewById(R.id.special_offer_checkout_label);
                if(calendarViewType == CALENDAR_VIEW_EDIT_CALENDAR){
                    dialog.findViewById(R.id.calendar_nights_layout).setVisibility(View.GONE);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)listView.getLayoutParams();
                    layoutParams.topMargin = 0;
                    listView.setLayoutParams(layoutParams);
                    checkinLabelTextView.setText(context.getString(R.string.START_DATE_TEXT));
                    checkoutLabelTextView.setText(context.getString(R.string.END_DATE_TEXT));
                }else{
                    // The label is built by splitting CHECK_IN_TIME_AMN on spaces, passing the
                    // words to StringUtils.arrayToString with "-", and upper-casing the result;
                    // the check-out label is built the same way.
                    String checkinText = StringUtils.arrayToString(new ArrayList<String>
                            (Arrays.asList(context.getString(R.string.CHECK_IN_TIME_AMN).split(" "))), "-").toUpperCase();
                    checkinLabelTextView.setText(checkinText);
                    String checkoutText = StringUtils.arrayToString(new ArrayList<String>
                            (Arrays.asList(context.getString(R.string.CHECK_OUT_TIME_AMN).split(" "))), "-").toUpperCase();
                    checkoutLabelTextView.setText(checkoutText);
                }
            }

            calendarListAdapter = new CalendarListAdapter(context, this.selectedCheckinDate,
                    this.selectedCheckoutDate, TOTAL_MONTHS_TO_DISPLAY, this.calendarViewType);
            calendarListAdapter.setGridItemClickListener(this);
            // Every notifyDataSetChanged scrolls to the current month until the user has tapped a
            // day; the call just below is what scrolls the list on first opening.
            calendarListAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    if(!isUserInteraction) {
                        scrollToCurrentMonth();
                    }
                }
            });
            listView.setAdapter(calendarListAdapter);
            calendarListAdapter.notifyDataSetChanged();
            // An answer that came before the adapter existed could not be kept, so it is asked
            // for again.
            refreshBlockDatesIfRequired();
        }
        else{
            // On a later opening, the new dates replace the adapter's selection. If there are
            // still no day statuses, because no answer has arrived, they are requested again.
            calendarListAdapter.setCalenderData(this.selectedCheckinDate, this.selectedCheckoutDate);
            if(calendarListAdapter.calendarData==null){
                refreshBlockDatesIfRequired();
            }
        }
        updateCalendarDialog();
        updateHeaderTitleView();
        show();
    }

    private void scrollToCurrentMonth() {
        // Posting delays setSelection until the list has laid out the new data; called directly,
        // it could act on stale rows.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(calendarListAdapter.getCurrentMonthIndex());
            }
        });
    }

    private void show(){
        if(dialog!=null) {
            dialog.show();
        }
    }

    private void dismiss(){
        if(dialog!=null) {
            dialog.dismiss();
        }
    }

    private void updateCalendarDialog() {
        if(calendarViewType == CALENDAR_VIEW_PRICE_VIEW){
            return;
        }
        Date checkinDate;
        Date checkoutDate;
        // In edit mode, a start date with no end yet shows the same date in both labels.
        if(calendarViewType == CALENDAR_VIEW_EDIT_CALENDAR && selectedCheckoutDate == null){
            checkinDate = checkoutDate = selectedCheckinDate;
        }else{
            checkinDate = selectedCheckinDate;
            checkoutDate = selectedCheckoutDate;
        }
        String checkinText = Utility.convertDateToString(checkinDate, context.getString(R.string.date_format_month_day_year));
        checkinTextView.setText(checkinText);
        String checkoutText = Utility.convertDateToString(checkoutDate, context.getString(R.string.date_format_month_day_year));
        checkoutTextView.setText(checkoutText);
        if(calendarViewType == CALENDAR_VIEW_EDIT_CALENDAR){
            return;
        }

        // A null label text stands for a missing date, and the nights row then prompts for the
        // first date still missing.
        if(checkinText == null){
            noOfNights.setText(context.getString(R.string.SELECT_CHECKIN_DATE));
        }else if(checkoutText == null){
            noOfNights.setText(context.getString(R.string.SELECT_CHECKOUT_DATE));
        }else {
            // Nights are counted from the selected dates, not from the display copies above.
            noOfNights.setText(Utility.getNights(selectedCheckinDate, selectedCheckoutDate, context));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // this flag for tracking items selected via user interaction
        isUserInteraction = true;
        // Only taps on a day cell inside a month grid are handled. The grid's view id is passed to
        // getGridDate to get the month, and the cell's view id is passed to getDateWithDay to get
        // the date.
        if (adapterView.getAdapter() instanceof CalendarGridAdapter){
            Log.v("onItemClick","CalendarListAdapter position-  "+ position+"id - "+ id+"row - "+view.getId());
            ViewParent parent = view.getParent();
            if ( parent instanceof GridView){
                int id1 = ((GridView) parent).getId();
                int id2 = view.getId();
                Log.v("GridView","id -"+ id1);
                Date clickedGridDate =  calendarListAdapter.getGridDate(id1);
                Date clickedDate = Utility.getDateWithDay(clickedGridDate, id2, context);

                // The price bubble is placed before updateCalendar replaces the selection with the
                // tapped date.
                if(calendarViewType == CALENDAR_VIEW_PRICE_VIEW){
                    String price = calendarListAdapter.priceOnGridDate(clickedGridDate, id2);
                    showPriceView(view, price);
                }
                updateCalendar(clickedDate);
            }
        }

    }

    private void initializePriceView(){
        // The bubble is inflated and added to the content view once, hidden, and then only moved
        // and shown or hidden.
        if(priceInfoview == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            priceInfoview = inflater.inflate(R.layout.calendar_price_info_view, null, false);
            priceTextView = (TextView) priceInfoview.findViewById(R.id.calendar_price_info);
            contentView.addView(priceInfoview);
            hidePriceInfoView(true);
        }
    }

    private void showPriceView(View view, String price){
        hidePriceInfoView(false);
        priceTextView.setText(price);
        int[] locations = new int[2];
        view.getLocationInWindow(locations);
        float width = view.getWidth();
        float contentWidth = contentView.getWidth();
        float priceViewWidth = priceTextView.getWidth();
        // There are three placements: at the cell's left edge if half the bubble would pass the
        // left side, right-aligned to the cell if it would pass the content width, and centred
        // otherwise. Example: cell x 500, width 100, bubble 120, content 1080 gives
        // 500+(100-120)/2-20 = 480; cell x 10 gives 10-20 = -10.
        if((locations[0])-priceViewWidth/2.0f < 0) {
            priceInfoview.setX(locations[0]-20);
        }else if((locations[0])+width +priceViewWidth/2.0f > contentWidth){
            priceInfoview.setX((float) (locations[0])+width-priceViewWidth - 20);
        }else{
            priceInfoview.setX((float) (locations[0])+(width -priceViewWidth)/2.0f - 20);
        }
        // The bubble sits above the cell: cell y minus bubble height, minus 16, minus 20.
        priceInfoview.setY((float) (locations[1]-(priceTextView.getHeight()+16) - 20));
    }

    private void hidePriceInfoView(boolean hide){
        if(priceInfoview!=null) {
            // INVISIBLE keeps the bubble's size measured for the next placement; before the bubble
            // is inflated, this does nothing.
            priceInfoview.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // hide price view
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
            hidePriceInfoView(true);
        }

    }



    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * With both dates set, or in price view, a tap starts a new range. With only a check-in, a
     * later tap becomes the check-out; an earlier or equal tap becomes the check-in, and the old
     * check-in becomes the check-out. With only a check-out, a later tap becomes the check-out,
     * and the old one becomes the check-in. Example: check-in on the 10th, tap the 14th gives
     * 10–14; tap the 7th instead gives 7–10.
     */
    private void updateCalendar(Date clickedDate){
        boolean isValidDates = true;
        boolean shouldUnblockDates = true;
        if(calendarViewType == CALENDAR_VIEW_PRICE_VIEW){
            selectedCheckinDate  = clickedDate;
            selectedCheckoutDate = null;
        }else if(selectedCheckinDate!=null && selectedCheckoutDate!=null){
            selectedCheckinDate  = clickedDate;
            selectedCheckoutDate = null;
        }else if(selectedCheckinDate == null && selectedCheckoutDate == null){
            selectedCheckinDate  = clickedDate;
        }else if(selectedCheckinDate == null) {
            if(clickedDate.after(selectedCheckoutDate)) {
                selectedCheckinDate  = selectedCheckoutDate;
                selectedCheckoutDate = clickedDate;
            }else{
                selectedCheckinDate  = clickedDate;
            }
            // Availability is checked only once two dates are set; a failed check clears both
            // dates and shows a toast.
            isValidDates = calendarListAdapter.isValidDates(selectedCheckinDate, selectedCheckoutDate, context);
        }else{
            if(clickedDate.after(selectedCheckinDate)) {
                selectedCheckoutDate  = clickedDate;
                shouldUnblockDates    = false;
            }else{
                selectedCheckoutDate = selectedCheckinDate;
                selectedCheckinDate  = clickedDate;
            }
            isValidDates = calendarListAdapter.isValidDates(selectedCheckinDate, selectedCheckoutDate, context);
        }
        if(!isValidDates){
            selectedCheckinDate=null;
            selectedCheckoutDate=null;
            Utility.showToast(context, context.getString(R.string.MSG_DATES_NOT_AVAILABLE), true);
        }
        // unblockDay is kept only when a later tap has just completed a range; every other tap
        // clears it.
        if(shouldUnblockDates && calendarListAdapter.calendarData!=null) {
            calendarListAdapter.calendarData.unblockDay = null;
        }
        updateCalendarDialog();
        // The adapter gets the final selection last, after any clearing for unavailable dates.
        calendarListAdapter.setCalenderData(selectedCheckinDate, selectedCheckoutDate);
    }

    private void callCalendarDatesApi() {
        // With no listing id, no request is sent; the caller has already set
        // isCallingBlockedDates, so later refreshes also skip.
        if(!StringUtils.isValid(listingId)){
            Log.e("callCalendarDatesApi", "listingId Can Not be NULL !!!");
            return;
        }
        if(loadingView != null) {
            loadingView.showLoading(context.getString(R.string.LOADING_FORMAT));
        }
        String url = context.getResources().getString(R.string.api_calendar_listing);

        ApiManager apiManager = ApiManager.getInstance();
        // ApiManager is a shared instance, so params left from another request are cleared before
        // these are set.
        apiManager.clearParams();
        apiManager.setParam(context.getString(R.string.key_client_id), context.getString(R.string.value_client_id));
        apiManager.setParam(context.getString(R.string.key_listingid), listingId);
        apiManager.setParam("months_to_fetch", Integer.toString(TOTAL_MONTHS_TO_DISPLAY));
        apiManager.setParam("month", Integer.toString(Utility.getMonth(selectedCheckinDate)));
        apiManager.setParam("year", Integer.toString(Utility.getYear(selectedCheckinDate)));
        apiManager.fetchData(onCalendarApiCallSuccess(), onCalendarApiCallFailure(), CalendarData.class, url, Request.Method.POST, true);
    }

    //*** Calendar dates api call success method ***//
    private Response.Listener<CalendarData> onCalendarApiCallSuccess() {
        return new Response.Listener<CalendarData>() {
            @Override
            public void onResponse(CalendarData calendarData) {
                Log.v("Conversation", "Good");
                if (!Utility.isShowing(CalendarDialog.this)) {
                    return;
                }
                // Clearing the flag lets a later showCalender request the statuses again if the
                // adapter still has none.
                isCallingBlockedDates = false;
                // If fetchStatus is false, or the dialog has not been shown yet, the day statuses
                // are left as they were, but the spinner is still hidden.
                if(calendarData.fetchStatus && calendarListAdapter != null){
                    // updating blocking status
                    calendarListAdapter.setCalendarDayStatus(calendarData);
                }
                if(loadingView != null) {
                    loadingView.hideLoading();
                }

            }
        };
    }

    //*** Calendar dates api call failure method ***//
    private Response.ErrorListener onCalendarApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Conversation-" + error.getMessage(), error.toString());
                if (!Utility.isShowing(CalendarDialog.this)) {
                    return;
                }
                // A failure clears the flag and hides the spinner, so the next showCalender with
                // no day statuses tries again.
                isCallingBlockedDates = false;
                if(loadingView!=null){
                    loadingView.hideLoading();
                }
                Utility.showNetworkErrorMessage(context);
            }
        };
    }

}
