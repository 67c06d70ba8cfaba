/*
 * Shows search results as a list on top of SearchResultsActivity, with a SearchFragment for
 * location entry in one container and a SearchPhotoListFragment in the content area. Filter
 * changes travel as an HAEventBus broadcast that this activity both posts and receives.
 * onActivityResult posts the returned filters only when they differ from the current ones, and the
 * receiver built in the constructor applies them to the shared filter, dialog and filter list
 * before calling onChangeFilterState. Picking a saved or recent search copies its title, dates and
 * guests into arguments and starts a new first-page search on this same screen.
 */
package com.obravan.main.search;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLngBounds;
import com.obravan.analytics.Analytics;
import com.obravan.events.HAEventBus;
import com.obravan.main.R;
import com.obravan.models.api.SearchListingsData;
import com.obravan.models.api.search.SavedRecentSearch;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;
import com.obravan.views.ClearEditText;

import java.util.HashMap;
import java.util.Iterator;

public class SearchListingsActivity extends SearchResultsActivity
        implements  SearchFragment.SearchFragmentListener {

    // ---------------------------------------------------------------------------------
    // ------------------------------- ### Private Variables ### ---------------------------
    private static String				TAG = "SEARCH_LISTING_ACT";

	/**
	 * Created once by displaySearchResultList; renderScreen, updateFavouritesListingIds and
	 * openSearchResultsActivity use it without a null check, so they rely on onCreate having run.
	 */
	private SearchPhotoListFragment    searchResultsFragment;
    /**
     * Built in the constructor, then registered in onCreate and unregistered in onDestroy as the
     * same instance.
     */
    private BroadcastReceiver       searchFilterChangedReceiver;

    // ---------------------------------------------------------------------------------

    // ------------------------------- ### Public Methods ### ---------------------------
    // ------------------------------------------------------------------------------
    public SearchListingsActivity() {
        super();

        searchFilterChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //noinspection unchecked
                HashMap<String, Object> filters = (HashMap<String, Object>) intent.getSerializableExtra(getString(R.string.key_data));

                // getString runs inside onReceive, once the activity is attached, not while the
                // constructor runs; a broadcast without a filter map changes nothing but the log.
                if (filters != null) {
                    // search bounds change first in main filter
                    // don't erase any other filter
                    if (filters.containsKey(getString(R.string.key_search_bounds))) {
                        // Bounds are applied and the search field reset before
                        // filter.updateValues, so the field shows the map-area text during this
                        // update.
                        mapSearchBounds = (LatLngBounds) filters.get(getString(R.string.key_search_bounds));
                        resetSearchField();
                    }

                    // The dialog and filter list adapter are then brought in line with the updated
                    // filter, each only when non-null.
                    filter.updateValues(filters);

                    if (filterDialog != null) {
                        filterDialog.setFilter(filter);
                    }

                    if (filterListAdapter != null) {
                        filterListAdapter.updateFilter(filter);
                    }

                    // Called last so it sees the filter after every update above.
                    onChangeFilterState();
                }

                // Logged for every broadcast, including one that carries no filter map.
                Log.d(TAG, "Filter Changed");
            }
        };
    }

    // ------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must exist before the fragments are placed into its containers; the result
		// list is built after initialize, from whatever arguments and searchListingsData hold at
		// that point.
		setContentView(R.layout.activity_search_listings);

        initializeSearchFragment();

        initialize(savedInstanceState, true);

        displaySearchResultList();

        // setup receiver
        HAEventBus.getInstance().registerListener(this, getResources().getString(R.string.broadcast_search_filter_updated), searchFilterChangedReceiver);
	}

    // ------------------------------------------------------------------------------
    protected void onDestroy() {
        super.onDestroy();

        // unregister anything
        HAEventBus.getInstance().unregisterListener(this, searchFilterChangedReceiver);
    }

    // ------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean fetchData = false;
        LatLngBounds bounds;
        HashMap<String, Object> filtersData;

        // Only a successful result for request code 8018 is handled here, reading the same extras
        // SearchMapActivity.onCloseButton puts in its result; every other result goes to the
        // superclass.
        if (requestCode == 8018 && resultCode == Activity.RESULT_OK) {
            bounds = data.getParcelableExtra(getString(R.string.key_search_bounds));
            //noinspection unchecked
            filtersData = (HashMap<String, Object>) data.getSerializableExtra(getString(R.string.key_data));

            // Returned bounds mean a map search ran, so they are added to the filter map under the
            // bounds key and a refresh is posted in every such case.
            if (bounds != null) {
                if (filtersData != null) {
                    filtersData.put(getString(R.string.key_search_bounds), bounds);
                }

                fetchData = true;
            } else if (filtersData != null && filter != null) {
                Object      value1, value2;
                // filters are different
                HashMap<String, Object> oldValues = filter.generateHash();
                // Different key sets count as a change outright; equal key sets fall through to a
                // value-by-value check that stops at the first difference.
                if (!oldValues.keySet().equals(filtersData.keySet())) {
                    fetchData = true;
                } else {
                    Iterator<String> it = oldValues.keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();

                        value1 = oldValues.get(key);
                        value2 = filtersData.get(key);

                        // Pairs where either side is null are skipped, so an old value of null and
                        // a new value of 100 under the same key do not trigger a refresh.
                        if (value1 != null && value2 != null) {
                            // check if they are different
                            if (!value2.equals(value1)) {
                                fetchData = true;
                                break;
                            }
                        }
                    }

                }
            }

            if (fetchData) {
                // The receiver registered in onCreate picks this up and applies the filters.
                HAEventBus.getInstance().postEvent(this, getString(R.string.broadcast_search_filter_updated), filtersData);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ------------------------------- ### Protected Methods ### ---------------------------
    // ------------------------------------------------------------------------------
    private void initializeSearchFragment() {
        searchFragmentContainer = findViewById(R.id.search_fragment_container);

        searchFragment = SearchFragment.newInstance(this, 1);

        FragmentManager fragmentManager = this.getSupportFragmentManager();

        // The transaction is skipped when the layout has no search container.
        if (fragmentManager != null && searchFragment != null && searchFragmentContainer != null) {
            // commitAllowingStateLoss lets the replace go through even after state has been saved,
            // at the cost of the change being lost if the activity is later restored.
            fragmentManager.beginTransaction().replace(R.id.search_fragment_container, searchFragment).commitAllowingStateLoss();
        }
    }

    // ------------------------------------------------------------------------------
    @Override
    protected void showSearchResults(boolean showResults) {
        super.showSearchResults(showResults);
        // The search container follows the same flag passed to the superclass: visible for true,
        // gone for false.
        searchFragmentContainer.setVisibility(showResults ? View.VISIBLE : View.GONE);
    }

    // ------------------------------------------------------------------------------
	// close the location results and go back to displaying list
	@Override
	public void showLocationSearchResults(boolean show) {
		showSearchResults(show);
	}

    // ------------------------------------------------------------------------------
    private void displaySearchResultList() {

        // Returns early so a repeated call does not add a second result fragment.
        if(searchResultsFragment!=null){
            return ;
        }

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        String _locationTitle = null;
        if(arguments!=null) {
            _locationTitle = arguments.location_title;
        }
        // The location title stays null when there are no arguments.
        searchResultsFragment = SearchPhotoListFragment.newInstance(searchListingsData, _locationTitle,0, this);
        Analytics.getInstance().trackScreen(this, Analytics.ScreenType.SEARCH_LISTINGS);

        if (fragmentManager != null && searchResultsFragment != null) {
            fragmentManager.beginTransaction().replace(R.id.search_content, searchResultsFragment).commitAllowingStateLoss();
        }
    }

    // ------------------------------------------------------------------------------
    @Override
    protected void updateFavouritesListingIds() {
        searchResultsFragment.updateFavouritesListingIds();
    }

    // ------------------------------------------------------------------------------
    @Override
    protected void renderScreen(SearchListingsData data, LatLngBounds searchBounds) {
        searchResultsFragment.renderScreen(data, searchBounds);
    }

    // ------------------------------------------------------------------------------
	// Open the search results activity using the selected location
	@Override
	public void openSearchResultsActivity(SavedRecentSearch search){
        // Rather than starting an activity, this reuses the current screen: it rewrites arguments
        // from the chosen search and runs a new search.
        boolean updateHeader = false;

        // reset bounds
        mapSearchBounds = null;


        arguments.location_title = search.location_title;
        // Dates are copied only as a pair; a search with just one date keeps the dates already in
        // arguments.
        if(search.getCheckin_date()!=null && search.getCheckout_date()!=null){
            arguments.setCheckin_date(search.getCheckin_date());
            arguments.setCheckout_date(search.getCheckout_date());

            if (arguments.getCheckin_date() != null) {
                // The stored strings are parsed with the year-month-day format without separators
                // into the selected check-in and check-out dates.
                selectedCheckinDate = Utility.convertStringToDate(arguments.getCheckin_date(), getString(R.string.date_format_year_month_day_without_separator));
            }
            if (arguments.getCheckout_date() != null) {
                selectedCheckoutDate = Utility.convertStringToDate(arguments.getCheckout_date(), getString(R.string.date_format_year_month_day_without_separator));
            }
            updateHeader = true;
        }

        if(search.getGuests()!=null){
            arguments.setGuests(search.getGuests());
            updateHeader = true;
        }

        // The header is refreshed only when dates or guests changed; a search carrying only a
        // title skips it.
        if (updateHeader) {
            updateSearchHeaderData();
        }

        // reset results
        searchResultsFragment.scrollToPosition(0);
        // hide search and show results
        showSearchResults(false);
        // search listings
        searchListings(1, false);

        Log.d(TAG, "New search");
	}

    // ------------------------------------------------------------------------------
    @Override
    public void onSearchBackPressed() {
        onBackPressed();
    }

    // ------------------------------------------------------------------------------
    @Override
    protected void resetSearchField() {
        super.resetSearchField();

        // searchFragment is used without a null check; initializeSearchFragment sets it in
        // onCreate.
        ClearEditText editText = searchFragment.getSearchEditText();
        if(editText!=null) {
            // With map bounds in use the field shows the map-area label, otherwise the capitalised
            // location title from arguments.
            if(mapSearchBounds != null) {
                editText.setText(getString(R.string.MAP_SEARCH_THIS_AREA_TEXT));
            }
            else{
                editText.setText(StringUtils.toCapitalCase(arguments.location_title));
            }

            // Leaves the field inactive and without focus once its text is replaced.
            editText.setActivated(false);
            editText.clearFocus();
        }
    }
}
