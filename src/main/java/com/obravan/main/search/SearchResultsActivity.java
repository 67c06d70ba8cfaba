/*
 * Runs a paged search for listings and shows the results, with a header for dates and guests, a
 * horizontal filter bar, a reusable filter dialog and a jump to a map screen. initialize gathers
 * the search arguments, cached results and filter values from the intent, a static holder and
 * saved state, wires the views, and can fire the first request. Each change of dates, guests or
 * filters records the new values through notifyFilterDataChanged and reloads page 1 via
 * loadNewListingData, searchListings and searchListingsApiCall, which fills the shared ApiManager
 * parameters from arguments and filter. Responses are matched to the latest request by a counter,
 * merged page by page into searchListingsData, and passed to the overridable renderScreen. A local
 * broadcast receiver, registered at the end of initialize and removed in onDestroy, forwards
 * favourite changes to updateFavouritesListingIds.
 */
package com.obravan.main.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obravan.analytics.Analytics;
import com.obravan.firebase.fir_models.FavouritesListing;
import com.obravan.firebase.fir_models.RecentSearch;
import com.obravan.main.R;
import com.obravan.main.calender.CalendarDialog;
import com.obravan.main.calender.CalendarDialogFragment;
import com.obravan.main.common.HAActivity;
import com.obravan.main.listings.ListingActivity;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.BoundingBox;
import com.obravan.models.api.SearchListing;
import com.obravan.models.api.SearchListingsData;
import com.obravan.models.api.search.Amenity;
import com.obravan.models.api.search.RoomType;
import com.obravan.models.api.search.SavedRecentSearch;
import com.obravan.models.api.search.SizeType;
import com.obravan.models.api.search.SortOption;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;
import com.obravan.views.ClearEditText;
import com.obravan.views.ErrorView;
import com.obravan.views.LoadingView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Base screen whose hooks resetSearchField, renderScreen and updateFavouritesListingIds are empty
 * here, so a subclass draws the actual results; this class listens for the calendar, filter list,
 * filter dialog, list fragment and guest spinner callbacks itself.
 */
