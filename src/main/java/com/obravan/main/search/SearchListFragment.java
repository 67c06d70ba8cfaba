/*
 * Abstract base for fragments that show search results: the host pushes results in through
 * renderScreen, clears them through invalidateData and reports failures through notifyServerError.
 * Going the other way, the fragment uses the nested listener to ask the host for a page of
 * listings, a page within map bounds, or to open a listing.
 */
package com.obravan.main.search;

import com.google.android.gms.maps.model.LatLngBounds;
import com.obravan.main.common.HAFragment;
import com.obravan.models.api.SearchListing;
import com.obravan.models.api.SearchListingsData;

public abstract class SearchListFragment extends HAFragment {

    // ------------------------------- ### Public Interface - SearchListFragmentListener ### ---------------------------
    public interface SearchListFragmentListener {
        void searchListings(int pageNum, boolean keepExistingListings);

        void searchMapListings(int pageNum, LatLngBounds searchBounds);

        void onSelectListing(SearchListing listing);
    }

    // ------------------------------- ### Protected Variables ### ---------------------------
    protected SearchListFragmentListener listener = null;

    // ------------------------------- ### Public Abstract Methods ### ---------------------------
    public abstract void renderScreen(SearchListingsData data, LatLngBounds searchBounds);

    public abstract void invalidateData();

    public abstract void notifyServerError();

}
