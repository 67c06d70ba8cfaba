/*
 * Shows a dialog with a vertical list of month grids for picking dates, in one of three modes held
 * in calendarViewType: availability (0), edit listing (1) or search/booking (2). The static
 * factories put the mode, the dates as formatted strings, the listing id and flags into the
 * arguments Bundle, and onCreateView reads them back, builds the CalendarViewAdapter and wires the
 * Done button, which hands the current check-in and checkout to the listener. A tapped day arrives
 * through onItemClick, which turns grid and cell ids into a date and passes it to updateCalendar.
 * updateCalendar moves the selection through its states and refreshes both the header text and the
 * adapter. When blocked dates are wanted, a listing calendar request goes out through the shared
 * ApiManager, and its response fills the adapter with day statuses.
 */
package com.obravan.main.calender;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obravan.main.R;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.InitData;
import com.obravan.models.api.calendar.CalendarData;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;
import com.obravan.views.LoadingView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Passed to CalendarViewAdapter as this, so the month grids can send day taps back to onItemClick.
 */
public class CalendarDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private RecyclerView calendarRecyclerView;
    private CalendarViewAdapter calendarViewAdapter;

    /**
     * Read from key_day_blocked; when true, refreshBlockDatesIfRequired fetches day statuses for
     * listingId. The search factory sets it false and the other three set it true.
     */
    private boolean showBlockDates = false;
    private CalendarDialog.OnCalendarChangeListener calendarChangeListener;

    private LoadingView loadingView;

    /**
     * Set true just before the request is sent and cleared by the success or error callback, so
     * refreshBlockDatesIfRequired does not start a second request while one is in flight.
     */
    private boolean isCallingBlockedDates;
    private String listingId;

    // 0: availability, 1: edit listing, 2: search / booking
    private int calendarViewType = 2;
    /**
     * Number of months used both for the adapter and as months_to_fetch when the server-provided
     * window is 0, and always in edit mode.
     */
    private static final int DEFAULT_CALENDAR_SEARCH_WINDOW = 12;

    private TextView checkinTextView;
    private TextView checkoutTextView;
    /**
     * Current selection; null means not chosen yet. In availability mode the checkout stays null,
     * because each tap only sets the check-in.
     */
    private Date selectedCheckinDate;
    private Date selectedCheckoutDate;
    private TextView noOfNights;
    private TextView priceTextView;
    /**
     * Inflated only in availability mode, so it is null in the other modes; hidePriceInfoView
     * checks for that.
     */
    private View priceInfoview;
    private ViewGroup contentView;
    /**
     * Sent to the API as use_listing_currency; only the availability factory sets it, and
     * otherwise it stays false.
     */
    private boolean useListingCurrency;

    /**
     * Search mode has no listing id and sets key_day_blocked to false, so no calendar request is
     * made. Dates go through the slash month/day/year format and onCreateView parses them back
     * with the same format.
     */
    public static CalendarDialogFragment newSearchCalendarInstance(Context context,
                                                                   Date checkinDate, Date checkoutDate,
                                                                   CalendarDialog.OnCalendarChangeListener calendarChangeListener) {

        CalendarDialogFragment calendarDialogFragment = new CalendarDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(context.getString(R.string.key_day_blocked), false);
        String dateFormat = context.getString(R.string.date_format_month_day_year_with_slash);
        bundle.putString(context.getString(R.string.key_checkin_date), Utility.convertDateToString(checkinDate, dateFormat));
        bundle.putString(context.getString(R.string.key_checkout_date), Utility.convertDateToString(checkoutDate, dateFormat));
        bundle.putInt(context.getString(R.string.key_user_type), 2);

        calendarDialogFragment.setArguments(bundle);
        calendarDialogFragment.setOnCalendarChangeListener(calendarChangeListener);
        return calendarDialogFragment;
    }

    /**
     * Availability mode passes no dates and sets no listener, so Done only dismisses the dialog.
     * The title travels under key_message and shows as the dialog heading.
     */
    public static CalendarDialogFragment newAvailabilityCalendarInstance(Context context, String listingId, String title, boolean useListingCurrency) {

        CalendarDialogFragment calendarDialogFragment = new CalendarDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString(context.getString(R.string.key_listingid), listingId);
        bundle.putBoolean(context.getString(R.string.key_day_blocked), true);
        bundle.putInt(context.getString(R.string.key_user_type), 0);
        bundle.putString(context.getString(R.string.key_message), title);
        bundle.putBoolean(context.getString(R.string.key_use_listing_currency), useListingCurrency);

        calendarDialogFragment.setArguments(bundle);
        return calendarDialogFragment;
    }

    /**
     * Uses the same mode (2) as search, but adds a listing id and asks for blocked dates, so that
     * listing's day statuses are fetched.
     */
    public static CalendarDialogFragment newBookingCalendarInstance(Context context,
                                                                    Date checkinDate,
                                                                    Date checkoutDate, String listingId,
                                                                    CalendarDialog.OnCalendarChangeListener calendarChangeListener) {

        CalendarDialogFragment calendarDialogFragment = new CalendarDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString(context.getString(R.string.key_listingid), listingId);
        bundle.putBoolean(context.getString(R.string.key_day_blocked), true);
        String dateFormat = context.getString(R.string.date_format_month_day_year_with_slash);
        bundle.putString(context.getString(R.string.key_checkin_date), Utility.convertDateToString(checkinDate, dateFormat));
        bundle.putString(context.getString(R.string.key_checkout_date), Utility.convertDateToString(checkoutDate, dateFormat));
        bundle.putInt(context.getString(R.string.key_user_type), 2);

        calendarDialogFragment.setArguments(bundle);
        calendarDialogFragment.setOnCalendarChangeListener(calendarChangeListener);
        return calendarDialogFragment;
    }


    /**
     * Edit mode (1) relabels the header as start and end dates, hides the night count and always
     * uses the default 12-month window.
     */
    public static CalendarDialogFragment newEditListingCalendarInstance(Context context,
                                                                    Date checkinDate,
                                                                    Date checkoutDate, String listingId,
                                                                    CalendarDialog.OnCalendarChangeListener calendarChangeListener) {

        CalendarDialogFragment calendarDialogFragment = new CalendarDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString(context.getString(R.string.key_listingid), listingId);
        bundle.putBoolean(context.getString(R.string.key_day_blocked), true);
        String dateFormat = context.getString(R.string.date_format_month_day_year_with_slash);
        bundle.putString(context.getString(R.string.key_checkin_date), Utility.convertDateToString(checkinDate, dateFormat));
        bundle.putString(context.getString(R.string.key_checkout_date), Utility.convertDateToString(checkoutDate, dateFormat));
        bundle.putInt(context.getString(R.string.key_user_type), 1);

        calendarDialogFragment.setArguments(bundle);
        calendarDialogFragment.setOnCalendarChangeListener(calendarChangeListener);
        return calendarDialogFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View calenderFragmentView = inflater.inflate(R.layout.calendar_fragment, container);
        loadingView = (LoadingView) calenderFragmentView.findViewById(R.id.loadingView);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        String title = null;
        // Reset before reading the arguments, so a fragment created without arguments still leaves
        // it false.
        this.useListingCurrency = false;
        Bundle arguments = getArguments();
        if (arguments != null) {
            listingId = arguments.getString(getString(R.string.key_listingid));
            showBlockDates = arguments.getBoolean(getString(R.string.key_day_blocked));
            String checkinDateStr = arguments.getString(getString(R.string.key_checkin_date), null);
            if (checkinDateStr != null) {
                selectedCheckinDate = Utility.convertStringToDate(checkinDateStr, getString(R.string.date_format_month_day_year_with_slash));
            }
            String checkoutDateStr = arguments.getString(getString(R.string.key_checkout_date), null);
            if (checkoutDateStr != null) {
                selectedCheckoutDate = Utility.convertStringToDate(checkoutDateStr, getString(R.string.date_format_month_day_year_with_slash));
            }

            useListingCurrency = arguments.getBoolean(getString(R.string.key_use_listing_currency), false);

            // Falls back to search/booking mode when no mode was stored.
            calendarViewType = arguments.getInt(getString(R.string.key_user_type), 2);
            title = arguments.getString(getString(R.string.key_message));
        }

        // Only the availability factory passes a title. A title that is present but fails
        // StringUtils.isValid hides both the title and its separator.
        if (title != null) {
            boolean isDialogTitleValid = StringUtils.isValid(title);

            TextView dialogTitle = (TextView) calenderFragmentView.findViewById(R.id.dialog_title);
            if (dialogTitle != null) {
                dialogTitle.setText(title);
                dialogTitle.setVisibility(isDialogTitleValid ? View.VISIBLE : View.GONE);
            }

            View dialogSeparator = calenderFragmentView.findViewById(R.id.dialog_separator);
            if (dialogSeparator != null) {
                dialogSeparator.setVisibility(isDialogTitleValid ? View.VISIBLE : View.GONE);
            }
        }

        calendarRecyclerView = (RecyclerView) calenderFragmentView.findViewById(R.id.calender_recycler_view);
        if (calendarRecyclerView != null) {
            calendarRecyclerView.setHasFixedSize(false);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            calendarRecyclerView.setLayoutManager(linearLayoutManager);

            // The adapter receives the preselected dates, the month window and the mode, so it can
            // draw the initial range and size the month list.
            calendarViewAdapter = new CalendarViewAdapter(this, selectedCheckinDate, selectedCheckoutDate, getCalendarSearchWindow(calendarViewType), calendarViewType);
            calendarRecyclerView.setAdapter(calendarViewAdapter);

            // Posted so the scroll runs after the RecyclerView has laid out its items.
            scrollToCurrentMonth();

            calendarRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Only in availability mode: dragging hides the price popup, since it is
                    // placed at the tapped cell's position and would stay behind as the list
                    // scrolls.
                    if(calendarViewType == 0){
                        if(newState == RecyclerView.SCROLL_STATE_DRAGGING){
                            hidePriceInfoView(true);
                        }
                    }
                }
            });
        }

        contentView = (ViewGroup) calenderFragmentView.findViewById(R.id.calendar_content_view);
        View calendarDone = calenderFragmentView.findViewById(R.id.calendar_done);
        // The Done button sits inside an included layout, so it is found under the calendar_done
        // container.
        Button calendarDoneButton = (Button) calendarDone.findViewById(R.id.custom_button);

        calendarDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (calendarChangeListener != null) {
                    calendarChangeListener.onCalendarChanged(selectedCheckinDate, selectedCheckoutDate);
                }
                if(Utility.isShowing(CalendarDialogFragment.this)){
                    dismiss();
                }
            }
        });

        View checkinCheckoutNightView = calenderFragmentView.findViewById(R.id.checkin_checkout_night_layout);
        // Availability mode has no check-in/checkout header. Instead it adds a floating price view
        // to contentView, which must already be looked up (it is, above) because
        // initializePriceView adds to it.
        if(calendarViewType == 0){
            checkinCheckoutNightView.setVisibility(View.GONE);
            priceInfoview = inflater.inflate(R.layout.calendar_price_info_view, null, false);
            initializePriceView();
        } else {
            checkinTextView = (TextView) calenderFragmentView.findViewById(R.id.special_offer_checkin_text_view);
            checkoutTextView = (TextView) calenderFragmentView.findViewById(R.id.special_offer_checkout_text_view);
            noOfNights = (TextView) calenderFragmentView.findViewById(R.id.calendar_nights_text);

            TextView checkinLabel = (TextView) calenderFragmentView.findViewById(R.id.special_offer_checkin_label);
            TextView checkoutLabel = (TextView) calenderFragmentView.findViewById(R.id.special_offer_checkout_label);

            if (calendarViewType == 1) {
                View noOfNightsLayout = calenderFragmentView.findViewById(R.id.calendar_nights_layout);
                noOfNightsLayout.setVisibility(View.GONE);

                checkinLabel.setText(getString(R.string.START_DATE_TEXT));
                checkoutLabel.setText(getString(R.string.END_DATE_TEXT));
            } else {
                // The check-in and check-out label strings are split on spaces, rejoined by
                // StringUtils.arrayToString with "-" as the separator, and upper-cased.
                ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(getString(R.string.CHECK_IN_TIME_AMN).split(" ")));
                checkinLabel.setText(StringUtils.arrayToString(arrayList, "-").toUpperCase());
                arrayList = new ArrayList<String>(Arrays.asList(getString(R.string.CHECK_OUT_TIME_AMN).split(" ")));
                checkoutLabel.setText(StringUtils.arrayToString(arrayList, "-").toUpperCase());
            }
        }

        // Fills the header from the preselected dates first, then starts the day-status request if
        // this mode needs one.
        updateCalendarDialog();
        refreshBlockDatesIfRequired();
        return calenderFragmentView;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // The no-title feature is requested on the window before the dialog's content is set, as
        // Window requires.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only taps from grids backed by a CalendarGridAdapter are handled. The parent GridView's
        // id is the key for the month's date from the adapter, and the cell's own id is used as
        // the day within that month.
        if (parent.getAdapter() instanceof CalendarGridAdapter) {
            Log.v("onItemClick", "CalendarListAdapter position-  " + position + "id - " + id + "row - " + view.getId());
            ViewParent viewParent = view.getParent();
            if (viewParent instanceof GridView) {
                int id1 = ((GridView) viewParent).getId();
                int id2 = view.getId();
                Log.v("GridView", "id -" + id1);
                Date gridDate = calendarViewAdapter.getGridDate(id1);
                Date selectedDate = Utility.getDateWithDay(gridDate, id2, getActivity());
                // In availability mode, the price for the tapped day is shown in a popup above the
                // cell before the selection is updated.
                if(calendarViewType == 0){
                    String price = calendarViewAdapter.priceOnGridDate(gridDate, id2);
                    showPriceView(view, price);
                }
                updateCalendar(selectedDate);
            }
        }
    }

    /**
     * Uses the window from InitData unless it is 0 or the mode is edit (1). Example: InitData
     * gives 6, so mode 2 gets 6 while mode 1 gets 12; InitData gives 0, so every mode gets 12.
     */
    private int getCalendarSearchWindow(int type){
        int calendar_search_window = InitData.getCalendarSearchWindow(getActivity());
        if(calendar_search_window == 0 || type == 1){
            calendar_search_window = DEFAULT_CALENDAR_SEARCH_WINDOW;
        }
        return calendar_search_window;
    }

    /**
     * Refresh calendar dates if requires
     */
    public void refreshBlockDatesIfRequired() {
        // Public so it can be called again from outside. It does nothing when blocked dates were
        // not requested or a request is already running.
        if (!showBlockDates || isCallingBlockedDates) return;
        callCalendarDatesApi();
    }

    public void setOnCalendarChangeListener(CalendarDialog.OnCalendarChangeListener calendarChangeListener) {
        this.calendarChangeListener = calendarChangeListener;
    }

    /**
     * Scrolls to the month index the adapter reports as current, so the dialog opens on it rather
     * than on the first month.
     */
    private void scrollToCurrentMonth(){
        calendarRecyclerView.post(new Runnable() {
            public void run() {
                calendarRecyclerView.scrollToPosition(calendarViewAdapter.getCurrentMonthIndex());
            }
        });
    }

    /**
     * Adds the price view to the content area once and starts it hidden; showPriceView only moves
     * it and toggles its visibility.
     */
    private void initializePriceView(){
        if(priceInfoview != null){
            priceTextView = (TextView) priceInfoview.findViewById(R.id.calendar_price_info);
            contentView.addView(priceInfoview);
            hidePriceInfoView(true);
        }
    }

    /**
     * Places the popup over the tapped cell, shifted 20px left and 20px up, and clamps it at the
     * left and right edges. Example: cell x=100, cell width 40, popup width 80, content width
     * 1000. Then x=60 is not below 0 and 100+40+40=180 does not exceed 1000, so the centred branch
     * sets X to 100+(40-80)/2-20=60.
     */
    private void showPriceView(View view, String price){
        hidePriceInfoView(false);
        priceTextView.setText(price);
        int[] location = new int[2];
        view.getLocationInWindow(location);

        float viewWidth = view.getWidth();
        float viewWindowWidth = contentView.getWidth();
        float popupWidth = priceTextView.getWidth();
        float x = location[0] - popupWidth/2;

        if(x< 0){
            priceInfoview.setX(location[0] - 20);
        } else if((location[0] + viewWidth + popupWidth/2) > viewWindowWidth){
            priceInfoview.setX(location[0] + viewWidth - popupWidth - 20);
        } else {
            priceInfoview.setX(location[0] + (viewWidth - popupWidth)/2 - 20);
        }
        // Lifts the popup by its text height plus 16, then another 20, so it sits above the cell's
        // top edge.
        priceInfoview.setY(location[1] - (priceTextView.getHeight() + 16) - 20);
    }

    /**
     * true hides the popup with INVISIBLE, so it keeps its size for the next placement; false
     * shows it.
     */
    private void hidePriceInfoView(boolean flag){
        if(priceInfoview != null) priceInfoview.setVisibility(flag ? View.INVISIBLE : View.VISIBLE);
    }

    private void updateCalendarDialog() {
        // Availability mode never looks up the header views, so they are null here and must not be
        // touched.
        if(calendarViewType == 0) return;

        Date checkinDate;
        Date checkoutDate;

        // In edit mode with only a start date picked, the end field shows the same date instead of
        // staying empty.
        if (calendarViewType == 1 && selectedCheckoutDate == null) {
            checkinDate = selectedCheckinDate;
            checkoutDate = selectedCheckinDate;
        } else {
            checkinDate = selectedCheckinDate;
            checkoutDate = selectedCheckoutDate;
        }

        String checkinDateText = Utility.convertDateToString(checkinDate, getString(R.string.date_format_month_day_year));
        checkinTextView.setText(checkinDateText);
        String checkoutDateText = Utility.convertDateToString(checkoutDate, getString(R.string.date_format_month_day_year));
        checkoutTextView.setText(checkoutDateText);

        // The night count is shown outside edit mode only. It prompts for whichever date is still
        // missing, based on whether its formatted text is null, and otherwise shows
        // Utility.getNights.
        if (calendarViewType != 1) {
            if (checkinDateText == null) {
                noOfNights.setText(getString(R.string.SELECT_CHECKIN_DATE));
            } else if (checkoutDateText == null) {
                noOfNights.setText(getString(R.string.SELECT_CHECKOUT_DATE));
            } else {
                noOfNights.setText(Utility.getNights(selectedCheckinDate, selectedCheckoutDate, getActivity()));
            }
        }
    }

    /**
     * Runs one selection step per tap. Availability mode and a full range both restart with the
     * tapped day as the check-in. With only a check-in, a later tap becomes the checkout and an
     * earlier or equal tap swaps them: check-in on the 10th and a tap on the 5th gives 5th to
     * 10th. With no dates, the tap becomes the check-in.
     */
    private void updateCalendar(Date selectedDate) {
        boolean validDates = true;
        boolean checkinChanged = false;

        if (calendarViewType == 0) {
            selectedCheckinDate = selectedDate;
            selectedCheckoutDate = null;
            checkinChanged = true;
        } else if (selectedCheckinDate != null && selectedCheckoutDate != null) { // Both of them already selected.. User is trying to select new date range
            selectedCheckinDate = selectedDate;
            selectedCheckoutDate = null;
            checkinChanged = true;
        } else if (selectedCheckinDate != null || selectedCheckoutDate != null) { // Comes here if either checkin or checkout is selected
            if (selectedCheckinDate == null) { // Checkin not set selectedCheckoutDate is set
                // Only the checkout is set; a later tap makes the old checkout the check-in and
                // the tap the new checkout, so the range stays in order.
                if(selectedDate.after(selectedCheckoutDate)){
                    selectedCheckinDate = selectedCheckoutDate;
                    selectedCheckoutDate = selectedDate;
                } else {
                    selectedCheckinDate = selectedDate;
                }
                validDates = calendarViewAdapter.isValidDates(selectedCheckinDate, selectedCheckoutDate, getActivity());
                checkinChanged = true;
            } else { // Checkin set selectedCheckoutDate is not set
                // Checkin is before the clicked date then set the selectedDate as checkoutDate
                if (selectedDate.after(selectedCheckinDate)) {
                    selectedCheckoutDate = selectedDate;
                } else {
                    selectedCheckoutDate = selectedCheckinDate;
                    selectedCheckinDate = selectedDate;
                    checkinChanged = true;
                }
                // The finished range is checked by the adapter; checkinChanged stays false when
                // only the checkout was added.
                validDates = calendarViewAdapter.isValidDates(selectedCheckinDate, selectedCheckoutDate, getActivity());
            }
        } else { // Neither date selected yet
            selectedCheckinDate = selectedDate;
            checkinChanged = true;
        }

        // An unavailable range clears both dates and shows a toast, so the next tap starts a new
        // selection.
        if (!validDates) {
            selectedCheckinDate = null;
            selectedCheckoutDate = null;
            Utility.showToast(getActivity(), getString(R.string.MSG_DATES_NOT_AVAILABLE), true);
        }

        // Whenever the check-in moved, unblockDay is cleared on the adapter's calendar data before
        // the adapter gets the new range.
        if(checkinChanged){
            if(calendarViewAdapter.calendarData != null){
                calendarViewAdapter.calendarData.unblockDay = null;
            }
        }

        // The header is refreshed first, then the adapter is given the new range to draw.
        updateCalendarDialog();
        calendarViewAdapter.setCalenderData(selectedCheckinDate, selectedCheckoutDate);
    }

    /*******************************************************************************
     * API Calling Stuff
     *******************************************************************************/
    private void callCalendarDatesApi() {
        // Returns without setting isCallingBlockedDates, so a later refreshBlockDatesIfRequired
        // can try again once a listing id exists.
        if (!StringUtils.isValid(listingId)) {
            Log.e("callCalendarDatesApi", "listingId Can Not be NULL !!!");
            return;
        }

        isCallingBlockedDates = true;
        if(loadingView != null) loadingView.showLoading(getString(R.string.LOADING_FORMAT));

        final String path = getResources().getString(R.string.api_calendar_listing);
        final ApiManager apiManager = ApiManager.getInstance();
        // ApiManager is a shared instance, so parameters left from an earlier request are cleared
        // before this request's parameters are set.
        apiManager.clearParams();


        apiManager.setParam(getString(R.string.key_client_id), getString(R.string.value_client_id));
        apiManager.setParam(getString(R.string.key_listingid), listingId);
        int calendarSearchWindow = getCalendarSearchWindow(calendarViewType);

        // Asks for the month window starting at the current month and year of the device clock.
        apiManager.setParam("months_to_fetch", Integer.toString(calendarSearchWindow));
        Date date = new Date();
        apiManager.setParam("month", Integer.toString(Utility.getMonth(date)));
        apiManager.setParam("year", Integer.toString(Utility.getYear(date)));

        apiManager.setParam("use_listing_currency", String.valueOf(useListingCurrency));

        apiManager.fetchData(onCalendarApiCallSuccess(), onCalendarApiCallFailure(), CalendarData.class, path, 1, true);

    }

    private Response.Listener<CalendarData> onCalendarApiCallSuccess() {
        return new Response.Listener<CalendarData>() {
            @Override
            public void onResponse(CalendarData calendarData) {
                Log.v("Conversation", "Good");
                // Responses that arrive after the dialog is no longer showing are dropped before
                // any view is touched.
                if (!Utility.isShowing(CalendarDialogFragment.this)) return;
                isCallingBlockedDates = false;
                // A response whose fetchStatus is false is handled like a failed request: the
                // month list is hidden and the network error message is shown.
                if(calendarData.fetchStatus){
                    calendarRecyclerView.setVisibility(View.VISIBLE);
                    calendarViewAdapter.setCalendarDayStatus(calendarData);
                    if(loadingView != null) loadingView.hideLoading();
                } else {
                    calendarRecyclerView.setVisibility(View.INVISIBLE);
                    if(loadingView != null) loadingView.showNetworkErrorMessage(getString(R.string.ERROR_NETWORK_CONNECTION), "");
                }


            }
        };
    }

    private Response.ErrorListener onCalendarApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("Conversation-" + volleyError.getMessage(), volleyError.toString());
                // On failure the month list is hidden rather than shown without day statuses, and
                // the loading view shows the network error message.
                if (!Utility.isShowing(CalendarDialogFragment.this)) return;
                isCallingBlockedDates = false;
                calendarRecyclerView.setVisibility(View.INVISIBLE);
                if(loadingView != null) loadingView.showNetworkErrorMessage(getString(R.string.ERROR_NETWORK_CONNECTION), "");
            }
        };
    }
}