public class SearchResultsActivity extends HAActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, CalendarDialog.OnCalendarChangeListener,
        SearchListFragment.SearchListFragmentListener, FilterListAdapter.FilterListAdapterListener,
        FilterDialog.FilterDialogListener {

    private static final String TAG = "SEARCH_LISTINGS_ACT";
    /**
     * Bundle key under which onSaveInstanceState stores the loaded results, so initialize can
     * restore them without a new request.
     */
    private static final String KEY_SEARCH_DATA = "SEARCH_DATA";
    /**
     * Held as a string because it goes straight to setParam as the per_page value of every
     * request.
     */
    private static final String SEARCH_PAGE_SIZE = "50";

    protected View searchFragmentContainer;
    protected SearchFragment searchFragment;
    private LoadingView loadingView;
    private ErrorView errorView;

    protected FilterListAdapter filterListAdapter;
    protected FilterDialog filterDialog;

    /**
     * Results collected so far across pages; null means the next successful response replaces it
     * instead of being appended to it.
     */
    protected SearchListingsData searchListingsData;
    /**
     * Check-in and check-out as parsed from arguments or picked in the calendar; either may be
     * null, and the header keeps its placeholder text then.
     */
    protected Date selectedCheckinDate;
    protected Date selectedCheckoutDate;

    private ApiManager apiManager;
    private AppBarLayout appBarLayout;
    private LinearLayout searchHeader;
    private TextView checkInTextView;
    private TextView checkOutTextView;
    private TextView guestsValue;
    private TextView guestsLabel;
    private Spinner guestSpinner;
    private Button resetFilterButton;
    /**
     * Handed to FilterDialog on creation and on each reuse in showFilterOptions.
     */
    protected boolean showSortOptions = true;
    /**
     * Current search values; searchListingsApiCall returns without a request while this is null.
     */
    protected SavedRecentSearch arguments = null;
    /**
     * Guest count used when arguments carries none; onItemSelected is the only place that changes
     * it.
     */
    private int selectedGuest = 1;

    private RelativeLayout filterActionBar;
    private RecyclerView filterRecyclerView;
    protected Filter filter;
    /**
     * When set, requests search by this bounding box; when null they search by the location title
     * instead.
     */
    protected LatLngBounds mapSearchBounds;


    /**
     * True from the start of a fetch until a response or error for the latest request arrives;
     * used to drop later-page requests meanwhile.
     */
    private boolean isLoading = false;
    /**
     * Incremented for each request; each listener keeps the value current when it was built and
     * ignores its result once the counter has moved on.
     */
    private int searchRequestId = 0;
    /**
     * Any favourites broadcast simply triggers updateFavouritesListingIds; the intent content is
     * not read.
     */
    private BroadcastReceiver mFirebaseFavouriteListingsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateFavouritesListingIds();
        }
    };

    // static Search Values for Sort Modes
    private static final int SORT_BY_AWESOMENESS = 0;
    private static final int SORT_BY_PRICE_LOWEST = 1;
    private static final int SORT_BY_PRICE_HIGHEST = 2;


    /**
     * With show true the search header and filter bar become GONE; with show false they are set to
     * 0, which equals View.VISIBLE, and resetSearchField runs as well. Each view is skipped when
     * the layout lacks it.
     */
    protected void showSearchResults(boolean show) {

        if (searchHeader != null) {

            int headerVisibility = 0;

            if (show) {
                headerVisibility = View.GONE;
            }

            searchHeader.setVisibility(headerVisibility);

        }

        if (filterActionBar != null) {
            int visibility = 0;

            if (show) {
                visibility = View.GONE;
            }

            filterActionBar.setVisibility(visibility);
        }

        if (!show) {
            resetSearchField();
        }

    }

    /**
     * Empty hook, called on every onResume and whenever showSearchResults is called with false.
     */
    protected void resetSearchField() {
        //Dont implement anything here
    }

    @Override
    protected boolean setTranslucentStatusBar() {
        return false;
    }

    @Override
    protected void onResume() {
        // Runs resetSearchField each time the screen returns to the foreground, after the base
        // class has resumed.
        super.onResume();
        resetSearchField();
    }



    @Override
    protected void onDestroy() {
        // The receiver is removed before super.onDestroy, and the dialog is dismissed and dropped
        // so its window is not left attached to a destroyed activity.
        unRegisterFirebaseNotification();
        if(filterDialog != null) {
            filterDialog.dismiss();
            filterDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Order matters: arguments and results first, then dates parsed from arguments, then a filter
     * built from arguments, then filter values overwritten by the intent hash and finally by the
     * saved-state hash, so saved state wins. Views are wired after that, and the request runs last
     * so it sees the final filter and bounds.
     */
    public void initialize(Bundle savedInstanceState, boolean shouldSearch) {

        loadingView = (LoadingView) findViewById(R.id.loadingView);
        errorView = (ErrorView) findViewById(R.id.errorView);

        Intent intent = getIntent();

        if (null != intent) {
            // The search values come from the key_data extra, the same key showMap uses when
            // opening the map screen.
            arguments = intent.getParcelableExtra(getString(R.string.key_data));

            // search listings data will be stored in static object if present, otherwise check for it inside intent
            if (SearchMapActivity.DataHolder.hasData()) {
                searchListingsData = SearchMapActivity.DataHolder.getData();
            } else {
                searchListingsData = intent.getParcelableExtra(getString(R.string.key_results));
            }
        }
        // Saved state overrides what the intent supplied, so after recreation the latest values
        // are used.
        if(null != savedInstanceState) {
            if (savedInstanceState.containsKey(getString(R.string.key_recent_searches_with_filters))) {
                arguments = savedInstanceState.getParcelable(getString(R.string.key_recent_searches_with_filters));
            }

            if (savedInstanceState.containsKey(KEY_SEARCH_DATA)) {
                searchListingsData = savedInstanceState.getParcelable(KEY_SEARCH_DATA);
                // Restored results are shown as they are, so no first-page request is sent even if
                // the caller asked for one.
                shouldSearch = false;
            }
        }

        if (null != arguments) {

            if (arguments.getCheckin_date() != null) {
                // Both dates use the compact year-month-day pattern without separators, the same
                // pattern setLocalParameters uses for its past-date check.
                selectedCheckinDate = Utility.convertStringToDate(arguments.getCheckin_date(), getString(R.string.date_format_year_month_day_without_separator));
            }

            if (arguments.getCheckout_date() != null) {
                selectedCheckoutDate = Utility.convertStringToDate(arguments.getCheckout_date(), getString(R.string.date_format_year_month_day_without_separator));
            }
        }

        /*
            Restore state from instance if any
         */

        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey(getString(R.string.key_recent_searches_with_filters))) {
                arguments = savedInstanceState.getParcelable(getString(R.string.key_recent_searches_with_filters));
            }



        }

        // initialize filter object
        if (filter == null) {
            // A filter already present when initialize runs is kept; otherwise one is built from
            // the current arguments, which may be null.
            filter = new Filter(this, arguments);
        }

        // update available filters with last selected values
        if (null != intent) {
            // The intent may carry the hash made by filter.generateHash on another screen;
            // updateValues applies it on top of the defaults just built.
            HashMap filterHash = (HashMap) intent.getSerializableExtra(getString(R.string.key_filter));
            if (filterHash != null) {
                filter.updateValues(filterHash);
            }

            // Missing bounds leave this null, which makes requests use the location title.
            mapSearchBounds = intent.getParcelableExtra(getString(R.string.key_search_bounds));
        }

        /*
            Restore state from instance if any
         */
        if (savedInstanceState != null) {
            // update filter
            if (savedInstanceState.containsKey(getString(R.string.key_filter))) {
                // Same hash format that onSaveInstanceState writes with generateHash, applied
                // after the intent hash so the saved one takes precedence.
                HashMap filterHash = (HashMap) savedInstanceState.getSerializable(getString(R.string.key_filter));
                if (filterHash != null) {
                    filter.updateValues(filterHash);
                }
            }

            // update map search boundaries
            if(savedInstanceState.containsKey(getString(R.string.key_search_bounds))) {
                mapSearchBounds = savedInstanceState.getParcelable(getString(R.string.key_search_bounds));
            }

        }


        appBarLayout = (AppBarLayout)findViewById(R.id.appbar);

        searchHeader = (LinearLayout) findViewById(R.id.search_header);
        if (searchHeader != null) {

            // Placeholder shown in both date sections until updateSearchHeaderData has a date to
            // show.
            String selectString = getString(R.string.SELECT_DATE).toUpperCase();

            checkInTextView = setupSearchHeaderSection(R.id.search_listings_filter_checkin, getString(R.string.CHECK_IN_TIME_AMN), selectString);
            checkOutTextView = setupSearchHeaderSection(R.id.search_listings_filter_checkout, getString(R.string.CHECK_OUT_TIME_AMN), selectString);
            // Each call returns the value TextView of its section, or null when the section or
            // field is missing; the guests value starts at "1".
            guestsValue = setupSearchHeaderSection(R.id.search_listings_filter_guests, getString(R.string.LBL_GUEST), "1");

            // Title view of the guests section, switched between singular and plural text by
            // updateSearchHeaderData.
            guestsLabel = (TextView) searchHeader.findViewById(R.id.search_listings_filter_guests).findViewById(R.id.search_listings_filter_title);

            guestSpinner = (Spinner) searchHeader.findViewById(R.id.guest_spinner);
            if (guestSpinner != null) {
                guestSpinner.setClickable(true);
                guestSpinner.setOnItemSelectedListener(this);

                //update spinner data
                ArrayList<String > guestData = Utility.getGuestMetaDataForDisplay(this);

                // Options come from Utility.getGuestMetaDataForDisplay; spinner position 0 is one
                // guest.
                ArrayAdapter<String> mAdapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, android.R.id.text1, guestData);
                mAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                guestSpinner.setAdapter(mAdapter);

                //set spinner default value
                int selectedOption = selectedGuest-1;

                if (arguments != null && arguments.getGuests() != null) {
                    // A guests value that is not a number makes parseInt throw
                    // NumberFormatException here.
                    selectedOption = Integer.parseInt(arguments.getGuests())-1;
                }

                guestSpinner.setSelection(selectedOption);
            }
        }

        /**
         * Initialize filter action bar header
         */
        filterActionBar = (RelativeLayout) findViewById(R.id.filter_action_bar);

        filterRecyclerView = (RecyclerView)findViewById(R.id.filter_recycler_view);

        // When the layout has no filter recycler view, filterListAdapter stays null and no filter
        // button listener is set.
        if(null != filterRecyclerView) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(SearchResultsActivity.this, LinearLayoutManager.HORIZONTAL, false);
            filterRecyclerView.setLayoutManager(layoutManager);

            // initialize filter adapter
            filterListAdapter = new FilterListAdapter(this, filter, this);
            filterRecyclerView.setAdapter(filterListAdapter);

            // The filter button is looked up only in this branch and used without a null check, so
            // layouts with the recycler view must also contain it.
            Button filterButton = (Button)findViewById(R.id.filter_button);
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showFilterOptions();
                }
            });
        }

        Button mapViewButton = (Button)findViewById(R.id.map_view_button);
        if(mapViewButton != null) {
            mapViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMap();
                }
            });
        }

        // Only runs when searchFragment has already been set before initialize is called; it puts
        // the capitalised location title into the search text.
        if (searchFragment != null) {
            ClearEditText clearEditText = searchFragment.getSearchEditText();
            if (clearEditText != null) {
                clearEditText.setText(StringUtils.toCapitalCase(arguments.location_title));
            }
        }

        // First page with the full-screen loading message, not the toast form.
        if (shouldSearch) {
            String message = getString(R.string.LOADING_FORMAT);
            String page = String.valueOf(1);
            searchListingsApiCall(page, message, false);
        }

        // The header is filled after the views exist, and the receiver is registered last so
        // onDestroy has something to remove.
        updateSearchHeaderData();
        registerFirebaseNotifications();


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Each value is stored only when non-null, so the containsKey checks in initialize tell
        // which ones were present.
        if (outState != null) {

            // save saved instance search search values
            if (arguments != null) {
                outState.putParcelable(getString(R.string.key_recent_searches_with_filters), arguments);
            }

            if(searchListingsData != null) {
                outState.putParcelable(KEY_SEARCH_DATA, searchListingsData);
            }

            // save filter state
            if (filter != null) {
                // The filter is saved as its hash, which initialize feeds back through
                // updateValues.
                HashMap hashFilter = filter.generateHash();
                outState.putSerializable(getString(R.string.key_filter), hashFilter);
            }

            if(mapSearchBounds != null) {
                outState.putParcelable(getString(R.string.key_search_bounds), mapSearchBounds);
            }
        }

        super.onSaveInstanceState(outState);
    }


    /**
     * Fills one header section: capitalised title, value text, and this activity as click
     * listener, so onClick can route by the section id.
     */
    private TextView setupSearchHeaderSection(int sectionId, String title, String value) {
        TextView valueField = null;
        View section = findViewById(sectionId);
        if (section != null) {
            TextView titleField = (TextView) section.findViewById(R.id.search_listings_filter_title);
            if (titleField != null) {
                titleField.setText(StringUtils.toCapitalCase(title));
            }
            valueField = (TextView) section.findViewById(R.id.search_listings_filter_value);
            if (valueField != null) {
                valueField.setText(value);
            }
            section.setOnClickListener(this);
        }
        return valueField;
    }

    /**
     * Dates are shown in the short month-day-year format. With arguments present, the label is
     * singular only for guests exactly "1", and a value of "16" is shown as "16+"; for example "4"
     * shows "4" with the plural label.
     */
    protected void updateSearchHeaderData() {
        if (selectedCheckinDate != null) {
            if (checkInTextView != null) {
                checkInTextView.setText(Utility.convertDateToString(selectedCheckinDate, getString(R.string.date_format_short_month_day_year)));
            }
        }
        if (selectedCheckoutDate != null) {
            if (checkOutTextView != null) {
                checkOutTextView.setText(Utility.convertDateToString(selectedCheckoutDate, getString(R.string.date_format_short_month_day_year)));
            }
        }

        if(null != arguments) {
            // Defaults to "1" when arguments has no guest count; without arguments the guest
            // section is left unchanged.
            String guestValue = "1";
            if(arguments.getGuests() != null) {
                guestValue = arguments.getGuests();
            }
            if(guestsLabel != null) {
                if (guestValue.compareToIgnoreCase("1") == 0) {
                    guestsLabel.setText(getString(R.string.LBL_GUEST));
                } else {
                    guestsLabel.setText(getString(R.string.LBL_GUESTS));
                }
            }

            if(guestsValue != null) {
                if(guestValue.compareToIgnoreCase("16") == 0) {
                    guestsValue.setText(guestValue + "+");
                } else {
                    guestsValue.setText(guestValue);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both date sections open the same calendar, and the guests section opens the spinner
        // dropdown instead of a dialog.
        int clickedItemId = v.getId();
        switch (clickedItemId) {
            case R.id.search_listings_filter_checkin:
            case R.id.search_listings_filter_checkout:
                showCalendar();
                break;
            case R.id.search_listings_filter_guests:
                showGuestSpinner();
                break;
            case R.id.search_mode_toggle_button:
                showMap();
                break;
        }
    }

    private void showMap() {
        // Hands over the search state: results through the static DataHolder, which initialize
        // reads before the key_results extra, and arguments, filter hash and bounds as extras.
        Intent intent = new Intent(this, SearchMapActivity.class);

        SearchMapActivity.DataHolder.setData(searchListingsData);
        intent.putExtra(getString(R.string.key_data), arguments);
        HashMap<String, Object> hashFilter = filter.generateHash();
        intent.putExtra(getString(R.string.key_filter), hashFilter);

        intent.putExtra(getString(R.string.key_search_bounds), mapSearchBounds);

        startActivityForResult(intent, 8018);
    }

    private void showCalendar() {
        // The calendar starts on the current dates, and this activity receives the picked range in
        // onCalendarChanged.
        CalendarDialogFragment calendarDialogFragment = CalendarDialogFragment.newSearchCalendarInstance(this, selectedCheckinDate, selectedCheckoutDate, this);
        // launch as dialog

        calendarDialogFragment.show(getFragmentManager(), "fragment_calendar");
    }

    private void showFilterOptions() {
        // The dialog is built once and reused; later calls push the current filter and sort flag
        // into it before showing it.
        if(filterDialog == null) {
            filterDialog = new FilterDialog(this, filter, this, showSortOptions);
        } else {
            filterDialog.setFilter(filter);
            filterDialog.setCurrentSortMode(showSortOptions);
        }
        filterDialog.show();
    }

    @Override
    public void onClickApplyFilters(){
        // Hidden rather than dismissed, so showFilterOptions can show the same dialog again.
        filterDialog.hide();

        // The selected price range is recorded only when the filter has one and arguments exists,
        // while the reload below always happens.
        if(null != filter.priceRange) {
            if( arguments != null)
                notifyFilterDataChanged(filter.priceRange.get("min_selected_value"), filter.priceRange.get("max_selected_value"), filter.priceRange.get("currency"), arguments.getGuests(), selectedCheckinDate, selectedCheckoutDate);
            
        }

        loadNewListingData();

        //update filter req
        filterListAdapter.updateFilter(filter);
        filterListAdapter.notifyDataSetChanged();
    }

    private void showGuestSpinner() {
        if (guestSpinner != null) {
            // performClick opens the spinner dropdown; its choice arrives in onItemSelected.
            guestSpinner.performClick();
        }
    }

    @Override
    public void onCalendarChanged(Date newCheckInDate, Date newCheckOutDate) {

        // a missing date on either side counts as a change
        boolean checkinChanged = true;
        if (selectedCheckinDate != null && newCheckInDate != null) {
            checkinChanged = selectedCheckinDate.compareTo(newCheckInDate) != 0;
        }

        boolean hasChanged = true;
        if (selectedCheckoutDate != null && newCheckOutDate != null) {
            hasChanged = checkinChanged || selectedCheckoutDate.compareTo(newCheckOutDate) != 0;
        } else if (selectedCheckoutDate == null && newCheckOutDate == null) {
            hasChanged = checkinChanged;
        }

        if (!hasChanged) {
            return;
        }

        // store calendar values
        selectedCheckinDate = newCheckInDate;
        selectedCheckoutDate = newCheckOutDate;

        //update filter values
        if(arguments != null) {
            // Prices and currency come from the stored arguments here, not from the filter, as
            // only the dates changed.
            notifyFilterDataChanged(arguments.getStarting_price(), arguments.getEnd_price(), arguments.getCurrency(), arguments.getGuests(), selectedCheckinDate, selectedCheckoutDate);
        }

        updateSearchHeaderData();

        // reload listings since checkin/checkout value changed

        searchListingsData = null;
        loadNewListingData();


    }

    /**
     * Resets to page 1: results cleared, the fragment in search_content told to drop its data,
     * then searchListings starts a new request.
     */
    private void loadNewListingData(){
        // reload listings from the first page

        searchListingsData = null;
        boolean asToast = false;
        // The fragment in search_content must be a SearchListFragment, or the cast throws.
        // When it is the map fragment, loading shows as a toast so the map stays usable.
        Fragment toolbarFragment = getSupportFragmentManager().findFragmentById(R.id.search_content);
        if (toolbarFragment != null) {
            ((SearchListFragment) toolbarFragment).invalidateData();
            asToast = toolbarFragment instanceof SearchMapFragment;
        }
        searchListings(1, asToast);
    }

    /**
     * Called by searchListingsApiCall after clearParams and before fetchData, and relies on
     * apiManager set there. Adds client id and language, then guests, dates and prices from
     * arguments, then amenities, size types, room types and sort from the filter.
     */
    private void setLocalParameters() {
        Filter localFilter = filter;

        apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
        apiManager.setParam("cache_lan", "en");

        if(null != arguments) {

            //People
            if (arguments.getGuests() != null) {
                apiManager.setParam("people", arguments.getGuests());
            }

            //Checkin and Checkout Dates
            if (arguments.getCheckout_date() != null && !Utility.isPastDate(arguments.getCheckout_date(), getString(R.string.date_format_year_month_day_without_separator))) {
                if (arguments.getCheckin_date() != null) {
                    apiManager.setParam(getString(R.string.key_checkin_date), arguments.getCheckin_date());
                    apiManager.setParam(getString(R.string.key_checkout_date), arguments.getCheckout_date());
                }
            }

            //Prices

            if (arguments.getCurrency() != null) {
                // A price bound is sent only when it differs from the full range edge. Example: a
                // range minimum of 10 with a starting price "10" sends nothing, while "25" with
                // currency "EUR" sends "EUR 25". A range of 0 or less falls back to the stored
                // value.
                if (arguments.getStarting_price() != null) {
                    int minRangePrice = ApiManager.getInstance().getMinSearchRange();
                    if(minRangePrice <= 0) {
                        minRangePrice = Integer.parseInt(Utility.getMin_price_range(this)); //fall back to stored range
                    }

                    if(minRangePrice != Integer.parseInt(arguments.getStarting_price())) {
                        apiManager.setParam(getString(R.string.key_starting_price), arguments.getCurrency() + " " + arguments.getStarting_price());
                    }
                }

                if (arguments.getEnd_price() != null) {
                    int maxRangePrice = ApiManager.getInstance().getMaxSearchRange();
                    if(maxRangePrice <= 0) {
                        maxRangePrice = Integer.parseInt(Utility.getMax_price_range(this)); //fall back to stored range
                    }

                    if(maxRangePrice != Integer.parseInt(arguments.getEnd_price())) {
                        apiManager.setParam(getString(R.string.key_end_price), arguments.getCurrency() + " " + arguments.getEnd_price());
                    }
                }

            }
        }

        // Only amenities marked selected contribute their server keys; with none selected the
        // parameter is left out.
        if (!localFilter.amenities.isEmpty()) {
            ArrayList<String> amenitiesServerKeys = new ArrayList<>();
            for (Amenity amenity : localFilter.amenities) {
                if (amenity.isSelected == true) {
                    amenitiesServerKeys.add(amenity.server_key);
                }
            }

            if (amenitiesServerKeys.size() > 0) {
                // The keys go in one comma-separated value, e.g. keys a, b, c give "a,b,c":
                // ApiManager encodes each value, so a hand-joined "&amenities[]=" stays in it.
                boolean firstValue = true;
                // The first key seeds the string, and the flag skips it in the loop so it is not
                // added twice.
                String amenin = amenitiesServerKeys.get(0);
                for (String amens : amenitiesServerKeys) {
                    if (firstValue == true) {
                        firstValue = false;
                        continue;
                    }

                    amenin += "," + amens;

                }

                apiManager.setParam("amenities[]", amenin);
            }
        }

        // Size types at position 0 are skipped entirely, as are values equal to the ANY text; each
        // other one becomes a parameter named by its own server_key.
        if (localFilter.sizeTypes.size() > 0) {
            for (SizeType sizeType : localFilter.sizeTypes) {
                if (sizeType.selectedPosition > 0) {
                    String sizeTypevalue = sizeType.values[sizeType.selectedPosition];
                    if (!sizeTypevalue.equalsIgnoreCase(getString(R.string.ANY_TEXT))) {
                        apiManager.setParam(sizeType.server_key, sizeTypevalue);
                    }
                }
            }
        }

        if (!localFilter.roomTypes.isEmpty()) {
            ArrayList<String> roomTypeServerKeys = new ArrayList<>();
            // Only room types marked selected contribute server keys; none selected leaves
            // room_types[] out.
            for (RoomType roomType : localFilter.roomTypes) {
                if (roomType.isSelected == true) {
                    roomTypeServerKeys.add(roomType.server_key);
                }

            }

            if (roomTypeServerKeys.size() > 0) {
                // Same joining as amenities. Keys x and y give "x,y".
                boolean firstValue = true;
                String roomtype = roomTypeServerKeys.get(0);
                for (String rooms : roomTypeServerKeys) {
                    if (firstValue == true) {
                        firstValue = false;
                        continue;
                    }

                    roomtype += "," + rooms;

                }

                apiManager.setParam("room_types[]", roomtype);
            }
        }

        // Unlike size types, sort options at position 0 are sent, because the test is
        // selectedPosition >= 0; only an ANY value is skipped. The default sort is sent only when
        // the filter has no sort options at all.
        if (!localFilter.sortOptions.isEmpty()) {

            for (SortOption sortOption : localFilter.sortOptions) {

                if(sortOption.selectedPosition >= 0) {
                    String sortTypevalue = sortOption.values[sortOption.selectedPosition];
                    if (!sortTypevalue.equalsIgnoreCase(getString(R.string.ANY_TEXT))) {
                        apiManager.setParam(sortOption.server_key, sortTypevalue);
                    }
                }

            }
        } else {
            apiManager.setParam("sort", Integer.toString(0)); //Awesomeness by default
        }

    }

    @Override
    public void searchListings(int page, boolean asToast) {
        String loadingMessage = "";
        if(1 == page) {
            searchListingsData = null;
            loadingMessage = getString(R.string.LOADING_FORMAT);
        }
        searchListingsApiCall(String.valueOf(page), loadingMessage, asToast);
    }

    @Override
    public void searchMapListings(int page, LatLngBounds bounds) {

        if(null != bounds) {
            mapSearchBounds = bounds;
        }

        if(1 == page) {
            searchListingsData = null;
        }

        searchListings(page, true);
    }

    @Override
    public void onSelectListing(SearchListing listing) {
        if (null == listing) {
            return;
        }

        Intent intent = new Intent(this, ListingActivity.class);
        // listing id
        intent.putExtra(getString(R.string.key_listingid), listing.listingId);
        intent.putExtra(getString(R.string.key_listing), listing.title);
        intent.putExtra(getString(R.string.key_coming_from_search_results), true);

        if (selectedCheckinDate != null && selectedCheckoutDate != null) {
            String checkinStr = Utility.convertDateToString(selectedCheckinDate, getString(R.string.date_format_month_day_year_with_slash));
            intent.putExtra(getString(R.string.key_checkin_date), checkinStr);
            String checkoutStr = Utility.convertDateToString(selectedCheckoutDate, getString(R.string.date_format_month_day_year_with_slash));
            intent.putExtra(getString(R.string.key_checkout_date), checkoutStr);
        }

        int guests = selectedGuest;
        if (arguments != null && arguments.getGuests() != null) {
            guests = Integer.parseInt(arguments.getGuests());
        }
        intent.putExtra(getString(R.string.key_guests), guests);

        startActivity(intent);
    }


    /**
     * page must be a numeric string, as it is parsed with parseInt in several places.
     */
    public void searchListingsApiCall(String page, String loadingMessage, boolean asToast) {

        // A later page requested while a request is in flight is dropped, not queued. A page 1
        // reload always runs, and only the latest request's response is used.
        if(isLoading && Integer.parseInt(page) != 1) {
            return;
        }

        if (errorView != null) {
            errorView.hide();
        }

        // arguments is our search values, can't make request without it
        if (arguments == null) {
            return;
        }


        // Loading and any earlier network message are handled only for page 1; later pages load
        // without an indicator.
        loadingView.setUserInteractionEnabled(false);

        if (Integer.parseInt(page) == 1) {
            loadingView.showNetworkErrorMessage("", null);
            if (asToast) {
                loadingView.showLoadingAsToast(getString(R.string.LOADING_FORMAT), false);
            } else {
                loadingView.showLoading(loadingMessage);
            }
        }

        String baseUrl = getResources().getString(R.string.api_search);
        // ApiManager is a shared singleton, which is why its parameters are cleared before each
        // request; leftovers from another request would otherwise be sent.
        if (apiManager == null) {
            apiManager = ApiManager.getInstance();
        }

        // clear any pending parameters on existing api manager instance
        apiManager.clearParams();

        if(mapSearchBounds != null) {
            // Order is south-west latitude, longitude, then north-east latitude, longitude.
            // Locale.ENGLISH keeps a decimal point on any device, so 51.5 is written as
            // "51.500000".
            String boundingBoxString = String.format(Locale.ENGLISH, "%f,%f,%f,%f", mapSearchBounds.southwest.latitude, mapSearchBounds.southwest.longitude, mapSearchBounds.northeast.latitude, mapSearchBounds.northeast.longitude);
            apiManager.setParam("bounding_box", boundingBoxString);
        } else {
            apiManager.setParam("location", arguments.location_title);

            if (arguments.use_current_location == true) {
                apiManager.setParam("lat", arguments.latitude);
                apiManager.setParam("long", arguments.longitude);
            }
        }

        apiManager.setParam("page", page);

        // fixed page size for every pagination request
        apiManager.setParam("per_page", SEARCH_PAGE_SIZE);

        // Set just before fetching. The listeners of the latest request clear it before checking
        // whether the activity is still showing, so a closed screen never leaves it stuck.
        isLoading = true;
        // Incremented before the listeners are built below, so both capture this request's id.
        searchRequestId++;
        setLocalParameters();

        // The response is parsed into SearchListingsData and delivered to the listener pair built
        // for this request id.
        apiManager.fetchData(onSearchListingsApiCallSuccess(), onSearchListingsApiCallFailure(), SearchListingsData.class, baseUrl, 1);

        // analytics
        Analytics analytics = Analytics.getInstance();
        if (null != analytics) {
            String countryCode = null;
            if (arguments != null) {
                countryCode = arguments.countryCode;
            }
            // Tracked on every request, including later pages, with the location title, country
            // code and current dates.
            analytics.trackSearchEvent(this, arguments.location_title, countryCode, selectedCheckinDate, selectedCheckoutDate);
        }
    }

    private Response.Listener<SearchListingsData> onSearchListingsApiCallSuccess() {
        // Example: a page-1 request with id 3 is in flight when another page-1 request gets id 4;
        // the response for 3 then returns without touching isLoading or the screen.
        final int requestId = searchRequestId;

        return new Response.Listener<SearchListingsData>()
        {
            @Override
            public void onResponse(SearchListingsData response)
            {
                if (requestId != searchRequestId) {
                    return;
                }
                isLoading = false;
                if (!Utility.isShowing(SearchResultsActivity.this)) {
                    return;
                }

                loadingView.hideLoading();

                if (response.getStatusFlag()) {

                    Log.v(TAG, "onSearchListingsApiCallSuccess");

                    // No collected data means this is page 1 or a reset, so the response becomes
                    // the data; when it lacks a box, the map bounds used for the request fill it
                    // in.
                    if(searchListingsData == null) {
                        searchListingsData = response;
                        // if response is not having bounding box, use the one provided by map
                        if(searchListingsData.boundingBox == null && mapSearchBounds != null) {
                            searchListingsData.boundingBox = new BoundingBox(mapSearchBounds.southwest.latitude, mapSearchBounds.southwest.longitude, mapSearchBounds.northeast.latitude, mapSearchBounds.northeast.longitude);
                        }

                    } else {
                        // update listings, pagination support
                        searchListingsData.statusFlag = response.statusFlag;
                        // Paging fields and box are taken from the newest page, while listings are
                        // appended to the collected list.
                        searchListingsData.pageCount = response.pageCount;
                        searchListingsData.totalPages = response.totalPages;
                        searchListingsData.currentPage = response.currentPage;
                        searchListingsData.perPage = response.perPage;
                        searchListingsData.totalEntries = response.totalEntries;
                        searchListingsData.boundingBox = response.boundingBox;

                        if(null != response.listings) {
                            // add the new data to sum
                            searchListingsData.listings.addAll(response.listings);
                        }
                    }

                    Log.v(TAG, "onSearchListingsApiCallSuccess - Listing currency = " + response.getCurrentListing().pricing.currency);


                    // update ui for the final result set
                    renderListingScreen();

                    //track screen for analytics
                    Analytics analytics = Analytics.getInstance();
                    if (analytics != null) {
                        analytics.trackScreen(SearchResultsActivity.this, Analytics.ScreenType.SEARCH, arguments.location_title, searchListingsData.totalEntries);
                    }

                } else {
                    // A false status flag counts as no results; the error offers removing all
                    // filters and clears the results count.
                    showErrorScreen(getString(R.string.ERROR_NO_RESULTS), null, getString(R.string.REMOVE_ALL_FILTERS));

                    if (searchFragment != null) {

                        TextView resultsCount = searchFragment.getSearchResultsCount();

                        if (resultsCount != null) {
                            resultsCount.setText("");
                        }

                    }

                    // Expanding the app bar brings the header back into view with the error.
                    if(appBarLayout != null) {
                        appBarLayout.setExpanded(true, true);
                    }

                    Fragment toolbarFragment = getSupportFragmentManager().findFragmentById(R.id.search_content);
                    if (toolbarFragment != null && toolbarFragment instanceof SearchMapFragment) {
                        loadingView.hideLoading();
                    }
                }

            }
        };

    }


    private Response.ErrorListener onSearchListingsApiCallFailure() {
        final int requestId = searchRequestId;
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Logged before the id check, so errors of superseded requests are still logged.
                Log.e(TAG, "onSearchListingsApiCallFailure - " + error.getMessage());
                if (requestId != searchRequestId) {
                    return;
                }
                isLoading = false;
                if (!Utility.isShowing(SearchResultsActivity.this)) {
                    return;
                }

                // Same order as the success path: clear the loading state for the latest request,
                // stop if the screen is gone, then show the error and a retry view on the root
                // layout.
                loadingView.hideLoading();

                if(appBarLayout != null) {
                    appBarLayout.setExpanded(true, true);
                }

                showErrorScreen(null, null, null);

                //show retry view
                showNetworkError(findViewById(R.id.root_layout),null, null);
            }
        };
    }

    /**
     * Updates the results count, then passes the data to renderScreen with null bounds.
     */
    private void renderListingScreen() {
        Log.v(TAG, "Rendering Search Listings");

        if (searchFragment != null) {

            TextView resultsCount = searchFragment.getSearchResultsCount();
            if (resultsCount != null && searchListingsData != null) {
                // counts above 1000 are shown as "1000+"
                if(searchListingsData.totalEntries > 1000) {
                    resultsCount.setText(String.format(Locale.getDefault(), "%s+", Utility.getNumberFormatted(1000L)));
                } else {
                    resultsCount.setText(Utility.getNumberFormatted(searchListingsData.totalEntries));
                }
            }
        }

        renderScreen(searchListingsData, null);
    }

    /**
     * Empty hook where a subclass draws the results; it receives the collected data after every
     * successful page.
     */
    protected void renderScreen(SearchListingsData searchListingsData, LatLngBounds bounds) {

    }

    /**
     * With an ErrorView only title and message are shown and action is not used. Otherwise the
     * loading view shows the message with an action that resets the filters, records the reset
     * price range and reloads page 1.
     */
    protected void showErrorScreen(String title, String message, String action) {
        if (errorView != null) {
            errorView.show(title, message);
        } else {
            LoadingView.OnActionListener actionListener = new LoadingView.OnActionListener() {
                @Override
                public void onActionViewClicked() {
                    //reset filters
                    if(filterDialog != null) {
                        // Resets through the dialog when one exists, otherwise on the filter
                        // directly.
                        filterDialog.resetFilters();
                    } else {
                        filter.reset();
                    }

                    //update filter values
                    if(arguments != null) {
                        notifyFilterDataChanged(filter.priceRange.get("min_selected_value"), filter.priceRange.get("max_selected_value"), filter.priceRange.get("currency"), arguments.getGuests(), selectedCheckinDate, selectedCheckoutDate);
                    }

                    loadNewListingData();

                    //update filter req
                    filterListAdapter.updateFilter(filter);
                    filterListAdapter.notifyDataSetChanged();
                }

                @Override
                public void onInfoViewClicked(String info) {

                }
            };

            loadingView.showNetworkErrorMessage(title, message, action, actionListener, null);
        }
    }


    /**
     * Creates arguments when missing, so later searches have values, then saves the updated search
     * with RecentSearch.save together with the filter's size types.
     */
    private void notifyFilterDataChanged(String starting_price, String end_price, String currency, String guests, Date checkin_date, Date checkout_date) {


        if(null == arguments) {
            arguments = new SavedRecentSearch();
        }

        RecentSearch.save(arguments.updateFields(this, starting_price, end_price, currency, guests, checkin_date, checkout_date, filter.sizeTypes), true);
    }



    @Override
    public void onChangeFilterState() {
        Log.d(TAG, "Filter Changed");

        //update filter values
        if(arguments != null) {
            notifyFilterDataChanged(filter.priceRange.get("min_selected_value"), filter.priceRange.get("max_selected_value"), filter.priceRange.get("currency"), arguments.getGuests(), selectedCheckinDate, selectedCheckoutDate);
        }

        loadNewListingData();
    }

    // guest selected from spinner view
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if(null == arguments) {
            return;
        }

        int storedGuests = 1;
        if(arguments.getGuests() != null) {
            storedGuests = Integer.parseInt(arguments.getGuests());
        }

        //position is based in 0
        position = position + 1;

        // arguments is updated before loadNewListingData, because setLocalParameters reads the
        // guest count from arguments for the new request.
        if (storedGuests != position) {

            // selectedGuest changes only here. onSelectListing passes on the guests held in
            // arguments, which this also updates.
            selectedGuest = position;
            arguments.setGuests(Integer.toString(selectedGuest));
            updateSearchHeaderData();

            loadNewListingData();

            //update filter values
            notifyFilterDataChanged(arguments.getStarting_price(), arguments.getEnd_price(), arguments.getCurrency(), arguments.getGuests(), selectedCheckinDate, selectedCheckoutDate);

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Removes the same receiver instance that registerFirebaseNotifications adds.
     */
    protected void unRegisterFirebaseNotification() {
        // Unregister receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFirebaseFavouriteListingsBroadcastReceiver);
    }

    /**
     * Empty hook called for each favourites broadcast; a subclass refreshes its favourite markers
     * here.
     */
    protected void updateFavouritesListingIds() {

    }

    /**
     * Listens for the event key defined by FavouritesListing through the local broadcast manager,
     * so only broadcasts within the app arrive.
     */
    protected void registerFirebaseNotifications() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mFirebaseFavouriteListingsBroadcastReceiver, new IntentFilter(FavouritesListing.broadcastEventKey()));
    }
}
