/*
 * Shows the favourite listings two ways at once: a Google MapView with one marker per listing (at
 * most 100), and a horizontal, snapping RecyclerView of listing cards below it. The two stay in
 * step through selectedListingId. When the carousel comes to rest, the camera pans to that listing
 * and its marker is redrawn as selected. Tapping a marker scrolls the carousel to its card.
 * Markers are tracked by listing id and by map Marker, and a marker's look changes only by
 * removing and re-adding it. The map arrives asynchronously: onResume requests it, onMapReady
 * configures it and draws the first render, and renderScreen returns early until then.
 */
package com.obravan.main.favourites;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.obravan.firebase.HAFirebaseObserverManager;
import com.obravan.main.R;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.main.listings.ListingActivity;
import com.obravan.main.search.ListingPhotoArrayAdaptor;
import com.obravan.models.api.SearchListing;
import com.obravan.models.api.search.MapMarker;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;
import com.obravan.views.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavouritesListingsMapFragment extends FavouritesListingsFragment implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener, RecyclerViewItemClickListener, GoogleMap.OnMarkerClickListener {
    private static final String TAG = "FAVOURITES_MAP_FRAGMENT";
    /**
     * Key under which an empty bundle is stored in the saved state.
     */
    private static String MAP_BUNDLE_KEY = "ARG_MAP_BUNDLE";
    /**
     * Key under which the MapView's own state is nested inside the fragment state; onCreateView
     * reads it back before calling MapView.onCreate.
     */
    private static String MAP_VIEW_SAVE_STATE_KEY = "MAP_VIEW_SAVE_STATE";

    /**
     * The list shown by both the map and the carousel, set by newInstance or
     * updateFavouritesListings. renderScreen casts it to ArrayList, so any other List type throws
     * ClassCastException there.
     */
    private List<SearchListing> favouritesListingData;
    private RecyclerView favouritesListingsRecyclerView;
    private MapView mapView;
    private GoogleMap googleMap;
    private Button listToggleButton;
    private LinearLayoutManager searchListingsLayoutManager;
    private ListingPhotoArrayAdaptor favouritesListingsMapAdaptor;
    /**
     * Carousel index restored from the arguments. onViewCreated and onMapReady ignore it unless it
     * is within the listing count.
     */
    int lastKnownScrollPosition = 0;

    /**
     * Fallback camera centre, used at zoom 10 only when renderScreen has neither passed nor
     * calculated bounds. onCreateView resets it to null.
     */
    LatLng initialLatLng;

    /**
     * Set true in onMapReady. renderScreen, onCameraChange and getLastMapBounds do nothing until
     * then.
     */
    private boolean isMapLoaded;
    /**
     * Listing whose marker is drawn SELECTED. It starts as the first listing and is moved to the
     * scroll position's listing in onMapReady.
     */
    private String selectedListingId;

    /**
     * Markers keyed by listing id, for selection and favourite updates. A duplicate listing id
     * overwrites the earlier entry.
     */
    private HashMap<String, MapMarker> mapMarkers = new HashMap<>();
    /**
     * The same markers keyed by their map Marker, so onMarkerClick can find the listing. Both maps
     * are filled in addMarker and emptied in removeMarker and clearMap.
     */
    private HashMap<Marker, MapMarker> inUseMarkers = new HashMap<>();
    /**
     * Set by renderScreen so that the camera change its own camera move causes is skipped in
     * onCameraChange.
     */
    private boolean isFirstTimeUpdate = true;
    /**
     * Favourite ids as they were when markers were last drawn. updatePins diffs against it, and it
     * is null until the first render with data.
     */
    private List<String> favouritesListingIds;
    /**
     * Carousel index last settled on or tapped; -1 means neither has happened yet. This is what
     * lets a load-more render still fit the camera to all markers.
     */
    private int visibleItemIndex = -1;
    /**
     * Starts at the button_height dimension and grows to the widest marker drawn. Half of it is
     * used as camera padding and is subtracted from the fallback map height.
     */
    private int maxMarkerWidth = 0;
    LatLngBounds argumentLatLngBounds = null;
    /**
     * Acts only when scrolling settles to IDLE, so positions passed during a fling never move the
     * camera. It also acts only when the first visible index has changed: going from 2 to 3 calls
     * highlightListing(3), and settling on 3 again does nothing.
     */
    private class MapListScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                int linearVisibleItemIndex = searchListingsLayoutManager.findFirstVisibleItemPosition();
                if (linearVisibleItemIndex != visibleItemIndex) {
                    visibleItemIndex = linearVisibleItemIndex;
                    highlightListing(visibleItemIndex);
                    Log.i(TAG, "visibleItemIndex: " + visibleItemIndex);
                }
            }
        }
    }

    /**
     * Bounds and scroll position go into the arguments so they survive fragment recreation. The
     * listing data and listener are set directly on the fields, and the first listing is
     * preselected.
     */
    public static FavouritesListingsMapFragment newInstance(List<SearchListing> listingData, LatLngBounds latLngBounds, int scrollPosition, FavouritesListingsFragmentListener listener) {
        FavouritesListingsMapFragment fragment = new FavouritesListingsMapFragment();

        Bundle args = new Bundle();
        if (latLngBounds != null) {
            args.putParcelable("last_saved_map_bounds", latLngBounds);
        }
        args.putInt("scroll_position", scrollPosition);
        fragment.setArguments(args);

        fragment.favouritesListingData = listingData;
        if (listingData != null && listingData.size() > 0) {
            fragment.selectedListingId = listingData.get(0).listingId;
        }
        fragment.listener = listener;

        return fragment;
    }

    /**
     * Wires the toggle button to listener.onSwitch and sets up the carousel: the adaptor, a
     * horizontal layout manager, a snap helper and the settle listener.
     */
    protected void configureView(View view) {
        listToggleButton = (Button) view.findViewById(R.id.favourites_list_toggle_button);
        if (listToggleButton != null) {
            listToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onSwitch();
                    }
                }
            });
        }
        favouritesListingsRecyclerView = (RecyclerView) view.findViewById(R.id.map_photo_listings_list_view);
        favouritesListingsRecyclerView.setHasFixedSize(true);

        if (null != favouritesListingsRecyclerView) {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            favouritesListingsRecyclerView.setHasFixedSize(true);
            favouritesListingsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

            // use a linear layout manager
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            favouritesListingsRecyclerView.setLayoutManager(mLayoutManager);

            // specify an adapter
            favouritesListingsMapAdaptor = ListingPhotoArrayAdaptor.newMapPhotoArrayAdaptor(getActivity(), favouritesListingData, this, this);
            // to prevent the "loading spinner" from appearing in this screen
            favouritesListingsMapAdaptor.displayLoadingProgress = false;
            favouritesListingsRecyclerView.setAdapter(favouritesListingsMapAdaptor);

            // Kept in a field because the scroll listener and getFirstVisibleListItem query it for
            // the first visible position.
            searchListingsLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            favouritesListingsRecyclerView.setLayoutManager(searchListingsLayoutManager);

            // Snaps a card into place when a fling ends, so the IDLE state lands on a whole item.
            LinearSnapHelper snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(favouritesListingsRecyclerView);

            MapListScrollListener scrollListener = new MapListScrollListener();
            favouritesListingsRecyclerView.setOnScrollListener(scrollListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDimension returns pixels as a float; the cast truncates it to whole pixels.
        maxMarkerWidth = (int) getResources().getDimension(R.dimen.button_height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        initialLatLng = null;
        Bundle mapViewSavedInstanceState = null;

        // Reads the bounds and scroll position that newInstance put into the arguments. Fields
        // stay unchanged for keys that are absent.
        Bundle args = getArguments();
        if (null != args) {
            if (args.containsKey("last_saved_map_bounds")) {
                argumentLatLngBounds = args.getParcelable("last_saved_map_bounds");
            }
            if (args.containsKey("scroll_position")) {
                lastKnownScrollPosition = args.getInt("scroll_position");
            }
        }

        View v = inflater.inflate(R.layout.fragment_favourite_listings_map, container, false);
        mapView = (MapView) v.findViewById(R.id.google_map);
        mapViewSavedInstanceState = savedInstanceState != null ? savedInstanceState.getBundle(MAP_VIEW_SAVE_STATE_KEY) : null;
        // MapView.onCreate must be given its own nested state before the map is requested in
        // onResume.
        mapView.onCreate(mapViewSavedInstanceState);
        configureView(v);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // restore scroll list to original position
        if (favouritesListingsMapAdaptor != null && lastKnownScrollPosition >= 0 &&
                lastKnownScrollPosition < favouritesListingsMapAdaptor.getListingDataSize()) {
            favouritesListingsRecyclerView.scrollToPosition(lastKnownScrollPosition);
        }

    }
    /**
     * Returns 0 before configureView has created the layout manager. Otherwise it returns the
     * layout manager's first visible position, which is -1 (NO_POSITION) when the list is empty.
     */
    public int getFirstVisibleListItem() {
        int result = 0;
        if (searchListingsLayoutManager != null) {
            result = searchListingsLayoutManager.findFirstVisibleItemPosition();
        }
        return result;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setOnCameraChangeListener(this);
        googleMap.setIndoorEnabled(false);
        googleMap.setOnMarkerClickListener(this);
        int paddingTop = getResources().getDimensionPixelSize(R.dimen.button_height) / 2;
        int paddingBottom = getResources().getDimensionPixelSize(R.dimen.favourite_card_map_row_height);
        googleMap.setPadding(0, paddingTop, 0, paddingBottom);
        isMapLoaded = true;
        if (favouritesListingData != null && lastKnownScrollPosition >= 0 &&
                lastKnownScrollPosition < favouritesListingData.size()) {
            SearchListing listing = favouritesListingData.get(lastKnownScrollPosition);
            if (listing != null) {
                selectedListingId = listing.listingId;
            }
        }
        renderScreen(favouritesListingData, argumentLatLngBounds, false, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mapView) {
            mapView.onResume();
            // The map is requested only once; getMapAsync calls back into onMapReady. After
            // onDestroyView clears googleMap, the next onResume requests it again for the new
            // MapView.
            if (googleMap == null) {
                mapView.getMapAsync(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != mapView) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Both onDestroy and onDestroyView tear down the MapView and map. The null checks make
        // whichever runs second do nothing.
        super.onDestroy();
        if (null != mapView) {
            mapView.onDestroy();
            mapView = null;
        }
        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The copy starts with outState's current contents, then MapView writes its own state into
        // it.
        Bundle mapViewSaveState = new Bundle(outState);
        mapView.onSaveInstanceState(mapViewSaveState);
        outState.putBundle(MAP_VIEW_SAVE_STATE_KEY, mapViewSaveState);
        Bundle mapBundle = new Bundle();
        outState.putBundle(MAP_BUNDLE_KEY, mapBundle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (null != mapView) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != mapView) {
            mapView.onDestroy();
            mapView = null;
        }
        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }
    }

    /**
     * Clears the map and redraws markers from listingData, building their bounds as it goes. The
     * camera is then placed by priority: the passed bounds, then the calculated bounds, then
     * initialLatLng.
     */
    public void renderScreen(List<SearchListing> listingData, LatLngBounds latLngBounds, boolean isLoadMore, boolean animateCamera) {
        if (googleMap == null || !isMapLoaded) return;

        final int MAX_MARKERS = 100;

        // Set before any camera move so that onCameraChange skips the move this render causes.
        isFirstTimeUpdate = true;
        clearMap();
        int markers = 0;
        LatLngBounds calculatedLatLngBounds = null;
        if (listingData != null) {
            final ArrayList<SearchListing> localListingData = (ArrayList<SearchListing>) listingData;
            LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
            if (localListingData != null) {
                // The favourite ids are taken once per render. They decide each marker's favourite
                // look and become the baseline that updatePins diffs against.
                favouritesListingIds = HAFirebaseObserverManager.getInstance().lastFavouriteListingDataIds();
                for (final SearchListing listing : localListingData) {
                    MapMarker mapMarker = addMarker(listing, favouritesListingIds);
                    latLngBoundsBuilder.include(mapMarker.getPosition());
                    maxMarkerWidth = Math.max(maxMarkerWidth, mapMarker.getWidth());
                    ++markers;
                    // Listings beyond the first 100 get no marker and do not count toward the
                    // bounds.
                    if (markers == MAX_MARKERS) {
                        break;
                    }
                }
                Log.v(TAG, "Total markers added : " + markers);
            }
            // bounds can only be built from at least one included point
            if (markers > 0) {
                calculatedLatLngBounds = latLngBoundsBuilder.build();
            }
        }

        // With animateCamera false, markers are redrawn but the camera stays put; updatePins uses
        // this.
        if (!animateCamera) return;

        Point deviceSize = Utility.deviceSize(getActivity());
        Log.v(TAG, "" + maxMarkerWidth);
        // Fallback map height if the map has not been laid out yet. For example, screen height
        // 1920, action bar 168 and maxMarkerWidth 120 give 1920 − 168 − 60 = 1692 pixels.
        int mapHeight = deviceSize.y - SystemUtil.getActionBarHeight(getActivity()) - (int) (maxMarkerWidth / 2);
        if (latLngBounds != null) {
            try {
                // newLatLngBounds without a size throws IllegalStateException before the map has a
                // layout. The catch repeats the move with the screen width and the estimated
                // height.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
            } catch (IllegalStateException e) {
                Log.e(TAG, "ERROR - Attempting to render map pre-layout. Using map size == device screen size as fallback");
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, deviceSize.x, mapHeight, 0));
            }
        }
        else if (listingData != null && calculatedLatLngBounds != null) {
            // On load-more, the camera refits only while visibleItemIndex is still -1. Once the
            // user has settled on or tapped a listing, the view is not pulled away from it.
            if (isLoadMore) {
                if (visibleItemIndex == -1) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(calculatedLatLngBounds, deviceSize.x, mapHeight, (int) (maxMarkerWidth / 2)));
                }
            }
            else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(calculatedLatLngBounds, deviceSize.x, mapHeight, (int) (maxMarkerWidth / 2)));
            }
        }
        else if (initialLatLng != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialLatLng, 10));
        }
    }

    /**
     * A marker's look is fixed when it is added, so a new state or favourite flag needs a remove
     * and re-add. The marker's current markerState is reused, not recomputed from
     * selectedListingId.
     */
    private void refreshMarker(MapMarker marker) {
        SearchListing listing = marker.getListing();
        removeMarker(marker);
        addMarker(listing, favouritesListingIds, marker.markerState);
    }

    private MapMarker addMarker(final SearchListing listing, List<String> favouritesListingIds) {
        // TextUtils.equals treats two nulls as equal, so a listing with a null id is SELECTED when
        // selectedListingId is also null.
        MapMarker.MarkerState markerState = android.text.TextUtils.equals(listing.listingId, selectedListingId) ? MapMarker.MarkerState.SELECTED : MapMarker.MarkerState.DEFAULT;
        return addMarker(listing, favouritesListingIds, markerState);
    }

    private MapMarker addMarker(final SearchListing listing, List<String> favouritesListingIds, MapMarker.MarkerState markerState) {
        MapMarker mapMarker = new MapMarker(listing, markerState);
        // With no favourite ids loaded, every marker is drawn as not favourite.
        boolean bFavourite = favouritesListingIds != null ? favouritesListingIds.contains(listing.listingId) : false;
        mapMarker.addToMap(googleMap, bFavourite);
        mapMarkers.put(listing.listingId, mapMarker);
        inUseMarkers.put(mapMarker.getMarker(), mapMarker);
        return mapMarker;
    }

    /**
     * The marker is removed from both lookup maps as well as from the map itself, so neither map
     * keeps a dead reference.
     */
    private void removeMarker(MapMarker marker) {
        mapMarkers.remove(marker.getListing().listingId);
        inUseMarkers.remove(marker.getMarker());
        marker.getMarker().remove();
    }

    /**
     * Apart from clearing isFirstTimeUpdate on the first accepted change after a render, every
     * call ends without further effect.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        if (googleMap == null || !isMapLoaded) return;

        // ignore positions with a zero coordinate
        if (position.target.latitude == 0 || position.target.longitude == 0) {
            return;
        }

        // the first camera change after a render is skipped
        if (isFirstTimeUpdate) {
            isFirstTimeUpdate = false;
            return;
        }

    }

    /**
     * googleMap.clear removes every marker from the map, and the two maps are emptied alongside it
     * so no lookup returns a removed marker.
     */
    private void clearMap() {
        if (mapMarkers != null) {
            mapMarkers.clear();
        }
        if (inUseMarkers != null) {
            inUseMarkers.clear();
        }
        if (googleMap != null) {
            googleMap.clear();
        }
    }

    /**
     * Returns the currently visible region, or null before the map is ready; newInstance accepts
     * this value as last_saved_map_bounds.
     */
    public LatLngBounds getLastMapBounds() {
        LatLngBounds latLngBounds = null;
        if (googleMap != null && isMapLoaded) {
            latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        }
        return latLngBounds;
    }

    /**
     * The adaptor must exist, which means configureView has run. The render is marked load-more
     * and reuses the argument bounds, so non-null argument bounds take priority over refitting to
     * the new markers.
     */
    public void updateFavouritesListings(final List<SearchListing> listingData) {
        favouritesListingsMapAdaptor.setListingData(getActivity(), listingData);
        favouritesListingData = listingData;
        renderScreen(favouritesListingData, argumentLatLngBounds, true, true);
    }

    /**
     * Refreshes the carousel's favourite state, then updates only the markers whose favourite
     * status changed.
     */
    public void updateFavouritesListingIds() {
        favouritesListingsMapAdaptor.updateFavouritesListingIds(getActivity());
        updatePins();
    }

    // RecyclerViewItemClickListener interface
    @Override
    public void onItemClick(View view, int position) {
        SearchListing listing = (SearchListing)favouritesListingsMapAdaptor.getItem(position);
        if (listing != null) {
            Intent intent = new Intent(getActivity(), ListingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(getString(R.string.key_listingid), listing.listingId);
            startActivity(intent);
        }
    }

    // OnMarkerClickListener interface
    @Override
    public boolean onMarkerClick(Marker marker) {
        MapMarker mapMarker = inUseMarkers.get(marker);
        SearchListing listing = mapMarker.getListing();
        int index = favouritesListingsMapAdaptor.getItemIndex(listing);
        if (index >= 0 && index < favouritesListingsMapAdaptor.getListingDataSize()) {
            visibleItemIndex = index;
            favouritesListingsRecyclerView.scrollToPosition(visibleItemIndex);
            if (listing != null) {
                updateSelectedListingId(listing.listingId);
            }
        }
        return false;
    }

    /**
     * Only the upper bound of index is checked here. The listing's latitude and longitude strings
     * are parsed with Double.parseDouble, and the camera pans to them at the current zoom.
     */
    private void highlightListing(int index) {
        if (googleMap != null && favouritesListingData != null && favouritesListingData.size() > index) {
            SearchListing listing = favouritesListingData.get(index);
            final LatLng latLng = new LatLng(Double.parseDouble(listing.latitude), Double.parseDouble(listing.longitude));
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom));
            if (listing != null) {
                updateSelectedListingId(listing.listingId);
            }
        }
    }

    /**
     * Redraws only the markers whose favourite status changed. For example, old ids [a, b] and new
     * ids [b, c] give changed ids [a, c].
     */
    private void updatePins() {
        if (favouritesListingIds != null) {
            List<String> updatedFavouritesListingIds = HAFirebaseObserverManager.getInstance().lastFavouriteListingDataIds();
            // changedListingIds is the same list object as favouritesListingIds, so the removeAll
            // below edits that list in place.
            List<String> changedListingIds = favouritesListingIds;
            changedListingIds.removeAll(updatedFavouritesListingIds);
            updatedFavouritesListingIds.removeAll(favouritesListingIds);
            changedListingIds.addAll(updatedFavouritesListingIds);
            // The field is refreshed before the loop because refreshMarker reads
            // favouritesListingIds to decide each marker's favourite look.
            favouritesListingIds = HAFirebaseObserverManager.getInstance().lastFavouriteListingDataIds();
            for (String listingId : changedListingIds) {
                MapMarker marker = mapMarkers.get(listingId);
                if (marker != null) {
                    refreshMarker(marker);
                }
            }
        }
        else {
            // No earlier ids to diff against, so all markers are redrawn without moving the
            // camera.
            favouritesListingIds = HAFirebaseObserverManager.getInstance().lastFavouriteListingDataIds();
            renderScreen(favouritesListingData, argumentLatLngBounds, false, false);
        }
    }

    /**
     * The previously selected marker is redrawn VIEWED and the new one SELECTED. For example,
     * moving from A to B shows A as VIEWED and B as SELECTED. Ids with no marker, such as listings
     * past the 100-marker cap, still change selectedListingId but redraw nothing.
     */
    private void updateSelectedListingId(String listingId) {
        if (android.text.TextUtils.equals(listingId, selectedListingId)) {
            return;
        }
        MapMarker prevMarker = null;
        MapMarker newMarker = null;
        if (mapMarkers != null) {
            if (selectedListingId != null) {
                prevMarker = mapMarkers.get(selectedListingId);
            }
            if (listingId != null) {
                newMarker = mapMarkers.get(listingId);
            }
        }
        selectedListingId = listingId;
        if (prevMarker != null) {
            prevMarker.markerState = MapMarker.MarkerState.VIEWED;
            refreshMarker(prevMarker);
        }
        if (newMarker != null) {
            newMarker.markerState = MapMarker.MarkerState.SELECTED;
            refreshMarker(newMarker);
        }
    }
}
