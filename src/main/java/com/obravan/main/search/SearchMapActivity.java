/*
 * Shows search results on a map on top of SearchResultsActivity, with a SearchMapFragment centred
 * on the coordinates in arguments. It records whether a search has run from this screen and keeps
 * that flag across recreation through the saved state. On close it returns the current filter hash
 * and, only if a search ran, the map bounds as a RESULT_OK result. DataHolder is a process-wide
 * single slot for handing over one SearchListingsData, which is cleared when read.
 */
package com.obravan.main.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obravan.analytics.Analytics;
import com.obravan.main.R;
import com.obravan.models.api.SearchListingsData;

import java.util.HashMap;

public class SearchMapActivity extends SearchResultsActivity {

    // ---------------------------------------------------------------------------------
    // ------------------------------- ### Private Variables ### ---------------------------
    private static String				TAG = "SEARCH_MAP";

    /**
     * Created once by displaySearchResult in onCreate; the delegating methods use it without a
     * null check.
     */
    private SearchMapFragment 	        searchMapFragment;
    private boolean                     selectedMapSearchDone;
    private static final String         STATE_MAP_SEARCH_DONE = "selectedMapSearchDone";

    // ---------------------------------------------------------------------------------
    public enum DataHolder  {
        /**
         * The single enum constant gives one shared slot for the whole process.
         */
        INSTANCE;

        private SearchListingsData mData;

        /**
         * Checks the slot without emptying it, unlike getData.
         */
        public static boolean hasData() {
            return INSTANCE.mData != null;
        }

        public static void setData(SearchListingsData data) {
            INSTANCE.mData = data;
        }

        /**
         * Empties the slot while reading, so a second call returns null until setData is called
         * again.
         */
        public static SearchListingsData getData() {
            SearchListingsData result = INSTANCE.mData;
            INSTANCE.mData = null;
            return result;
        }
    }

    // ---------------------------------------------------------------------------------
    // ------------------------------- ### Public Methods ### ---------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_search_map);

        // Starts false unless restored, so closing without a search returns no bounds.
        selectedMapSearchDone = savedInstanceState != null && savedInstanceState.getBoolean(STATE_MAP_SEARCH_DONE, false);

        // Turns off sort options for this screen before initialize runs.
        showSortOptions = false;

        initialize(savedInstanceState, false);

        displaySearchResult();
	}

    // ------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a search run before recreation still makes onCloseButton return the
        // bounds.
        outState.putBoolean(STATE_MAP_SEARCH_DONE, selectedMapSearchDone);
    }

    // ------------------------------------------------------------------------------
    @Override
    protected void updateFavouritesListingIds() {
        searchMapFragment.updateFavouritesListingIds();
    }

    // ------------------------------------------------------------------------------
    @Override
    protected void renderScreen(SearchListingsData data, LatLngBounds searchBounds) {
        searchMapFragment.renderScreen(data, searchBounds);
    }

    // ------------------------------------------------------------------------------
    @Override
    protected void showErrorScreen(String msgTitle, String msgBody, String msgDismiss) {
        // A title with no body gets the no-results text as its body: ("No results", null, dismiss)
        // passes ERROR_NO_RESULTS_INFO, while any given body passes unchanged; the map fragment is
        // then switched to its error screen too.
        super.showErrorScreen(msgTitle, (msgTitle!=null && msgBody==null) ? getString(R.string.ERROR_NO_RESULTS_INFO) : msgBody, msgDismiss);
        searchMapFragment.showErrorScreen();
    }

    // ------------------------------------------------------------------------------
    @Override
    public void searchListings(int pageNum, boolean keepExistingListings) {
        // A first-page search clears the map before fetching; later pages leave the map as it is.
        if (pageNum == 1) {
            searchMapFragment.clearMap();
        }
        super.searchListings(pageNum, keepExistingListings);

        // Set after any search, first page or later, so onCloseButton will include the bounds.
        selectedMapSearchDone = true;
    }

    // ------------------------------- ### Private Methods ### ---------------------------
    private void displaySearchResult() {
        if (searchMapFragment != null) {
            return;
        }

        FragmentManager fragmentManager = this.getSupportFragmentManager();

        String _locationTitle = null;
        if (arguments != null) {
            _locationTitle = arguments.location_title;
        }

        LatLng initialPosition = null;
        try {
            // Any failure here, such as null arguments or coordinates that are missing or not
            // numbers, is caught, and the fragment then gets a null initial position.
            initialPosition = new LatLng(Double.parseDouble(arguments.latitude), Double.parseDouble(arguments.longitude));
        } catch (Exception ex) {
            if (arguments != null) {
                // The detail line is logged only when arguments exist; the exception itself is
                // logged for every failure.
                Crashlytics.log(String.format("SEARCH_MAP_POSITION Invalid initial lat/lng value - title %s lat %s long %s", arguments.location_title,
                        arguments.latitude, arguments.longitude));
            }
            Crashlytics.logException(ex);
            initialPosition = null;
        }

        // The map fragment receives searchListingsData but no location title.
        searchMapFragment = SearchMapFragment.newInstance(initialPosition, searchListingsData, null, 0, this);

        Analytics.getInstance().trackScreen(this, Analytics.ScreenType.SEARCH_MAP);

        if (fragmentManager != null && searchMapFragment != null) {
            fragmentManager.beginTransaction().replace(R.id.search_content, searchMapFragment).commitAllowingStateLoss();
        }
    }

    // ------------------------------------------------------------------------------
    @Override
    protected boolean setTranslucentStatusBar() {
        return false;
    }

    // ------------------------------- ### Outlet Methods ### ---------------------------
    // ------------------------------------------------------------------------------
    public void onCloseButton(View closeButtonView){
        Log.d(TAG, "Close");

        Intent data = new Intent();

        // add filter
        HashMap<String, Object> valuesHash = filter.generateHash();
        // The filter hash is always returned, so the caller can compare it with its own filter
        // even when no map search ran.
        data.putExtra(getString(R.string.key_data), valuesHash);
        // mark if we did the map search
        if (selectedMapSearchDone) {
            // mapSearchBounds comes from the superclass and is sent under the bounds key only
            // while the flag is set.
            data.putExtra(getString(R.string.key_search_bounds), mapSearchBounds);
        }

        setResult(Activity.RESULT_OK, data);

        finish();
    }
}
