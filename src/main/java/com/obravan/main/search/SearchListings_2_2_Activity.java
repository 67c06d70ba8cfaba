/*
 * Drives the listing search screen. It reads a saved search from the launching intent or from
 * restored state, shows its dates and guest count in a header, and swaps one results fragment
 * between a photo list and a map in the same container. Every search goes through searchListings
 * and searchListingsApiCall, which rebuild the ApiManager parameters from the saved search, the
 * map bounds, the filter lists and the sort value, then fetch one page of 50. A page 1 result
 * replaces searchListingsData and later pages are appended to it before the fragment is asked to
 * render. While a request is in flight, isLoading blocks the mode toggle, sort, filter and
 * overlapping requests, and a page 1 search asked for meanwhile is queued to run when the response
 * arrives.
 */
package com.obravan.main.search;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obravan.analytics.Analytics;
import com.obravan.firebase.fir_models.FavouritesListing;
import com.obravan.firebase.fir_models.RecentSearch;
import com.obravan.main.R;
import com.obravan.main.calender.CalendarDialog;
import com.obravan.main.calender.CalendarDialogFragment;
import com.obravan.main.common.HAActivity;
import com.obravan.main.listings.ListingActivity;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.BoundingBox;
import com.obravan.models.api.SearchListing;
import com.obravan.models.api.SearchListingsData;
import com.obravan.models.api.search.Amenity;
import com.obravan.models.api.search.Neighbourhood;
import com.obravan.models.api.search.RoomType;
import com.obravan.models.api.search.SavedRecentSearch;
import com.obravan.models.api.search.SizeType;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;
import com.obravan.views.LoadingView;
import com.obravan.views.RangeSeeker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the listeners for its own header, sort menu, filter dialog, calendar, guest spinner
 * and price slider. It also implements the SearchListFragment callbacks, through which the list
 * and map fragments ask for more pages and report a chosen listing.
 */
public class SearchListings_2_2_Activity
        extends HAActivity
        implements View.OnClickListener,
                    PopupMenu.OnMenuItemClickListener,
                    PopupMenu.OnDismissListener,
                    AdapterView.OnItemClickListener,
                    CalendarDialog.OnCalendarChangeListener,
                    AdapterView.OnItemSelectedListener,
                    RangeSeeker.OnRangeSeekBarChangeListener<Integer>,
                    SearchListFragment.SearchListFragmentListener
{
    private static final String TAG = "SEARCH_LISTINGS";

    /**
     * Values for currentSearchMode and displayMode. List mode is used on a fresh start, and
     * onSaveInstanceState stores whichever mode is active.
     */
    private static final int SEARCH_LISTING_POSITION = 0;
    private static final int SEARCH_MAP_POSITION = 1;

    /**
     * Sent as the per_page parameter on every request. It is kept as a string because setParam is
     * only given strings in this class.
     */
    private static final String SEARCH_PAGE_SIZE = "50";

    /**
     * Sent unchanged as the sort parameter by setLocalParameters, so the request carries 0, 1 or
     * 2. onMenuItemClick maps each sort menu item to one of these.
     */
    private static final int SORT_BY_AWESOMENESS = 0;
    private static final int SORT_BY_PRICE_LOWEST = 1;
    private static final int SORT_BY_PRICE_HIGHEST = 2;

    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back. The saved
     * search itself uses a key taken from string resources instead.
     */
    private static final String KEY_SEARCH_MODE = "SEARCH_MODE";
    private static final String KEY_SEARCH_DATA = "SEARCH_DATA";
    private static final String KEY_SEARCH_LISTINGS_LAST_POSITION = "SEARCH_LISTINGS_LAST_POSITION";
    private static final String KEY_SEARCH_MAP_LISTINGS_LAST_POSITION = "SEARCH_MAP_LISTINGS_LAST_POSITION";
    private static final String KEY_SEARCH_MAP_LAST_POSITION = "SEARCH_MAP_LAST_POSITION";
    private static final String KEY_SEARCH_RESULTS_COUNT = "SEARCH_COUNT";

    // Shared Preferences
    SharedPreferences session;

    private TextView searchTitle;
    private TextView searchResultsCount;

    // Search
    private AppBarLayout appbarLayout;
    private LinearLayout searchHeader;
    private Spinner guestSpinner;

    private TextView checkInDateValue;
    private TextView checkOutDateValue;
    private TextView guestsValue;
    private TextView guestsLabel;

    /**
     * Parsed from the saved search in onCreate and replaced by onCalendarChanged. Either may be
     * null when no dates were chosen.
     */
    public Date selectedCheckinDate;
    public Date selectedCheckoutDate;

    /**
     * Overlay for loading and error messages. displayMode reads its current message to tell
     * whether the last search ended with no results.
     */
    private LoadingView loadingView;
    private Button searchModeToggleButton;
    private int currentSearchMode;

    // Bottom Options
    private Button sortButton;
    private Button filterButton;
    /**
     * Built on first use in showSortOptions and then reused.
     */
    private PopupMenu sortPopupMenu;
    private Dialog filterDialog;
    private ListView filterListView;
    private FilterDialogAdapter filterAdapter;
    /**
     * Rows of the filter dialog in display order: section titles as strings, Neighbourhood,
     * RoomType, SizeType and Amenity items, and HashMaps for the price slider (view_type 5) and
     * for Show more rows (view_type 4). The adapter is given this same list, so positions here are
     * adapter positions.
     */
    private ArrayList<Object> filterData = new ArrayList<>();
    private ArrayList<Neighbourhood> neighbourhoods = new ArrayList<>();
    private ArrayList<RoomType> roomTypes = new ArrayList<>();
    private ArrayList<SizeType> sizeTypes = new ArrayList<>();
    private ArrayList<Amenity> amenities = new ArrayList<>();
    /**
     * The price slider row's map, also stored in filterData. The slider writes its chosen bounds
     * into min_selected_value and max_selected_value, which onClickApplyFilters then reads.
     */
    private HashMap<String, String> priceRange;

    /**
     * Current sort, sent with each request. Picking a different value in the sort menu restarts
     * the search at page 1.
     */
    private int sortValue = SORT_BY_AWESOMENESS;
    /**
     * Guest count, starting at 1. The guest spinner position is always one less than this value.
     */
    public int selectedGuest = 1;

    //Server communication.
    ApiManager apiManager;
    SearchListingsData searchListingsData;
    /**
     * The saved search behind the screen: location, coordinates, dates stored as strings, guests,
     * prices, currency, bedrooms and amenities. It can be null, and the search steps either do
     * nothing or skip a part when it is.
     */
    SavedRecentSearch arguments = null;
    /**
     * First visible row of the list and of the map's listing strip, captured when leaving a mode
     * so that a new fragment of that mode can scroll back to it. A page 1 search resets the list
     * value to 0.
     */
    int listViewLastKnownPosition = 0;
    int mapViewLastKnownPosition = 0;
    /**
     * Last camera bounds of the map fragment. They are handed to a new map fragment and to
     * renderScreen, and a fresh page 1 result clears them so the map is drawn for the new data.
     */
    LatLngBounds mapViewLastKnownBounds = null;
    /**
     * True from the moment a request is sent until either of its listeners runs.
     */
    private boolean isLoading = false;
    /**
     * Set when a page 1 search is asked for during a request. pendingSilent records whether that
     * search should show its loading message as a toast.
     */
    private boolean pendingSearch = false;
    private boolean pendingSilent = false;

    // Bounds of the current map search.
    private LatLngBounds mapSearchBounds;

    @Override
    protected boolean setTranslucentStatusBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session
        session = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);

        setContentView(R.layout.activity_search_listings_2_2);

        // The action bar shows a custom view holding the title and the results count. With no
        // action bar, both views stay null, and later code checks for that before using them.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // Title
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            // Custom
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View customView = layoutInflater.inflate(R.layout.actionbar_search_listings, null);

            // Title
            searchTitle = (TextView) customView.findViewById(R.id.search_actionbar_title);
            searchResultsCount = (TextView) customView.findViewById(R.id.search_actionbar_results);

            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        appbarLayout = (AppBarLayout)findViewById(R.id.appbar);

        // Search
        searchHeader  = (LinearLayout) findViewById(R.id.search_header);
        // Each header section is an included layout with a title view and a value view.
        // setupSearchHeaderSection fills both and makes the whole section clickable, and the value
        // view it returns is what updateSearchHeaderData rewrites later.
        if(searchHeader != null) {
            String selectDefaultValue = getString(R.string.SELECT_DATE).toUpperCase();

            checkInDateValue = setupSearchHeaderSection(R.id.search_listings_filter_checkin, getString(R.string.CHECK_IN_TIME_AMN), selectDefaultValue);
            checkOutDateValue = setupSearchHeaderSection(R.id.search_listings_filter_checkout, getString(R.string.CHECK_OUT_TIME_AMN), selectDefaultValue);
            guestsValue = setupSearchHeaderSection(R.id.search_listings_filter_guests, getString(R.string.LBL_GUEST), "1");
            guestsLabel = (TextView)searchHeader.findViewById(R.id.search_listings_filter_guests).findViewById(R.id.search_listings_filter_title);

            // The spinner opens through showGuestSpinner when the guests section is tapped. Its
            // items come from Utility, and position p stands for p + 1 guests.
            guestSpinner = (Spinner)searchHeader.findViewById(R.id.guest_spinner);
            guestSpinner.setClickable(true);
            guestSpinner.setOnItemSelectedListener(this);

            ArrayList objGuests = Utility.getGuestMetaDataForDisplay(this);
            ArrayAdapter<Object> adapter2 = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, android.R.id.text1, objGuests);
            adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
            guestSpinner.setAdapter(adapter2);
        }

        loadingView = (LoadingView) findViewById(R.id.loadingView);
        sortButton = (Button) findViewById(R.id.sort_by_button);
        filterButton = (Button) findViewById(R.id.filter_by_button);

        searchModeToggleButton = (Button)findViewById(R.id.search_mode_toggle_button);
        if(searchModeToggleButton != null)
            searchModeToggleButton.setOnClickListener(this);

        //Extract searched data
        Intent intent = getIntent();
        // The saved search from the launching intent is read first. On recreation, the copy saved
        // in the Bundle replaces it, because that copy carries the edits made on this screen
        // through notifyFilterDataChanged.
        if (intent != null) {
            arguments = intent.getParcelableExtra(getString(R.string.key_data));
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(getString(R.string.key_recent_searches_with_filters))) {
            arguments = savedInstanceState.getParcelable(getString(R.string.key_recent_searches_with_filters));
        }
        if (arguments != null) {
            // Only dates present in the saved search are parsed. A missing date leaves its field
            // null, and the header keeps its select-date default.
            if (arguments.getCheckin_date() != null)
                selectedCheckinDate = Utility.convertStringToDate(arguments.getCheckin_date(), getString(R.string.date_format_year_month_day_without_separator));
            if (arguments.getCheckout_date() != null)
                selectedCheckoutDate = Utility.convertStringToDate(arguments.getCheckout_date(), getString(R.string.date_format_year_month_day_without_separator));

            if(searchTitle != null)
                searchTitle.setText(StringUtils.toCapitalCase(arguments.location_title));

            // Guests is a numeric string; for example, "3" gives selectedGuest 3.
            if (arguments.getGuests() != null)
                this.selectedGuest = Integer.parseInt(arguments.getGuests());
            int defaultGuestValue = this.selectedGuest -1;
            // Spinner positions are zero-based, so 3 guests selects position 2. When the spinner
            // reports this selection, onItemSelected sees the same count and does nothing.
            guestSpinner.setSelection((arguments != null && arguments.getGuests() != null) ? Integer.parseInt(arguments.getGuests()) - 1 : defaultGuestValue);
        }
        // The header and filter lists are built only after arguments is final. initFilterData
        // preselects amenities from it, and initializeDefaultFilterOptions preselects bedrooms and
        // prices from it.
        updateSearchHeaderData();
        initializeDefaultFilterOptions();

        // Restores the mode, loaded results, scroll positions, map bounds and results-count text
        // so that the fragment built by displayMode receives them.
        currentSearchMode = SEARCH_LISTING_POSITION;
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(KEY_SEARCH_MODE))
                currentSearchMode = savedInstanceState.getInt(KEY_SEARCH_MODE);
            if (savedInstanceState.containsKey(KEY_SEARCH_DATA))
                searchListingsData = savedInstanceState.getParcelable(KEY_SEARCH_DATA);

            if(savedInstanceState.containsKey(KEY_SEARCH_LISTINGS_LAST_POSITION))
                listViewLastKnownPosition = savedInstanceState.getInt(KEY_SEARCH_LISTINGS_LAST_POSITION);
            if(savedInstanceState.containsKey(KEY_SEARCH_MAP_LISTINGS_LAST_POSITION))
                mapViewLastKnownPosition = savedInstanceState.getInt(KEY_SEARCH_MAP_LISTINGS_LAST_POSITION);
            if(savedInstanceState.containsKey(KEY_SEARCH_MAP_LAST_POSITION))
                mapViewLastKnownBounds = savedInstanceState.getParcelable(KEY_SEARCH_MAP_LAST_POSITION);

            if(searchResultsCount != null && savedInstanceState.containsKey(KEY_SEARCH_RESULTS_COUNT)) {
                String savedCount = savedInstanceState.getString(KEY_SEARCH_RESULTS_COUNT);
                searchResultsCount.setText(savedCount);
            }
        }

        // displayMode passes searchListingsData and the saved positions into the fragment it
        // creates.
        displayMode(currentSearchMode);

        // Paired with the unregister call in onDestroy.
        registerFirebaseNotifications();
    }

    @Override
    public void searchListings(int pageNo, boolean isSilent) {
        // Page 1 starts a new result set: the list position and loaded data are dropped and the
        // full loading message is used. Later pages pass an empty message, because
        // searchListingsApiCall shows the loading view only for page 1.
        String loadingMessage = "";
        if(pageNo == 1) {
            listViewLastKnownPosition = 0;
            searchListingsData = null;
            loadingMessage = getString(R.string.LOADING_FORMAT);
        }

        searchListingsApiCall(String.valueOf(pageNo), loadingMessage, isSilent);
    }

    @Override
    public void searchMapListings(int pageNo, LatLngBounds latLngBounds) {
        // A null bounds keeps the previous map bounds. The last non-null bounds therefore stay in
        // use for later searches, including those started in list mode, because
        // searchListingsApiCall prefers them over the location title. Map searches always run
        // silently.
        if(latLngBounds != null) {
            mapSearchBounds = latLngBounds;
        }
        searchListings(pageNo, true);
    }

    @Override
    public void onSelectListing(SearchListing listing) {
        // Opens the listing with its id and title. Dates are passed, in the
        // month/day/year-with-slash format, only when both are set; the guest count is always
        // passed.
        if(listing == null)
            return;

        Intent intent = new Intent(this, ListingActivity.class);
        intent.putExtra(getString(R.string.key_listingid), listing.listingId);
        intent.putExtra(getString(R.string.key_listing), listing.title);
        intent.putExtra(getString(R.string.key_coming_from_search_results), true);
        if(selectedCheckinDate != null && selectedCheckoutDate != null) {
            intent.putExtra(getString(R.string.key_checkin_date), Utility.convertDateToString(selectedCheckinDate, getString(R.string.date_format_month_day_year_with_slash)));
            intent.putExtra(getString(R.string.key_checkout_date), Utility.convertDateToString(selectedCheckoutDate, getString(R.string.date_format_month_day_year_with_slash)));
        }
        intent.putExtra(getString(R.string.key_guests), selectedGuest);

        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The current fragment's state is saved by passing the opposite mode, because
        // saveSearchViewState records a fragment only when it is leaving for the other mode. In
        // list mode, for example, SEARCH_MAP_POSITION is passed, so listViewLastKnownPosition is
        // refreshed before it is stored below.
        if(outState != null) {
            if (arguments != null)
                outState.putParcelable(getString(R.string.key_recent_searches_with_filters), arguments);
            if (searchListingsData != null)
                outState.putParcelable(KEY_SEARCH_DATA, searchListingsData);
            outState.putInt(KEY_SEARCH_MODE, currentSearchMode);

            SearchListFragment previousFragment = (SearchListFragment)getSupportFragmentManager().findFragmentById(R.id.search_results_content);
            saveSearchViewState(previousFragment, (currentSearchMode == SEARCH_LISTING_POSITION) ? SEARCH_MAP_POSITION : SEARCH_LISTING_POSITION);

            outState.putInt(KEY_SEARCH_LISTINGS_LAST_POSITION, listViewLastKnownPosition);
            outState.putInt(KEY_SEARCH_MAP_LISTINGS_LAST_POSITION, mapViewLastKnownPosition);

            if(mapViewLastKnownBounds != null)
                outState.putParcelable(KEY_SEARCH_MAP_LAST_POSITION, mapViewLastKnownBounds);

            // The count is stored as displayed text, including a capped value with a plus, and
            // onCreate puts it back as is.
            if(searchResultsCount != null)
                outState.putString(KEY_SEARCH_RESULTS_COUNT, searchResultsCount.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    // *** Click Listener***
    @Override
    public void onClick(View view) {
        // Taps are ignored while a request is in flight, so the mode and dialogs cannot change
        // until the response is handled.
        if(isLoading)
            return;

        int id = view.getId();
        if (id == R.id.search_mode_toggle_button) {
            if(currentSearchMode == SEARCH_LISTING_POSITION)
                displayMode(SEARCH_MAP_POSITION);
            else
                displayMode(SEARCH_LISTING_POSITION);
        } else if (id == R.id.search_listings_filter_checkin || id == R.id.search_listings_filter_checkout) {
            showCalendar();
        } else if (id == R.id.search_listings_filter_guests) {
            showGuestSpinner();
        }
    }

    /**
     * Fills one header section's title and value and registers this activity as its click
     * listener. It returns the value TextView, or null when the section or its value view is
     * missing.
     */
    private TextView setupSearchHeaderSection(int resourceId, String titleValue, String subTitleValue) {
        TextView titleTextView = null;
        View componentView = findViewById(resourceId);
        if(componentView != null) {
            TextView tvTitle = (TextView) componentView.findViewById(R.id.search_listings_filter_title);
            if (tvTitle != null)
                tvTitle.setText(StringUtils.toCapitalCase(titleValue));

            titleTextView = (TextView) componentView.findViewById(R.id.search_listings_filter_value);
            if (titleTextView != null)
                titleTextView.setText(subTitleValue);

            componentView.setOnClickListener(this);
        }
        return titleTextView;
    }

    // *** Screens ***
    private boolean displayMode(final int mode) {
        // Saves the outgoing fragment's state, builds the fragment for mode from the current data,
        // replaces the container, and then updates the buttons and header on the UI thread. For a
        // mode other than the two known ones, it returns false and changes nothing.
        Analytics analytics = Analytics.getInstance();

        FragmentManager fm = getSupportFragmentManager();
        SearchListFragment previousFragment = (SearchListFragment)fm.findFragmentById(R.id.search_results_content);
        // This must run before replace, while the old fragment is still in the container;
        // otherwise its scroll position and map bounds would be lost.
        saveSearchViewState(previousFragment, mode);

        String location = (arguments != null) ? arguments.location_title : null;
        SearchListFragment searchFragment = null;
        if(mode == SEARCH_LISTING_POSITION) {
            searchFragment = SearchPhotoListFragment.newInstance(searchListingsData, location, listViewLastKnownPosition, this);
            analytics.trackScreen(this, Analytics.ScreenType.SEARCH_LISTINGS);
        }
        else if(mode == SEARCH_MAP_POSITION) {
            LatLng searchLatLng = null;
            // If arguments is null or its coordinates do not parse as doubles, the exception is
            // logged and the map fragment gets a null starting point.
            try {
                searchLatLng = new LatLng(Double.parseDouble(arguments.latitude), Double.parseDouble(arguments.longitude));
            } catch (Exception e) {
                if (arguments != null)
                    Crashlytics.log(String.format("SEARCH_MAP_POSITION Invalid initial lat/lng value - title %s lat %s long %s", arguments.location_title, arguments.latitude, arguments.longitude));
                Crashlytics.logException(e);
            }
            searchFragment = SearchMapFragment.newInstance(searchLatLng, searchListingsData, mapViewLastKnownBounds, mapViewLastKnownPosition, this);
            analytics.trackScreen(this, Analytics.ScreenType.SEARCH_MAP);
        }

        if(fm != null && searchFragment != null) {
            // commitAllowingStateLoss does not throw when the activity state has already been
            // saved, though a swap made at that point may not survive recreation.
            fm.beginTransaction().replace(R.id.search_results_content, searchFragment).commitAllowingStateLoss();
            currentSearchMode = mode;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Map mode hides the sort button and the date and guest header and expands the
                    // app bar; list mode shows them again. The toggle button's text always names
                    // the other mode.
                    if (currentSearchMode == SEARCH_MAP_POSITION) {
                        if (sortButton != null)
                            sortButton.setVisibility(View.GONE);
                        if (searchModeToggleButton != null)
                            searchModeToggleButton.setText(getString(R.string.LIST_TEXT));
                        if(searchHeader != null)
                            searchHeader.setVisibility(View.GONE);
                        if(appbarLayout != null)
                            appbarLayout.setExpanded(true);

                    } else {
                        if (sortButton != null)
                            sortButton.setVisibility(View.VISIBLE);
                        if (searchModeToggleButton != null)
                            searchModeToggleButton.setText(getString(R.string.MAP_TEXT));
                        if(searchHeader != null)
                            searchHeader.setVisibility(View.VISIBLE);
                    }

                    // If last Request was No Results Error.
                    String noResultsMsg = getString(R.string.ERROR_NO_RESULTS);
                    // The loading view's current message shows whether the last search returned no
                    // results. In that case, list mode shows the error again and map mode hides
                    // it.
                    if (loadingView.getCurrentLoadingMessage().compareTo(noResultsMsg) == 0) {
                        // If viewing list, show All Results Error Message.
                        if (mode == SEARCH_LISTING_POSITION) {
                            loadingView.showNetworkErrorMessage(noResultsMsg, null);
                        }
                        // If viewing maps, hide no Results Error.
                        else {
                            loadingView.hideLoading();
                        }
                    }
                }
            });

            return true;
        }
        return false;
    }

    /**
     * Records where the outgoing fragment was, but only when the mode is really changing. A list
     * fragment saves its first visible row when the next mode is map. A map fragment saves its
     * first visible row and camera bounds when the next mode is list. Any other pairing leaves the
     * fields as they are.
     */
    private void saveSearchViewState(SearchListFragment previousFragment , int nextMode) {
        if(previousFragment != null) {
            if (previousFragment instanceof SearchPhotoListFragment && (nextMode == SEARCH_MAP_POSITION)) {
                SearchPhotoListFragment listFragment = (SearchPhotoListFragment) previousFragment;
                listViewLastKnownPosition = listFragment.getFirstVisibleListItem();
            } else if(previousFragment instanceof SearchMapFragment && (nextMode == SEARCH_LISTING_POSITION)) {
                SearchMapFragment mapFragment = (SearchMapFragment) previousFragment;
                mapViewLastKnownPosition = mapFragment.getFirstVisibleListItem();
                mapViewLastKnownBounds = mapFragment.getLastMapBounds();
            }
        }
    }

    /**
     * Copies the chosen dates and the guest count into the header. Guests are read from arguments
     * rather than selectedGuest, with "1" when unset. A count of 1 uses the singular label and any
     * other count the plural, and "16" is shown as "16+".
     */
    private void updateSearchHeaderData() {
        if (selectedCheckinDate != null && checkInDateValue != null) {
            String checkInStr = Utility.convertDateToString(selectedCheckinDate, getString(R.string.date_format_short_month_day_year));
            checkInDateValue.setText(checkInStr);
        }
        if (selectedCheckoutDate != null && checkOutDateValue != null) {
            String checkoutStr = Utility.convertDateToString(selectedCheckoutDate, getString(R.string.date_format_short_month_day_year));
            checkOutDateValue.setText(checkoutStr);
        }
        if (arguments != null) {
            String totalGuestArgument = (arguments.getGuests() != null) ? arguments.getGuests() : "1";
            if(guestsLabel != null) {
                if (totalGuestArgument.compareToIgnoreCase("1") == 0)
                    guestsLabel.setText(getString(R.string.LBL_GUEST));
                else
                    guestsLabel.setText(getString(R.string.LBL_GUESTS));
            }

            if(totalGuestArgument.compareToIgnoreCase("16") == 0) {
                guestsValue.setText(totalGuestArgument + "+");
            }else {
                guestsValue.setText(totalGuestArgument);
            }
        }
    }

    /**
     * The calendar dialog starts from the current dates and reports the new pair back through
     * onCalendarChanged.
     */
    private void showCalendar() {
        CalendarDialogFragment calendarDialog = CalendarDialogFragment.newSearchCalendarInstance(this, selectedCheckinDate, selectedCheckoutDate, this);
        calendarDialog.show(getFragmentManager(), "fragment_calendar");
    }

    /**
     * Opens the spinner's dropdown as if it had been tapped.
     */
    private void showGuestSpinner() {
        if(guestSpinner != null)
            guestSpinner.performClick();
    }

    @Override
    public void onCalendarChanged(Date checkin, Date checkout) {
        //No changes occurred. Don't do anything.
        boolean checkinChanged = true;
        // Decides whether the dates really changed before reloading. A null on either side of the
        // check-in comparison counts as a change. For check-out, two non-null dates are compared
        // directly, two nulls defer to the check-in result, and a null on only one side counts as
        // a change. Picking the same check-in and check-out again therefore returns without a
        // search.
        if (checkin != null && selectedCheckinDate != null) {
            checkinChanged = selectedCheckinDate.compareTo(checkin) != 0;
        }
        boolean refreshData = true;
        if (checkout != null && selectedCheckoutDate != null) {
            refreshData = checkinChanged || selectedCheckoutDate.compareTo(checkout) != 0;
        } else if (checkout == null && selectedCheckoutDate == null) {
            refreshData = checkinChanged;
        }

        if (refreshData == false)
            return;

        // The new dates are stored before notifyFilterDataChanged writes them into arguments, so
        // the next request's parameters carry them.
        selectedCheckinDate = checkin;
        selectedCheckoutDate = checkout;

        if (arguments != null)
            notifyFilterDataChanged(arguments.getStarting_price(), arguments.getEnd_price(), arguments.getCurrency(), arguments.getGuests(), selectedCheckinDate, selectedCheckoutDate);

        updateSearchHeaderData();

        //Invalidate Listing data.
        searchListingsData = null;

        //Load data.
        loadNewListingData(getString(R.string.LOADING_FORMAT));
    }

    @Override
    protected void onDestroy() {
        // Unregisters the favourites receiver registered in onCreate and dismisses any filter
        // dialog still attached to this activity.
        unRegisterFirebaseNotification();

        if(filterDialog != null) {
            filterDialog.dismiss();
            filterAdapter = null;
            filterDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button closes this screen.
        if (id == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    private void renderListingScreen() {
        // Updates the results count, then passes the merged data and the last map bounds to
        // whichever fragment is in the container. Counts over 1000 are capped: 2345 entries show
        // as the formatted 1000 followed by "+", while 640 shows as the formatted 640.
        Log.v(TAG, "Rendering Search Listings");

        // Update Search Results
        if(searchResultsCount != null && searchListingsData != null) {
            String searchResultsValue = "";
            if(searchListingsData.totalEntries > 1000)
                searchResultsValue = String.format(Locale.getDefault(), "%s+", Utility.getNumberFormatted(1000L));
            else
                searchResultsValue = Utility.getNumberFormatted(searchListingsData.totalEntries);
            searchResultsCount.setText(searchResultsValue);
        }

        FragmentManager fm = getSupportFragmentManager();
        SearchListFragment fragment = (SearchListFragment)fm.findFragmentById(R.id.search_results_content);
        if(fragment != null) {
            Crashlytics.log("SearchListings_2_2_Activity->renderListingScreen->render Fragment Screen");
            fragment.renderScreen(searchListingsData, mapViewLastKnownBounds);
        }
    }

    /**
     * Lets the current fragment show its own failure state.
     */
    private void notifyServerError() {
        FragmentManager fm = getSupportFragmentManager();
        SearchListFragment fragment = (SearchListFragment)fm.findFragmentById(R.id.search_results_content);
        if(fragment != null)
            fragment.notifyServerError();
    }

    /**
     * Adds the parameters shared by list and map searches. It runs after searchListingsApiCall has
     * cleared the params and set the location or bounds and the paging. Each filter is added only
     * when it has a value.
     */
    private void setLocalParameters() {
        apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
        apiManager.setParam("cache_lan", "en");

        if (arguments != null) {
            if (arguments.getGuests() != null)
                apiManager.setParam("people", arguments.getGuests());

            // Dates are sent only when both exist and check-out is not in the past, so an
            // out-of-date saved search runs without dates.
            if (arguments.getCheckout_date() != null && !Utility.isPastDate(arguments.getCheckout_date(), getString(R.string.date_format_year_month_day_without_separator)) && arguments.getCheckin_date() != null) {
                apiManager.setParam(getString(R.string.key_checkin_date), arguments.getCheckin_date());
                apiManager.setParam(getString(R.string.key_checkout_date), arguments.getCheckout_date());
            }
            // A price bound is sent only when it differs from the default range. That range comes
            // from ApiManager or, when ApiManager reports 0 or less, from Utility. The value is
            // the currency, a space and the amount: with currency USD and a start of 50 against a
            // default minimum of 10, "USD 50" is sent.
            if (arguments.getCurrency() != null) {
                if (arguments.getStarting_price() != null) {
                    int minSearchRange = ApiManager.getInstance().getMinSearchRange();
                    minSearchRange = minSearchRange > 0 ? minSearchRange : Integer.parseInt(Utility.getMin_price_range(this));
                    if (minSearchRange != Integer.parseInt(arguments.getStarting_price()))
                        apiManager.setParam(getString(R.string.key_starting_price), arguments.getCurrency() + " " + arguments.getStarting_price());
                }
                if (arguments.getEnd_price() != null) {
                    int maxSearchRange = ApiManager.getInstance().getMaxSearchRange();
                    maxSearchRange = maxSearchRange > 0 ? maxSearchRange : Integer.parseInt(Utility.getMax_price_range(this));
                    if (maxSearchRange != Integer.parseInt(arguments.getEnd_price()))
                        apiManager.setParam(getString(R.string.key_end_price), arguments.getCurrency() + " " + arguments.getEnd_price());
                }
            }
        }

        // Selected amenity keys are joined into one value: the first key, then "&amenities[]="
        // before each further key. With keys a, b and c, amenities[] is set to
        // "a&amenities[]=b&amenities[]=c".
        if (!amenities.isEmpty()) {
            ArrayList<String> values = new ArrayList<>();
            for (int i = 0; i < amenities.size(); i++) {
                Amenity amn = amenities.get(i);
                if (amn.isSelected) {
                    values.add(amn.server_key);
                }
            }
            if (values.size() > 0) {
                String strServerKey = values.get(0);
                int index = 0;
                for (String value : values) {
                    if (index == 0) {
                        index++;
                        continue;
                    }

                    strServerKey += "&amenities[]=" + value;
                }
                apiManager.setParam("amenities[]", strServerKey);
            }
        }
        // Position 0 of each size type is the Any entry, so only a later selection is sent, under
        // the type's own key, for example bedrooms set to "3". A value equal to the Any text is
        // also skipped.
        if (sizeTypes.size() > 0) {
            for (int k = 0; k < sizeTypes.size(); k++) {
                SizeType sizeType = sizeTypes.get(k);

                if(sizeType.selectedPosition > 0) {
                    String queryValue = sizeType.values[sizeType.selectedPosition];
                    if (queryValue.equalsIgnoreCase(getString(R.string.ANY_TEXT)) == false)
                        apiManager.setParam(sizeType.server_key, queryValue);
                }
            }
        }
        // Selected room types are joined the same way as amenities, with "&room_types[]=" before
        // each key after the first.
        if (!roomTypes.isEmpty()) {
            ArrayList<String> values = new ArrayList<>();
            for (int i = 0; i < roomTypes.size(); i++) {
                RoomType type = roomTypes.get(i);
                if (type.isSelected) {
                    values.add(type.server_key);
                }
            }
            if (values.size() > 0) {
                String strServerKey = values.get(0);
                int index = 0;
                for (String value : values) {
                    if (index == 0) {
                        index++;
                        continue;
                    }

                    strServerKey += "&room_types[]=" + value;
                }
                apiManager.setParam("room_types[]", strServerKey);
            }
        }

        // Always sent, so the default 0 goes out with the first search too.
        apiManager.setParam("sort", Integer.toString(sortValue));
    }

    /**
     * Sends one search request for pageNo, a decimal string read with Integer.parseInt. During a
     * request, a page 1 call is queued through pendingSearch and a call for any later page is
     * dropped. With no saved search, nothing is sent and isLoading stays false.
     */
    public void searchListingsApiCall(String pageNo, String loadingMessage, boolean silentLoading) {
        if(isLoading) {
            if(Integer.parseInt(pageNo) == 1) {
                pendingSearch = true;
                pendingSilent = silentLoading;
            }
            return;
        }
        if (arguments != null) {
            // For page 1, any old message is cleared first. A loading state is then shown, as a
            // toast for silent searches or as the full loading view with loadingMessage otherwise.
            loadingView.setUserInteractionEnabled(false);
            if(Integer.parseInt(pageNo) == 1) {
                loadingView.showNetworkErrorMessage("", null);
                if (silentLoading)
                    loadingView.showLoadingAsToast(getString(R.string.LOADING_FORMAT), false);
                else
                    loadingView.showLoading(loadingMessage);
            }

            String apiMethodName = getResources().getString(R.string.api_search);
            // Comply with API call params.
            if (apiManager == null)
                apiManager = ApiManager.getInstance();

            // ApiManager is a shared instance, so its params are cleared here and each request
            // starts from an empty set.
            apiManager.clearParams();

            // Once map bounds are set, they replace the location name. Locale.ENGLISH keeps a dot
            // as the decimal mark, so a box from 40.7,-74.02 to 40.8,-73.93 becomes
            // "40.700000,-74.020000,40.800000,-73.930000". Without bounds, coordinates go along
            // with the location only when the search uses the current location.
            if(mapSearchBounds != null) {
                String bounds = String.format(Locale.ENGLISH, "%f,%f,%f,%f", mapSearchBounds.southwest.latitude, mapSearchBounds.southwest.longitude, mapSearchBounds.northeast.latitude, mapSearchBounds.northeast.longitude);
                apiManager.setParam("bounding_box", bounds);
            }
            else {
                apiManager.setParam("location", arguments.location_title);
                if (arguments.use_current_location) {
                    apiManager.setParam("lat", arguments.latitude);
                    apiManager.setParam("long", arguments.longitude);
                }
            }
            apiManager.setParam("page", pageNo);
            apiManager.setParam("per_page", SEARCH_PAGE_SIZE);

            // Set before the request goes out and cleared in both listeners. Until then the mode
            // toggle and the sort and filter buttons do nothing, and searchListingsApiCall only
            // queues a page 1 search to run when the current request ends.
            isLoading = true;
            // Runs after the location and paging params, so every parameter is set before
            // fetchData builds the request.
            setLocalParameters();
            apiManager.fetchData(onSearchListingsApiCallSuccess(), onSearchListingsApiCallFailure(), SearchListingsData.class, apiMethodName, 1);

            // Each request sent is reported as a search event, later pages included.
            Analytics analytics = Analytics.getInstance();
            if (analytics != null) {
                String countryCode = (arguments != null) ? arguments.countryCode : null;
                analytics.trackSearchEvent(this, arguments.location_title, countryCode, selectedCheckinDate, selectedCheckoutDate);
            }
        }
    }

    /**
     * Builds the success listener. If a page 1 search is queued, it runs first and this response
     * is ignored, because it was made with earlier parameters. A response arriving after the
     * screen has stopped showing is also dropped; isLoading is already cleared by then.
     */
    private Response.Listener<SearchListingsData> onSearchListingsApiCallSuccess() {
        return new Response.Listener<SearchListingsData>() {
            @Override
            public void onResponse(SearchListingsData response) {
                isLoading = false;
                if(runPendingSearch())
                    return;
                if(!Utility.isShowing(SearchListings_2_2_Activity.this))
                    return;

                // The loading view is hidden in both branches. A false status flag is then treated
                // as no results.
                loadingView.hideLoading();
                //Check if status flag is false, ie server error.
                if (response.getStatusFlag()) {
                    Log.v(TAG, "onSearchListingsApiCallSuccess");
                    //No searchListingsData, set to the response.
                    if (searchListingsData == null) {
                        // Null data means page 1, or data invalidated by a new search, so this
                        // response becomes the whole result set. When the server sent no bounding
                        // box, the current map search bounds are stored instead.
                        searchListingsData = response;

                        if(searchListingsData.boundingBox == null && mapSearchBounds != null)
                            searchListingsData.boundingBox = new BoundingBox(mapSearchBounds.southwest.latitude, mapSearchBounds.southwest.longitude, mapSearchBounds.northeast.latitude, mapSearchBounds.northeast.longitude);

                        // Should rerender the map screen with a fresh set of load.
                        mapViewLastKnownBounds = null;
                    }
                    // Append response to current searchListingsData.
                    else {
                        // For later pages, the earlier listings are kept and the new ones
                        // appended, while the paging and count fields take the newest page's
                        // values.
                        searchListingsData.statusFlag = response.statusFlag;
                        searchListingsData.pageCount = response.pageCount;
                        searchListingsData.totalPages = response.totalPages;
                        searchListingsData.currentPage = response.currentPage;
                        searchListingsData.perPage = response.perPage;
                        searchListingsData.totalEntries = response.totalEntries;
                        searchListingsData.boundingBox = response.boundingBox;

                        if (response.listings != null)
                            searchListingsData.listings.addAll(response.listings);
                    }

                    Log.v(TAG, "onSearchListingsApiCallSuccess - Listing currency = " + response.getCurrentListing().pricing.currency);
                    renderListingScreen();

                    Analytics analytics = Analytics.getInstance();
                    if (analytics != null) {
                        analytics.trackScreen(SearchListings_2_2_Activity.this, Analytics.ScreenType.SEARCH, arguments.location_title, searchListingsData.totalEntries);
                    }
                }
                //Server error.
                else {
                    // The action bar count is cleared. A map fragment hides the no-results message
                    // at once, and displayMode applies the same rule when the mode is switched
                    // later.
                    loadingView.showNetworkErrorMessage(getString(R.string.ERROR_NO_RESULTS), null);
                    // Update Search Results
                    searchResultsCount.setText("");

                    FragmentManager fm = getSupportFragmentManager();
                    Fragment fragment = (Fragment) fm.findFragmentById(R.id.search_results_content);
                    if (fragment != null && fragment instanceof SearchMapFragment) {
                        loadingView.hideLoading();
                    }
                }
            }
        };
    }

    /**
     * Builds the failure listener. Like the success listener, it clears isLoading and gives a
     * queued page 1 search priority, then shows the fragment's error state and a network error
     * view.
     */
    private Response.ErrorListener onSearchListingsApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onSearchListingsApiCallFailure - " + error.getMessage());
                isLoading = false;
                if(runPendingSearch())
                    return;
                if(!Utility.isShowing(SearchListings_2_2_Activity.this))
                    return;

                loadingView.hideLoading();
                notifyServerError();
                showNetworkError(findViewById(R.id.root_layout), null, null);
            }
        };
    }

    /**
     * Runs the page 1 search queued while the last request was in flight, if there is one.
     */
    private boolean runPendingSearch() {
        // Returns true when it started the queued search, which tells the caller to drop its own
        // response. The flag is cleared before searchListings runs, so a search asked for during
        // the new request can be queued again.
        if(!pendingSearch)
            return false;
        pendingSearch = false;
        searchListings(1, pendingSilent);
        return true;
    }

    // *** Filter Data ***
    public void onClickFilterOption(View view) {
        // Both bottom buttons are ignored while loading. The tapped button is marked active and
        // the other inactive.
        if(isLoading)
            return;

        selectButton(filterButton, true);
        selectButton(sortButton, false);
        showFilterOptions();
    }

    public void onClickSortOption(View view) {
        if(isLoading)
            return;

        selectButton(sortButton, true);
        selectButton(filterButton, false);
        showSortOptions();
    }

    /**
     * Sets the button's activated state. A null button, for a layout without it, is ignored.
     */
    private void selectButton(Button button, boolean state) {
        if(button == null)
            return;

        if(state)
            button.setActivated(true);
        else
            button.setActivated(false);
    }

    /**
     * The dialog and its adapter are built once, reused for every later show, and released in
     * onDestroy. Apply runs onClickApplyFilters; cancel only dismisses, leaving in filterData any
     * changes the rows have already written there, such as slider bounds.
     */
    private void showFilterOptions() {
        if(filterDialog == null) {
            filterDialog = new Dialog(this);
            filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            filterDialog.setContentView(R.layout.filter_search_list);
            filterAdapter = new FilterDialogAdapter(filterData, this);

            View btnLayout = (View) filterDialog.findViewById(R.id.apply_filters);
            TextView dialogTitle = (TextView)filterDialog.findViewById(R.id.dialog_title);
            String title = getString(R.string.FILTER_BY_TEXT);
            dialogTitle.setText(StringUtils.toCapitalCase(title));

            Button primaryBtn = (Button) btnLayout.findViewById(R.id.custom_button);
            String primaryBtnText = getText(R.string.APPLY_FILTERS_TEXT).toString();
            primaryBtn.setText(StringUtils.toCapitalCase(primaryBtnText));
            primaryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickApplyFilters(v);
                }
            });

            TextView secondaryBtn = (TextView)filterDialog.findViewById(R.id.cancel_filters);
            secondaryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterDialog.dismiss();
                }
            });
        }

        // The list view is wired to this activity and the adapter on every show, and the adapter
        // is refreshed so rows added by Show more appear.
        filterListView = (ListView)filterDialog.findViewById(R.id.searchListView);
        filterListView.setOnItemClickListener(this);
        filterListView.setAdapter(filterAdapter);
        filterAdapter.notifyDataSetChanged();

        filterDialog.show();

        // The filter button loses its active look as soon as the dialog is open.
        selectButton(filterButton, false);
    }

    private void showSortOptions() {
        // The menu is built on first use, with its titles taken from string resources in capital
        // case.
        if(sortPopupMenu == null) {
            sortPopupMenu = new PopupMenu(this, sortButton, Gravity.BOTTOM);
            sortPopupMenu.setOnMenuItemClickListener(this);
            sortPopupMenu.setOnDismissListener(this);
            sortPopupMenu.inflate(R.menu.sort_menu_options);

            Menu menu = sortPopupMenu.getMenu();
            MenuItem itemAwesome = menu.findItem(R.id.item_awesomness);
            itemAwesome.setTitle(StringUtils.toCapitalCase(getString(R.string.AWESOMENESS_TEXT)));

            MenuItem itemPriceLowest = menu.findItem(R.id.item_price_lowest);
            itemPriceLowest.setTitle(StringUtils.toCapitalCase(getString(R.string.PRICE_LOWEST)));

            MenuItem itemPriceHighest = menu.findItem(R.id.item_price_highest);
            itemPriceHighest.setTitle(StringUtils.toCapitalCase(getString(R.string.PRICE_HIGHEST)));
        }

        sortPopupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Maps the chosen item to a sort value and reloads page 1 only when it differs from the
        // current one. It always returns false.
        Integer itemId = item.getItemId();
        int sort = SORT_BY_AWESOMENESS;
        if (itemId == R.id.item_awesomness) {
            sort = SORT_BY_AWESOMENESS;
        } else if (itemId == R.id.item_price_lowest) {
            sort = SORT_BY_PRICE_LOWEST;
        } else if (itemId == R.id.item_price_highest) {
            sort = SORT_BY_PRICE_HIGHEST;
        }

        if (sort != sortValue) {
            sortValue = sort;
            loadNewListingData(getString(R.string.LOADING_FORMAT));
        }
        return false;
    }

    /**
     * Starts a fresh page 1 search: it drops the loaded data, lets the current fragment clear its
     * own copy, and runs silently when the map is showing. The app bar is expanded before the
     * search starts.
     */
    private void loadNewListingData(String message) {
        //Invalidate Listing data.
        searchListingsData = null;

        SearchListFragment fragment = (SearchListFragment)getSupportFragmentManager().findFragmentById(R.id.search_results_content);

        boolean isSilent = false;
        if(fragment != null) {
            fragment.invalidateData();

            if(fragment instanceof SearchMapFragment)
                isSilent = true;
        }

        appbarLayout.setExpanded(true);
        searchListings(1, isSilent);
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        // However the sort menu closes, both bottom buttons lose their active look.
        selectButton(sortButton, false);
        selectButton(filterButton, false);
    }

    /**
     * Builds filterData in the order the dialog shows it: neighbourhoods if any, room types, size
     * types, price, then amenities. Neighbourhood and amenity sections with more than five items
     * show the first five and a Show more row. Price defaults come from ApiManager or Utility, and
     * the saved search's prices become the selected bounds when present.
     */
    private void initializeDefaultFilterOptions() {
        initFilterData();

        int neighbourhoodIndex = 0;
        if(neighbourhoods.size() > 0) {
            filterData.add("NEIGHBOURHOODS");
            if (neighbourhoods.size() > 5) {
                for (; neighbourhoodIndex < 5; neighbourhoodIndex++)
                    filterData.add(neighbourhoods.get(neighbourhoodIndex));

                HashMap<String, String> item = new HashMap<>();
                item.put("title", "Show more");
                item.put("view_type", Integer.toString(4));
                filterData.add(item);
            } else {
                filterData.addAll(neighbourhoods);
            }
        }

        if(roomTypes.size() > 0) {
            filterData.add(getString(R.string.ROOM_TYPE_AMN).toUpperCase());
            filterData.addAll(roomTypes);
        }

        if(sizeTypes.size() > 0) {
            filterData.add(getString(R.string.ROOM_SIZE_AMN).toUpperCase());
            filterData.addAll(sizeTypes);
        }

        filterData.add(StringUtils.toCapitalCase(getString(R.string.PRICE_TEXT)));
        priceRange = new HashMap<>();
        int minSearchRange = ApiManager.getInstance().getMinSearchRange();
        minSearchRange = minSearchRange > 0 ? minSearchRange : Integer.parseInt(Utility.getMin_price_range(this));
        int maxSearchRange = ApiManager.getInstance().getMaxSearchRange();
        maxSearchRange = maxSearchRange > 0 ? maxSearchRange : Integer.parseInt(Utility.getMax_price_range(this));

        priceRange.put("min_value", Integer.toString(minSearchRange));
        priceRange.put("max_value", Integer.toString(maxSearchRange));
        if (arguments != null && arguments.getStarting_price() != null)
            priceRange.put("min_selected_value", arguments.getStarting_price());
        else
            priceRange.put("min_selected_value", Integer.toString(minSearchRange));
        if (arguments != null && arguments.getEnd_price() != null)
            priceRange.put("max_selected_value", arguments.getEnd_price());
        else
            priceRange.put("max_selected_value", Integer.toString(maxSearchRange));

        // Preselects the bedrooms size type from the saved search by matching its value, ignoring
        // case, against the stored values. For example, "3" selects position 3; with no match, Any
        // stays selected.
        if (arguments != null && arguments.getBed_rooms() != null && sizeTypes.size() > 0) {
            for (SizeType sizeType : sizeTypes) {
                if (sizeType.name.compareTo(getString(R.string.BEDROOMS_AMN)) == 0) {
                    for (int i = 0; i < sizeType.values.length; i++) {
                        String value = sizeType.values[i];
                        if (arguments.getBed_rooms().compareToIgnoreCase(value) == 0) {
                            sizeType.selectedPosition = i;
                            break;
                        }
                    }
                    break;
                }
            }
        }

        // The slider's currency is the user's currency, or USD when none is set.
        // onClickApplyFilters copies it into the saved search, and setLocalParameters then sends
        // it with any price.
        String currency = UserCredentials.getInstance().getCurrency(this);
        priceRange.put("currency", (currency != null) ? currency : "USD");
        priceRange.put("view_type", Integer.toString(5));

        filterData.add(priceRange);

        if(amenities.size() > 0) {
            filterData.add(getString(R.string.AMENITIES_TEXT).toUpperCase());
            if(amenities.size() > 5) {
                for (int amenityIndex = 0; amenityIndex < 5; amenityIndex++)
                    filterData.add(amenities.get(amenityIndex));

                HashMap<String, String> item = new HashMap<>();
                item.put("title", getString(R.string.SHOW_MORE));
                item.put("view_type", Integer.toString(4));
                filterData.add(item);
            }else {
                filterData.addAll(amenities);
            }
        }
    }

    /**
     * Expands the neighbourhood section after a Show more tap. The index of the first
     * Neighbourhood marks where the section starts. The row five places after it is Show more;
     * that row is removed and the remaining neighbourhoods are inserted in its place, in order.
     * With the header at 0 and the first five at 1 to 5, the row at 6 is replaced by neighbourhood
     * 5 at 6, neighbourhood 6 at 7, and so on.
     */
    private void addMoreNeighbourHoods() {
        int neighbourhoodIndex = 0;
        for(Object item : filterData) {
            if(item instanceof Neighbourhood)
                break;
            neighbourhoodIndex++;
        }
        if(neighbourhoodIndex > 0) {
            filterData.remove(neighbourhoodIndex + 5);
            int startIndex = 5;
            int endIndex = neighbourhoods.size();
            for(int index = startIndex; index < endIndex; index++) {
                filterData.add(index + neighbourhoodIndex, neighbourhoods.get(index));
            }
        }
        filterAdapter.notifyDataSetChanged();
    }

    /**
     * Does the same expansion for amenities; the counter keeps the name neighbourhoodIndex here.
     * With no neighbourhood section, the first Amenity sits at 10 and Show more at 15, so
     * amenities 5 to 27 are inserted at positions 15 to 37.
     */
    private void addMoreAmenities() {
        int neighbourhoodIndex = 0;
        for(Object item : filterData) {
            if(item instanceof Amenity)
                break;
            neighbourhoodIndex++;
        }
        if(neighbourhoodIndex > 0) {
            filterData.remove(neighbourhoodIndex + 5);
            int startIndex = 5;
            int endIndex = amenities.size();
            for(int index = startIndex; index < endIndex; index++) {
                filterData.add(index + neighbourhoodIndex, amenities.get(index));
            }
        }
        filterAdapter.notifyDataSetChanged();
    }

    /**
     * Creates the fixed filter choices: two room types, three size types with their value lists,
     * and 28 amenities, each with a display name and the key sent in requests.
     */
    private void initFilterData() {
        for(int i = 0; i < 2; i++) {
            RoomType item = new RoomType();
            if(i == 0) {
                item.name = StringUtils.toCapitalCase(getString(R.string.ROOM_TYPE_ENTIRE_HOME_APT));
                item.server_key = getString(R.string.key_room_type_entire_apt);
            }else  {
                item.name = StringUtils.toCapitalCase(getString(R.string.ROOM_TYPE_PRIVATE_ROOM));
                item.server_key = getString(R.string.key_room_type_private);
            }
            roomTypes.add(item);
        }

        // Each size type has parallel server and display arrays, with the Any text at position 0
        // and "+" added to the last display value. Bedrooms have 11 entries, Any then 1 to 10,
        // ending at "10+". Beds have 17 entries, Any then 1 to 16.
        for(int i = 0; i < 3; i++) {
            SizeType item = new SizeType();
            item.selectedPosition = 0;

            String[] serverValues = null;
            String[] displayValues = null;
            switch (i) {
                case 0:
                    item.name = getString(R.string.BEDROOMS_AMN);
                    item.server_key = "bedrooms";
                    item.min_count = 0;
                    item.max_count = 10;
                    serverValues = new String[11];
                    displayValues = new String[11];
                    break;
                case 1:
                    item.name = getString(R.string.BATHROOMS_AMN);
                    item.server_key = "bathrooms";
                    item.min_count = 0;
                    item.max_count = 8;
                    serverValues = new String[17];
                    displayValues = new String[17];
                    break;
                case 2:
                    item.name = getString(R.string.BEDS_AMN);
                    item.server_key = "beds";
                    item.min_count = 0;
                    item.max_count = 16;
                    serverValues = new String[17];
                    displayValues = new String[17];
                    break;
            }

            // Bathrooms step by halves. Index 1 holds 0.5 and each later index adds 0.5, so odd
            // indexes hold half values written as floats and even indexes hold whole numbers
            // written as integers. Index 1 is "0.5", 2 is "1", 3 is "1.5", and so on up to 16 as
            // "8". The loop stops once the value passes max_count, having filled all 17 slots.
            if(i == 1) {
                serverValues[0] = getString(R.string.ANY_TEXT);
                displayValues[0] = serverValues[0];
                float startValue = 0.5f;
                int index = 1;
                while (startValue <= item.max_count) {
                    // If even, use integer
                    if(index % 2 == 0)
                        serverValues[index] = Integer.toString((int)startValue);
                    else
                        serverValues[index] = Float.toString(startValue);

                    displayValues[index] = serverValues[index];
                    startValue+=0.5f;
                    index++;
                }
            }
            else {
                for (int index = 0; index <= item.max_count; index++) {
                    if (index == 0) {
                        serverValues[0] = getString(R.string.ANY_TEXT);
                    } else {
                        serverValues[index] = Integer.toString(index);
                    }
                    displayValues[index] = serverValues[index];
                }
            }

            item.values = serverValues;
            item.display_values = displayValues;
            item.display_values[item.display_values.length - 1] += "+";
            sizeTypes.add(item);
        }

        // Amenity names and keys come from string resources. The order here is the display order,
        // so the first five are the ones visible before Show more.
        for(int i = 0; i < 28; i++) {
            Amenity item = new Amenity();
            switch (i) {
                case 0:
                    item.name = getString(R.string.AIR_CONDITIONING_AMN);
                    item.server_key = getString(R.string.key_amenity_air_conditioning);
                    break;
                case 1:
                    item.name = getString(R.string.WIRELESS_INTERNET_AMN);
                    item.server_key = getString(R.string.key_amenity_wireless_internet);
                    break;
                case 2:
                    item.name = getString(R.string.TV_AMN);
                    item.server_key = getString(R.string.key_amenity_tv);
                    break;
                case 3:
                    item.name = getString(R.string.HEATING_AMN);
                    item.server_key = getString(R.string.key_amenity_heating);
                    break;
                case 4:
                    item.name = StringUtils.toCapitalCase(getString(R.string.ELEVATOR_IN_BUILDING_AMN));
                    item.server_key = getString(R.string.key_amenity_elevator_in_building);
                    break;
                case 5:
                    item.name = StringUtils.toCapitalCase(getString(R.string.BEACH_FRONT_AMN));
                    item.server_key = getString(R.string.key_amenity_beach_front);
                    break;
                case 6:
                    item.name = getString(R.string.BREAKFAST_AMN);
                    item.server_key = getString(R.string.key_amenity_breakfast);
                    break;
                case 7:
                    item.name = getString(R.string.BUZZER_WIRELESS_INTERCOM_AMN);
                    item.server_key = getString(R.string.key_amenity_buzzer_wireless_intercom);
                    break;
                case 8:
                    item.name = getString(R.string.CABLE_TV_AMN);
                    item.server_key = getString(R.string.key_amenity_cable_tv);
                    break;
                case 9:
                    item.name = getString(R.string.CHEF_AVAILABLE_AMN);
                    item.server_key = getString(R.string.key_amenity_chef_available);
                    break;
                case 10:
                    item.name = getString(R.string.DOORMAN_AMN);
                    item.server_key = getString(R.string.key_amenity_doorman);
                    break;
                case 11:
                    item.name = getString(R.string.FAMILY_KID_FRIENDLY_AMN);
                    item.server_key = getString(R.string.key_amenity_family_kid_friendly);
                    break;
                case 12:
                    item.name = getString(R.string.GYM_AMN);
                    item.server_key = getString(R.string.key_amenity_gym);
                    break;
                case 13:
                    item.name = getString(R.string.HANDICAP_ACCESSIBLE_AMN);
                    item.server_key = getString(R.string.key_amenity_handicap_accessible);
                    break;
                case 14:
                    item.name = getString(R.string.HOT_TUB_AMN);
                    item.server_key = getString(R.string.key_amenity_hot_tub);
                    break;
                case 15:
                    item.name = StringUtils.toCapitalCase(getString(R.string.KITCHEN_AMN));
                    item.server_key = getString(R.string.key_amenity_kitchen);
                    break;
                case 16:
                    item.name = getString(R.string.INTERNET_AMN);
                    item.server_key = getString(R.string.key_amenity_internet);
                    break;
                case 17:
                    item.name = getString(R.string.PARKING_INCLUDED_AMN);
                    item.server_key = getString(R.string.key_amenity_parking_included);
                    break;
                case 18:
                    item.name = getString(R.string.PETS_ALLOWED_AMN);
                    item.server_key = getString(R.string.key_amenity_pets_allowed);
                    break;
                case 19:
                    item.name = StringUtils.toCapitalCase(getString(R.string.PRIVATE_POOL_AMN));
                    item.server_key = getString(R.string.key_amenity_private_pool);
                    break;
                case 20:
                    item.name = getString(R.string.SATELLITE_TV_AMN);
                    item.server_key = getString(R.string.key_amenity_satellite_tv);
                    break;
                case 21:
                    item.name = getString(R.string.SEA_VIEW_AMN);
                    item.server_key = getString(R.string.key_amenity_sea_view);
                    break;
                case 22:
                    item.name = getString(R.string.SHARED_OR_COMMUNAL_POOL_AMN);
                    item.server_key = getString(R.string.key_amenity_shared_or_communal_pool);
                    break;
                case 23:
                    item.name = getString(R.string.SMOKING_ALLOWED_AMN);
                    item.server_key = getString(R.string.key_amenity_smoking_allowed);
                    break;
                case 24:
                    item.name = getString(R.string.SUITABLE_FOR_EVENTS_AMN);
                    item.server_key = getString(R.string.key_amenity_suitable_for_events);
                    break;
                case 25:
                    item.name = getString(R.string.VILLA_STAFF_AMN);
                    item.server_key = getString(R.string.key_amenity_villa_staff);
                    break;
                case 26:
                    item.name = getString(R.string.WASHER_OR_DRYER_AMN);
                    item.server_key = getString(R.string.key_amenity_washer_or_dryer);
                    break;
                case 27:
                    item.name = getString(R.string.INDOOR_FIREPLACE_AMN);
                    item.server_key = getString(R.string.key_amenity_indoor_fireplace);
                    break;
            }

            // Amenities whose key is listed in the saved search start out selected.
            if (arguments != null) {
                if (arguments.amenities.contains(item.server_key)) {
                    item.isSelected = true;
                }
            }
            amenities.add(item);
        }
    }

    /**
     * Hides the dialog, keeping it for reuse, and saves the slider prices with the current guests
     * and dates into the saved search. It then reloads page 1 with the filter lists as they now
     * stand.
     */
    public void onClickApplyFilters(View v) {
        filterDialog.hide();

        selectButton(sortButton, false);
        selectButton(filterButton, false);

        if (priceRange != null && arguments != null)
            notifyFilterDataChanged(priceRange.get("min_selected_value"), priceRange.get("max_selected_value"), priceRange.get("currency"), arguments.getGuests(), selectedCheckinDate, selectedCheckoutDate);

        loadNewListingData(getString(R.string.LOADING_FORMAT));
    }

    /**
     * Writes the given values into the saved search, creating one if needed, and stores a copy as
     * a recent search. Missing prices fall back to the default range, and bedrooms come from the
     * bedrooms size type's current selection. Prices equal to the default bounds are then cleared
     * in both objects, so setLocalParameters sends no price for them; a slider left at the default
     * minimum, for example, saves a null starting price.
     */
    private void notifyFilterDataChanged(String starting_price, String end_price, String currency, String guest, Date checkin_date, Date checkout_date) {
        if (arguments == null)
            arguments = new SavedRecentSearch();

        int minSearchRange = ApiManager.getInstance().getMinSearchRange();
        minSearchRange = minSearchRange > 0 ? minSearchRange : Integer.parseInt(Utility.getMin_price_range(this));
        int maxSearchRange = ApiManager.getInstance().getMaxSearchRange();
        maxSearchRange = maxSearchRange > 0 ? maxSearchRange : Integer.parseInt(Utility.getMax_price_range(this));
        String defaultPriceRangeStart = Integer.toString(minSearchRange);
        String defaultPriceRangeEnd = Integer.toString(maxSearchRange);

        //Fall back to the default price range when none is set.
        if(StringUtils.isValid(starting_price) == false)
            starting_price = defaultPriceRangeStart;
        if(StringUtils.isValid(end_price) == false)
            end_price = defaultPriceRangeEnd;

        arguments.setStarting_price(starting_price);
        arguments.setEnd_price(end_price);
        arguments.setCurrency(currency);
        arguments.setGuests(guest);
        // Dates are stored in the same format that onCreate parses them with.
        arguments.setCheckin_date(Utility.convertDateToString(checkin_date, getString(R.string.date_format_year_month_day_without_separator)));
        arguments.setCheckout_date(Utility.convertDateToString(checkout_date, getString(R.string.date_format_year_month_day_without_separator)));

        if (sizeTypes.size() > 0) {
            for (SizeType sizeType : sizeTypes) {
                if (sizeType.name.compareTo(getString(R.string.BEDROOMS_AMN)) == 0) {
                    String bedroomValue = sizeType.values[sizeType.selectedPosition];
                    arguments.setBed_rooms(bedroomValue);
                    break;
                }
            }
        }

        // The copy is taken before the default prices are cleared, so each object has to be
        // cleared separately.
        SavedRecentSearch recentSearch = arguments.getCopy();
        if (starting_price.equalsIgnoreCase(defaultPriceRangeStart) && arguments != null) {
            arguments.setStarting_price(null);
            recentSearch.setStarting_price(null);
        }
        if (end_price.equalsIgnoreCase(defaultPriceRangeEnd) && arguments != null) {
            arguments.setEnd_price(null);
            recentSearch.setEnd_price(null);
        }

        RecentSearch.save(recentSearch, true);
    }

    /**
     * Rebuilds every filter list from defaults after clearing the saved search's prices and
     * bedrooms. Amenity selections are rebuilt from the saved search's amenity list, so amenities
     * still listed there start selected again. Expects the filter adapter and the saved search to
     * exist.
     */
    public void resetFilters() {
        filterData.clear();
        neighbourhoods.clear();
        roomTypes.clear();
        sizeTypes.clear();
        amenities.clear();
        filterAdapter.clearAllData();

        arguments.setEnd_price(null);
        arguments.setStarting_price(null);
        arguments.setBed_rooms(null);
        initializeDefaultFilterOptions();
        filterAdapter.setFilterData(filterData);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only Show more rows are handled here. The row just above Show more is the last shown
        // item of its section, and its type decides which section to expand.
        Object listItem = filterData.get(position);

        if(listItem instanceof HashMap) {
            HashMap map = (HashMap) listItem;
            // "Show more" row expands the section above it.
            if(Integer.parseInt((String) map.get("view_type")) == 4) {
                listItem = filterData.get(position - 1);
                if(listItem instanceof Neighbourhood)
                    addMoreNeighbourHoods();
                else if(listItem instanceof Amenity)
                    addMoreAmenities();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner position p means p + 1 guests, and a search starts only when that differs from
        // the saved count, which defaults to 1. For example, choosing position 3 with 2 guests
        // stored sets 4, updates the header, reloads page 1 and saves the change. The guests are
        // written into arguments before the reload, so the request carries the new count.
        if(arguments == null)
            return;

        int existingGuestSelection = (arguments.getGuests() != null) ? Integer.parseInt(arguments.getGuests()) : 1;
        int newGuestSelection = position + 1;
        if(existingGuestSelection != newGuestSelection) {
            selectedGuest = newGuestSelection;
            arguments.setGuests(Integer.toString(selectedGuest));

            updateSearchHeaderData();

            //Load data.
            loadNewListingData(getString(R.string.LOADING_FORMAT));

            notifyFilterDataChanged(arguments.getStarting_price(), arguments.getEnd_price(), arguments.getCurrency(), arguments.getGuests(), selectedCheckinDate, selectedCheckoutDate);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onRangeSeekBarValuesChanged(RangeSeeker<?> bar, Integer minValue, Integer maxValue) {
        // Stores the slider's new bounds as strings in the price row map at the adapter's slider
        // index, then redraws that row in place.
        Log.v(TAG, "OnRangeChangeListener - UserCredentials selected new range values: MIN= " + minValue + ", MAX=" + maxValue);

        HashMap<String, String> map = (HashMap<String, String>)filterData.get(filterAdapter.slider_index);
        String min = Integer.toString(minValue);
        String max = Integer.toString(maxValue);

        //Save the new range values to the filter data.
        map.put("min_selected_value", min);
        map.put("max_selected_value", max);

        //Update the View in the list (invokes binding method)
        updateItemAtPosition(filterAdapter.slider_index);
    }

    /**
     * Converts an adapter position into an index among the visible child rows, then has the
     * adapter rebind that existing view, so only this row is redrawn rather than the whole list.
     */
    private void updateItemAtPosition(int position) {
        int first = filterListView.getFirstVisiblePosition();

        View v = filterListView.getChildAt(position - first);
        filterAdapter.getView(position, v, filterListView);
    }

    /**
     * Lets whichever fragment is shown refresh its favourite listings; any other fragment type is
     * ignored.
     */
    private void updateFavouritesListingIds(SearchListFragment fragment) {
        if (fragment != null) {
            if (fragment instanceof SearchPhotoListFragment)
                ((SearchPhotoListFragment) fragment).updateFavouritesListingIds();
            else if (fragment instanceof SearchMapFragment)
                ((SearchMapFragment) fragment).updateFavouritesListingIds();
        }
    }

    protected void unRegisterFirebaseNotification() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFirebaseFavouriteListingsBroadcastReceiver);
    }

    /**
     * Listens through LocalBroadcastManager for the favourites event key, so updates reach the
     * open fragment for as long as this activity is registered.
     */
    protected void registerFirebaseNotifications() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mFirebaseFavouriteListingsBroadcastReceiver, new IntentFilter(FavouritesListing.broadcastEventKey()));
    }

    // *** BroadcastReceivers ***
    private BroadcastReceiver mFirebaseFavouriteListingsBroadcastReceiver = new BroadcastReceiver() {
        // Runs for each favourites broadcast and refreshes the fragment currently in the results
        // container.
        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentManager fm = getSupportFragmentManager();
            SearchListFragment fragment = (SearchListFragment)fm.findFragmentById(R.id.search_results_content);
            updateFavouritesListingIds(fragment);
        }
    };
}
