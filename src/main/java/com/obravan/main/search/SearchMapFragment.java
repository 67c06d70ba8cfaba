/*
 * Shows search results as clustered markers on a Google map, with a horizontal strip of snapping
 * listing cards below it, and keeps the map and the strip in step. Listings arrive through
 * renderScreen, which clears the map, adds one MapCluster per listing (up to the marker limit) to
 * the cluster manager and to the mapClusters index, fits the camera and gives the same list to the
 * adapter. Tapping a pin scrolls the strip to its card, and letting the strip settle on a card
 * moves the camera to its pin; both routes go through updateSelectedListingId, which re-adds the
 * old and new markers with new states and slides the strip into view. Moving the camera far enough
 * from where it first rested after a render reveals a button that asks the listener for page 1
 * inside the visible bounds, while the show-more button asks for the next page. Rendering and
 * searching return early until onMapReady has stored the map and set up the clusterer.
 */
package com.obravan.main.search;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.obravan.firebase.HAFirebaseObserverManager;
import com.obravan.main.R;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.main.map.HAClusterRenderer;
import com.obravan.main.map.MapCluster;
import com.obravan.models.api.SearchListing;
import com.obravan.models.api.SearchListingsData;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;
import com.obravan.views.LoadingButtonView;
import com.obravan.views.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchMapFragment
				extends SearchListFragment
				implements OnMapReadyCallback,
				GoogleMap.OnCameraChangeListener,
				RecyclerViewItemClickListener,
				ClusterManager.OnClusterClickListener<ClusterItem>,
				ClusterManager.OnClusterItemClickListener<ClusterItem>
{
	private static final String TAG = "SEARCH_MAP_FRAGMENT";

	/**
	 * Static, so every instance shares it; onCreateView sets it from the margin_40 dimension, and
	 * it is the edge padding for each bounds-based camera move.
	 */
	private static int mMapPadding;

	private static int kMapMarkerLimit = 999; // upper bound on markers added to the map
	/**
	 * Zoom-level change from the baseline camera position that reveals the search-this-area
	 * button; from a baseline zoom of 10, zoom 11.5 (delta 1.5) shows it, while exactly 11 does
	 * not, because the comparison is strict.
	 */
	private static float kMapZoomDeltaThreshold = 1.f;

	/**
	 * Maps a listingId to the marker now held by the cluster manager; addMarker and removeMarker
	 * keep the two in step, and a duplicate listingId replaces the earlier entry.
	 */
	private HashMap<String, MapCluster> mapClusters = new HashMap<>();

	private LatLng initialLatLng;

	boolean isLoading;
	/**
	 * Set to true only in onMapReady; together with a non-null googleMap it gates rendering,
	 * searching and camera handling.
	 */
	private boolean isMapLoaded;
	private GoogleMap googleMap;
	private MapView mapView;
	private TextView buttonSearchThisLocation;
	private View buttonshowMore;
	private SearchListingsData searchListingsData;
	private LoadingButtonView searchThisLocationLoadingView;
	private LoadingButtonView showMoreLoading;
	private LinearLayoutManager searchListingsLayoutManager;

	private View listContainer;
	private RecyclerView searchListingsRecyclerView;
	private ListingPhotoArrayAdaptor searchListingsMapAdaptor;

	/**
	 * Baseline for the search-this-area test, captured on the first usable camera change after
	 * each renderScreen.
	 */
	private CameraPosition initialCameraPosition;
	/**
	 * renderScreen sets this back to true, so the next usable camera change becomes the new
	 * baseline instead of counting as a user move.
	 */
	private boolean isFirstTimeUpdate = true;

	/**
	 * Index of the card last settled on or picked from a pin; -1 means none yet, and
	 * adjustMapCenter only animates to fit all markers in popup mode while it is still -1.
	 */
	private int visibleItemIndex = -1;
	/**
	 * Pixel value of button_height, set in onCreate; half of it is subtracted from the fallback
	 * map height in adjustMapCenter.
	 */
	private int maxMarkerWidth = 0;

	/**
	 * Listing whose marker is drawn as SELECTED; null means no selection, and showList then keeps
	 * the card strip slid down and dimmed.
	 */
	private String selectedListingId;

	/**
	 * Favourite ids as read at the last render or pin update; updatePins compares it with a fresh
	 * read to find the markers whose favourite look changed.
	 */
	private List<String> favouritesListingIds;

	private ClusterManager<ClusterItem> mClusterManager;
	private HAClusterRenderer mClusterRenderer;

	// Keys for storing activity state.
	private static String MAP_VIEW_SAVE_STATE_KEY = "MAP_VIEW_SAVE_STATE";
	private static String MAP_BUNDLE_KEY = "ARG_MAP_BUNDLE";

	/**
	 * Current shown state of the card strip; showList compares it with the wanted state and does
	 * nothing when they already match.
	 */
	boolean shouldShowList = true;
	/**
	 * Bounds around every marker of the last render, or null when that render added no marker.
	 */
	private LatLngBounds markerLatLngBounds = null;
	/**
	 * Bounds passed in the arguments; used to frame the first render and the full re-render in
	 * updatePins.
	 */
	private LatLngBounds argumentLatLngBounds = null;

	/**
	 * Moves the map to the card the strip comes to rest on.
	 */
	private class MapListScrollListener
					extends RecyclerView.OnScrollListener
	{
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState)
		{
			// Only check for scroll if state is in idle
			if (newState == RecyclerView.SCROLL_STATE_IDLE)
			{
				// Acts only when the first visible card differs from the last one seen, so
				// repeated idle events on the same card do not re-animate the camera.
				final int rememberIndex = searchListingsLayoutManager.findFirstVisibleItemPosition();

				if (rememberIndex != visibleItemIndex)
				{
					visibleItemIndex = rememberIndex;

					highlightListing(rememberIndex);

					Log.i(TAG, "visibleItemIndex: " + visibleItemIndex);
				}
			}
		}
	}

	/**
	 * Null values are left out of the arguments, so onCreateView's containsKey checks leave the
	 * matching fields untouched; the listener is assigned to the field directly rather than stored
	 * in the bundle.
	 */
	public static SearchMapFragment newInstance(LatLng initialLatLng, SearchListingsData data, LatLngBounds searchLocationBounds, int scrollPosition, SearchListFragmentListener listener)
	{
		SearchMapFragment fragment = new SearchMapFragment();

		Bundle args = new Bundle();
		if (initialLatLng != null)
		{
			args.putParcelable("initial_location", initialLatLng);
		}
		if (data != null)
		{
			args.putParcelable("data", data);
		}
		if (searchLocationBounds != null)
		{
			args.putParcelable("last_saved_map_bounds", searchLocationBounds);
		}
		args.putInt("scroll_position", scrollPosition);
		fragment.setArguments(args);
		fragment.listener = listener;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		maxMarkerWidth = (int) getResources().getDimension(R.dimen.button_height);
	}

	int lastKnownScrollPosition = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Reset on every view creation so a location from an earlier view is not reused when the
		// arguments lack one.
		initialLatLng = null;
		Bundle args = getArguments();
		if (args != null)
		{
			if (args.containsKey("initial_location"))
			{
				initialLatLng = args.getParcelable("initial_location");
			}
			if (args.containsKey("data"))
			{
				searchListingsData = args.getParcelable("data");
			}
			if (args.containsKey("last_saved_map_bounds"))
			{
				argumentLatLngBounds = args.getParcelable("last_saved_map_bounds");
			}
			if (args.containsKey("scroll_position"))
			{
				lastKnownScrollPosition = args.getInt("scroll_position");
			}
		}

		View view = inflater.inflate(R.layout.fragment_search_map, container, false);

		// *** IMPORTANT ***
		// MapView requires that the Bundle you pass contain _ONLY_ MapView SDK
		// objects or sub-Bundles.
		Bundle mapViewBundle = null;
		if (savedInstanceState != null)
		{
			// Restores the sub-bundle that onSaveInstanceState stored under
			// MAP_VIEW_SAVE_STATE_KEY; null on a first creation.
			mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_SAVE_STATE_KEY);
		}
		mapView = (MapView) view.findViewById(R.id.google_map);
		// MapView needs onCreate before the other lifecycle calls that onResume, onPause,
		// onLowMemory and the destroy methods forward to it.
		mapView.onCreate(mapViewBundle);

		mMapPadding = (int) getActivity().getResources().getDimension(R.dimen.margin_40);

		configureView(view);

		// Forcing this to true makes showList see a change; with no listing selected yet it hides
		// the strip at once, without animation.
		shouldShowList = true;
		showList(false);

		return view;
	}

	/**
	 * Wires the two buttons and builds the card strip: a horizontal LinearLayoutManager with a
	 * LinearSnapHelper, so a fling comes to rest on one card, and an adapter over the current
	 * listings or null. The layout manager stored in searchListingsLayoutManager is the one the
	 * scroll listener and getFirstVisibleListItem read.
	 */
	protected void configureView(View view)
	{
		buttonSearchThisLocation = (TextView) view.findViewById(R.id.google_map_search_location);
		buttonSearchThisLocation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchCurrentMapLocation();
			}
		});
		// The loading view is not looked up yet, so the null check in showSearchThisAreaButton
		// lets the hide go through.
		showSearchThisAreaButton(false);

		searchThisLocationLoadingView = (LoadingButtonView) view.findViewById(R.id.google_map_search_location_loading);

		buttonshowMore = view.findViewById(R.id.google_map_show_more);
		buttonshowMore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loadMoreData();
			}
		});
		// Same ordering as above: showMoreLoading is still null here, so the button is hidden
		// without checking a loading state.
		showLoadMoreButton(false);

		showMoreLoading = (LoadingButtonView) view.findViewById(R.id.google_map_show_more_loading);

		listContainer = view.findViewById(R.id.list_view_container);

		searchListingsRecyclerView = (RecyclerView) view.findViewById(R.id.map_photo_listings_list_view);
		searchListingsRecyclerView.setHasFixedSize(true);

		if (searchListingsRecyclerView != null)
		{
			// use this setting to improve performance if you know that changes
			// in content do not change the layout size of the RecyclerView
			searchListingsRecyclerView.setHasFixedSize(true);
			searchListingsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

			LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
			searchListingsRecyclerView.setLayoutManager(layoutManager);

			// specify an adapter
			if (searchListingsData != null)
			{
				searchListingsMapAdaptor = ListingPhotoArrayAdaptor.newMapPhotoArrayAdaptor(this.getActivity(), searchListingsData.listings, this, this);
			}
			else
			{
				searchListingsMapAdaptor = ListingPhotoArrayAdaptor.newMapPhotoArrayAdaptor(this.getActivity(), null, this, this);
			}
			searchListingsMapAdaptor.displayLoadingProgress = false;//no more infinite scrolling
			searchListingsRecyclerView.setAdapter(searchListingsMapAdaptor);

			List<SearchListing> listings = null;

			if (searchListingsData != null)
			{
				listings = searchListingsData.listings;
			}

			searchListingsMapAdaptor = ListingPhotoArrayAdaptor.newMapPhotoArrayAdaptor(this.getActivity(), listings, this, this);
			searchListingsMapAdaptor.displayLoadingProgress = false;//no more infinite scrolling
			searchListingsRecyclerView.setAdapter(searchListingsMapAdaptor);

			searchListingsLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
			searchListingsRecyclerView.setLayoutManager(searchListingsLayoutManager);

			final SnapHelper snapHelper = new LinearSnapHelper();
			snapHelper.attachToRecyclerView(searchListingsRecyclerView);

			// The scroll listener is what connects strip scrolling to camera moves and marker
			// selection.
			searchListingsRecyclerView.setOnScrollListener(new MapListScrollListener());
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Restores the strip position from the arguments only when it indexes an existing listing;
		// position 5 with 3 listings is ignored.
		if (searchListingsMapAdaptor != null && lastKnownScrollPosition >= 0 && lastKnownScrollPosition < searchListingsMapAdaptor.getListingDataSize())
		{
			searchListingsRecyclerView.scrollToPosition(lastKnownScrollPosition);
		}
	}

	/**
	 * Runs when getMapAsync delivers the map. The second setPadding call is the one in effect:
	 * half a button height on top and one card row at the bottom.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		this.googleMap = googleMap;
		this.googleMap.getUiSettings().setMapToolbarEnabled(false);
		this.googleMap.setOnCameraChangeListener(this);
		this.googleMap.setIndoorEnabled(false);

		int kMapTopPadding = getResources().getDimensionPixelSize(R.dimen.favourite_card_map_row_height);
		int kMapBottomPadding = getResources().getDimensionPixelSize(R.dimen.favourite_card_map_row_height) + getResources().getDimensionPixelSize(R.dimen.button_height);
		this.googleMap.setPadding(0, kMapTopPadding, 0, kMapBottomPadding);

		int kMapTopPadding2 = getResources().getDimensionPixelSize(R.dimen.button_height) / 2;
		int kMapBottomPadding2 = getResources().getDimensionPixelSize(R.dimen.favourite_card_map_row_height);
		this.googleMap.setPadding(0, kMapTopPadding2, 0, kMapBottomPadding2);

		// Must be set before renderScreen, which returns at once while the map is not marked
		// loaded.
		isMapLoaded = true;

		setUpClusterer();

		// Frames the argument bounds with auto camera adjustment and no strip reset; any failure
		// is logged to Crashlytics instead of crashing the screen.
		try
		{
			renderScreen(searchListingsData, argumentLatLngBounds, false, true, false);
		}
		catch (Exception e)
		{
			Crashlytics.log("SearchMapFragment->onMapReady->renderScreen");
			Crashlytics.logException(e);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (mapView != null)
		{
			mapView.onResume();

			// Request the map if it hasn't been delivered yet
			if (googleMap == null)
			{
				// googleMap is null before the first delivery and after onDestroyView clears it,
				// so a later resume requests the map again.
				mapView.getMapAsync(this);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mapView != null)
		{
			mapView.onPause();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mapView != null)
		{
			mapView.onDestroy();
			mapView = null;
		}
		if (googleMap != null)
		{
			googleMap.clear();
			googleMap = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save the state of the map view.
		if (mapView != null)
		{
			// The map view writes into its own sub-bundle, which onCreateView later passes back to
			// mapView.onCreate.
			Bundle mapViewBundle = new Bundle(outState);
			mapView.onSaveInstanceState(mapViewBundle);
			outState.putBundle(MAP_VIEW_SAVE_STATE_KEY, mapViewBundle);
		}

		// Store an empty map bundle.
		final Bundle emptyMapState = new Bundle();
		outState.putBundle(MAP_BUNDLE_KEY, emptyMapState);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if (mapView != null)
		{
			mapView.onLowMemory();
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if (mapView != null)
		{
			mapView.onDestroy();
			mapView = null;
		}
		if (googleMap != null)
		{
			googleMap.clear();
			googleMap = null;
		}
	}

	/**
	 * Requests currentPage + 1 while it does not pass totalPages; at page 2 of 3 it asks for page
	 * 3, at page 3 of 3 it only turns off the adapter's loading row.
	 */
	private void loadMoreData()
	{
		if (searchListingsData != null)
		{
			int nextPage = searchListingsData.currentPage + 1;
			if (nextPage <= searchListingsData.totalPages)
			{
				if (listener != null)
				{
					showLoadMoreLoading(true);
					listener.searchMapListings(nextPage, null);
				}
			}
			else
			{
				searchListingsMapAdaptor.displayLoadingProgress = false;
				searchListingsMapAdaptor.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Clears the selection first, so showList(true) slides the strip down, then asks the listener
	 * for page 1 inside the visible region.
	 */
	private void searchCurrentMapLocation()
	{
		if (googleMap == null || !isMapLoaded)
		{
			return;
		}
		if (listener != null)
		{
			selectedListingId = null;
			showList(true);
			VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
			LatLngBounds bounds = visibleRegion.latLngBounds;
			if (listener != null)
			{
				showSearchLoading(true);
				listener.searchMapListings(1, bounds);
			}
		}
	}


	@Override
	public void handleUserLoggedIn()
	{
		if (searchListingsMapAdaptor != null)
		{
			searchListingsMapAdaptor.notifyDataSetChanged();
		}
	}

	/**
	 * Only a first page (currentPage == 1) moves the camera, so appended pages keep the user's
	 * view; every call scrolls the strip back to its first card. data must not be null.
	 */
	@Override
	public void renderScreen(SearchListingsData data, LatLngBounds searchLocationBounds)
	{
		boolean isFirstPage = data.currentPage == 1;
		renderScreen(data, searchLocationBounds, false, isFirstPage, true);
	}

	/**
	 * Routes camera-idle and marker clicks through a new ClusterManager and HAClusterRenderer for
	 * the current map; cluster and item clicks come back to this fragment.
	 */
	private void setUpClusterer()
	{
		// Runs once per delivered map. Each call binds a new manager and renderer to the current
		// map.
		if (googleMap == null)
		{
			return;
		}

		// Set a reference point for the map while data is loading.
		LatLng defaultLocation = new LatLng(51.503186, -0.126446);
		// Gives the map a fixed starting view at zoom 10 until renderScreen frames the results.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 10));

		// Initialize the manager with the context and the map.
		mClusterManager = new ClusterManager<ClusterItem>(getActivity(), googleMap);

		// Create new cluster renderer.
		mClusterRenderer = new HAClusterRenderer(getActivity(), googleMap, mClusterManager);
		mClusterManager.setRenderer(mClusterRenderer);

		mClusterManager.setOnClusterClickListener(this);
		mClusterManager.setOnClusterItemClickListener(this);

		// Point the map's listeners at the listeners implemented by the cluster manager.
		googleMap.setOnCameraIdleListener(mClusterManager);
		googleMap.setOnMarkerClickListener(mClusterManager);
	}

	/**
	 * The two loading hides come first because showSearchLoading(false) can make the show-more
	 * button visible again; the two button calls that follow hide both. Hiding the loading views
	 * reads searchListingsData, so it must not be null here.
	 */
	public void showErrorScreen()
	{
		showSearchLoading(false);
		showSearchThisAreaButton(false);
		showLoadMoreLoading(false);
		showLoadMoreButton(false);
	}

	@Override
	public void notifyServerError()
	{

	}

	/**
	 * Replaces everything on the map with the given listings. Steps run in this order: reset the
	 * camera baseline, clear the old markers, store the data, optionally reset the strip, stop
	 * both spinners, add markers while growing the marker bounds, fit the camera, hand the
	 * listings to the adapter, then cluster so the markers are drawn.
	 */
	public void renderScreen(SearchListingsData searchListingsData, LatLngBounds searchLocationBounds, boolean showMarkerPopup, boolean autoAdjustCamera, boolean scrollToFirst)
	{
		if (googleMap == null || !isMapLoaded)
		{
			return;
		}

		isFirstTimeUpdate = true;
		clearMap();

		this.searchListingsData = searchListingsData;

		int markerCount = 0;

		if (scrollToFirst)
		{
			lastKnownScrollPosition = 0;
			searchListingsLayoutManager.scrollToPosition(0);
		}

		// Both hides read currentPage and totalPages of the new data to decide whether show-more
		// returns, so data must not be null here.
		showSearchLoading(false);
		showLoadMoreLoading(false);

		if (searchListingsData != null && searchListingsData.listings != null)
		{
			LatLngBounds.Builder builder = new LatLngBounds.Builder();

			// Snapshot kept for updatePins, which compares it with later reads to find changed
			// favourites.
			favouritesListingIds = HAFirebaseObserverManager.getInstance().lastFavouriteListingDataIds();
			for (SearchListing listing : searchListingsData.listings)
			{
				MapCluster marker = addMarker(listing, favouritesListingIds);
				builder.include(marker.getPosition());
				markerCount++;
				// Stops at the 999th marker; the adapter below still receives the whole list, so
				// the strip can hold cards that have no pin.
				if (markerCount == kMapMarkerLimit)
				{
					break;
				}
			}

			Log.v(TAG, "Total markers added : " + markerCount);
			// LatLngBounds.Builder.build throws IllegalStateException when no point was included,
			// so an empty listing list leaves the bounds null.
			markerLatLngBounds = markerCount > 0 ? builder.build() : null;

			if (autoAdjustCamera)
			{
				adjustMapCenter(searchLocationBounds, markerLatLngBounds, showMarkerPopup);
			}

			// The adapter gets the full list even when the marker limit cut the loop short.
			searchListingsMapAdaptor.setListingData(getActivity(), searchListingsData.listings);

			mClusterManager.cluster();
		}
	}

	private void showLoadMoreButton(boolean show)
	{
		// Skipped while the loading view reports loading, so the button keeps the state the
		// loading view left it in.
		if (buttonshowMore != null && (showMoreLoading == null || !showMoreLoading.isLoading()))
		{
			buttonshowMore.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void showSearchThisAreaButton(boolean show)
	{
		// Same rule as showLoadMoreButton: no change while the search loading view is active.
		if (buttonSearchThisLocation != null && (searchThisLocationLoadingView == null || !searchThisLocationLoadingView.isLoading()))
		{
			buttonSearchThisLocation.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Hiding tells the loading view whether show-more should come back; on page 3 of 3,
	 * hasMoreData is false.
	 */
	private void showLoadMoreLoading(boolean show)
	{
		if (show)
		{
			showMoreLoading.show(buttonshowMore, true);
		}
		else
		{
			boolean hasMoreData = searchListingsData.currentPage + 1 <= searchListingsData.totalPages;
			showMoreLoading.hide(buttonshowMore, true, hasMoreData);
		}
	}

	/**
	 * Showing the spinner also hides show-more; hiding it shows show-more only when a next page
	 * exists, for example page 1 of 2.
	 */
	private void showSearchLoading(boolean show)
	{
		if (show)
		{
			searchThisLocationLoadingView.show(buttonSearchThisLocation, true);
			showLoadMoreButton(false);
		}
		else
		{
			searchThisLocationLoadingView.hide(buttonSearchThisLocation, true, false);
			showLoadMoreButton(searchListingsData.currentPage + 1 <= searchListingsData.totalPages);
		}
	}

	/**
	 * Picks the camera target in this order: the search bounds, then the marker bounds, then
	 * initialLatLng at zoom 10. The fallback map size is the screen less the action bar and half a
	 * button height; a 1920-pixel screen with a 168-pixel bar and a 144-pixel button gives 1920 -
	 * 168 - 72 = 1680.
	 */
	private void adjustMapCenter(LatLngBounds searchLocationBounds, LatLngBounds locationBounds, boolean showMarkerPopup)
	{
		Point size = Utility.deviceSize(getActivity());

		Log.v(TAG, "" + maxMarkerWidth);

		int deviceWidth = size.x;
		int deviceHeight = size.y - SystemUtil.getActionBarHeight(getActivity()) - (maxMarkerWidth / 2);

		if (searchLocationBounds != null)
		{
			try
			{
				// newLatLngBounds without a size throws IllegalStateException before the map has a
				// layout, hence the sized fallback below.
				googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(searchLocationBounds, mMapPadding));
			}
			catch (IllegalStateException e)
			{
				// Map hasn't been laid out yet, so fall back to the device screen size as the map size
				Log.e(TAG, "ERROR - Attempting to render map pre-layout. Using map size == device screen size as fallback");
				googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(searchLocationBounds, deviceWidth, deviceHeight, mMapPadding));
			}
		}
		else if (searchListingsData != null && locationBounds != null)
		{
			// In popup mode the camera only animates while no card has been picked, so it does not
			// pull away from a selection.
			if (showMarkerPopup)
			{
				if (visibleItemIndex == -1)
				{
					googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(locationBounds, deviceWidth, deviceHeight, mMapPadding));
				}
			}
			else
			{
				googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(locationBounds, deviceWidth, deviceHeight, mMapPadding));
			}
		}
		else if (initialLatLng != null)
		{
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialLatLng, 10));
		}
	}

	/**
	 * The first usable change after a render sets the baseline and hides the button, and it
	 * returns before setCurrentZoom. Later changes are tested only while the button is hidden, so
	 * once shown it stays until something else hides it.
	 */
	@Override
	public void onCameraChange(CameraPosition position)
	{
		if (googleMap == null || !isMapLoaded)
		{
			return;
		}

		// A target with a latitude or longitude of exactly 0.0 is not treated as a real position
		// and is ignored.
		if (position.target.latitude == 0.0 || position.target.longitude == 0.0)
		{
			return;
		}

		if (isFirstTimeUpdate)
		{
			initialCameraPosition = position;
			showSearchThisAreaButton(false);

			isFirstTimeUpdate = false;
			return;
		}
		else if (buttonSearchThisLocation != null && buttonSearchThisLocation.getVisibility() == View.INVISIBLE)
		{
			Log.v(TAG, "Initial Zoom level = " + initialCameraPosition.zoom);
			Log.v(TAG, "Zoom level change = " + Math.abs(position.zoom - initialCameraPosition.zoom));

			boolean showThisAreaButton = kMapZoomDeltaThreshold < Math.abs(position.zoom - initialCameraPosition.zoom);
			if (!showThisAreaButton)
			{
				double distance = getDistanceInKM(position.target, initialCameraPosition.target);
				// The limit comes from the rounded baseline zoom: 12.4 rounds to 12, giving 1.6
				// km, so a 2 km pan shows the button.
				double distanceLimit = getDistanceLimitOfZoomLevel(Math.round(initialCameraPosition.zoom));

				Log.v(TAG, "Distance change = " + distance);
				Log.v(TAG, "Distance limit = " + distanceLimit);

				showThisAreaButton = distance > distanceLimit;
			}

			showSearchThisAreaButton(showThisAreaButton);
		}

		mClusterRenderer.setCurrentZoom(position.zoom);
	}

	/**
	 * Visibility comes from selectedListingId, not from the argument; the flag only picks animated
	 * or instant. Hidden means moved down by one card row and dimmed to 0.7 alpha.
	 */
	private void showList(boolean animated)
	{
		boolean shouldShow = selectedListingId != null;
		if (shouldShowList == shouldShow)
		{
			return;
		}
		shouldShowList = shouldShow;

		if (animated)
		{
			if (shouldShow)
			{
				listContainer.animate().translationY(0);
				searchListingsRecyclerView.animate().alpha(1.0f);
			}
			else
			{
				float height = getActivity().getResources().getDimension(R.dimen.favourite_card_map_row_height);
				listContainer.animate().translationY(height);
				searchListingsRecyclerView.animate().alpha(0.7f);
			}
		}
		else
		{
			if (shouldShow)
			{
				listContainer.setTranslationY(0);
				searchListingsRecyclerView.setAlpha(1.0f);
			}
			else
			{
				float height = getActivity().getResources().getDimension(R.dimen.favourite_card_map_row_height);
				listContainer.setTranslationY(height);
				searchListingsRecyclerView.setAlpha(0.7f);
			}
		}
	}

	private boolean currentBoundsContainsPins(LatLngBounds bounds)
	{
		if (markerLatLngBounds == null)
		{
			return false;
		}


		float buttonHeightRatio = 0.0f;
		float listHeightRatio = 0.0f;
		float mapVisibleHeightRatio = 0.0f;
		float googleMapHeight = mapView.getHeight();
		if (googleMapHeight > 0.0f)
		{


			if (searchListingsRecyclerView != null)
			{
				listHeightRatio = searchListingsRecyclerView.getHeight() / googleMapHeight;
			}

			if (buttonSearchThisLocation != null)
			{
				buttonHeightRatio = buttonSearchThisLocation.getHeight() / googleMapHeight;
			}

			mapVisibleHeightRatio = 1.0f - buttonHeightRatio - listHeightRatio;
		}

		double latitudeSpan = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude);
		double latitudePerScreenPixel = latitudeSpan / mapVisibleHeightRatio;
		LatLngBounds stretchedBounds = new LatLngBounds(
						new LatLng(bounds.southwest.latitude - (latitudePerScreenPixel * listHeightRatio), bounds.southwest.longitude),
						new LatLng(bounds.northeast.latitude + (latitudePerScreenPixel * buttonHeightRatio), bounds.northeast.longitude));

		List<LatLng> markerPoints = new ArrayList<>();
		markerPoints.add(markerLatLngBounds.southwest);
		markerPoints.add(markerLatLngBounds.northeast);

		markerPoints.add(new LatLng(markerLatLngBounds.southwest.latitude, markerLatLngBounds.northeast.longitude));
		markerPoints.add(new LatLng(markerLatLngBounds.northeast.latitude, markerLatLngBounds.southwest.longitude));

		for (LatLng pt : markerPoints)
		{
			if (stretchedBounds.contains(pt))
			{
				Log.i(TAG, String.valueOf(pt.latitude) + " " + String.valueOf(pt.longitude));
				return true;
			}
		}

		markerPoints.clear();
		markerPoints.add(stretchedBounds.southwest);
		markerPoints.add(stretchedBounds.northeast);

		markerPoints.add(new LatLng(stretchedBounds.southwest.latitude, stretchedBounds.northeast.longitude));
		markerPoints.add(new LatLng(stretchedBounds.northeast.latitude, stretchedBounds.southwest.longitude));

		for (LatLng pt : markerPoints)
		{
			if (markerLatLngBounds.contains(pt))
			{
				return true;
			}
		}


		return false;
	}

	/**
	 * Dereferences the cluster manager and renderer, so it needs setUpClusterer to have run;
	 * googleMap.clear also removes anything else drawn on the map.
	 */
	public void clearMap()
	{
		mClusterManager.clearItems();
		mClusterRenderer.clear();

		if (mapClusters != null)
		{
			mapClusters.clear();
		}

		// Remove all the markers from the map.
		if (googleMap != null)
		{
			googleMap.clear();
		}
	}


	@Override
	public void invalidateData()
	{
		clearMap();
	}

	/**
	 * Haversine great-circle distance on a sphere of radius 6371 km; two points 0.01 degrees of
	 * latitude apart give about 1.11 km.
	 */
	private double getDistanceInKM(LatLng one, LatLng two)
	{
		double lat1 = one.latitude;
		double lat2 = two.latitude;
		double lon1 = one.longitude;
		double lon2 = two.longitude;

		int Radius = 6371;// radius of earth in Km
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
						Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
										Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.asin(Math.sqrt(a));
		double valueResult = Radius * c;
		double km = valueResult;

		return km;
	}

	/**
	 * Returns the Google Maps viewport current bounds
	 */
	public LatLngBounds getLastMapBounds()
	{
		// Null before the map is delivered or after it is cleared.
		return (googleMap != null && isMapLoaded) ? googleMap.getProjection().getVisibleRegion().latLngBounds : null;
	}

	/**
	 * Refreshes the cards first, then redraws only the pins whose favourite state changed.
	 */
	public void updateFavouritesListingIds()
	{
		searchListingsMapAdaptor.updateFavouritesListingIds(getActivity());

		updatePins();
	}

	/**
	 * With the strip hidden, tapping a card only pans to its pin at the current zoom; with it
	 * shown, the tap goes to the listener. Coordinates are parsed from strings, so a non-numeric
	 * value throws NumberFormatException.
	 */
	@Override
	public void onItemClick(View view, int position)
	{
		SearchListing item = null;
		item = (SearchListing) searchListingsMapAdaptor.getItem(position);

		if (!shouldShowList)
		{
			if (item != null)
			{
				LatLng latLng = new LatLng(Double.parseDouble(item.latitude), Double.parseDouble(item.longitude));
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom));
			}
		}
		else if (item != null)
		{
			listener.onSelectListing(item);
		}
	}

	/**
	 * Fits the camera around every item of the tapped cluster; returning true marks the click as
	 * handled.
	 */
	@Override
	public boolean onClusterClick(Cluster<ClusterItem> cluster)
	{
		// Zoom in the cluster. Need to create LatLngBounds and including all the cluster items
		// inside of bounds, then animate to center of the bounds.

		if (googleMap != null)
		{

			// Create the builder to collect all essential cluster items for the bounds.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (ClusterItem item : cluster.getItems())
			{
				builder.include(item.getPosition());
			}
			// Get the LatLngBounds
			final LatLngBounds bounds = builder.build();

			// Animate camera to the bounds
			googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mMapPadding));
		}

		return true;
	}

	@Override
	public boolean onClusterItemClick(ClusterItem item)
	{
		// The listing is then taken from mapClusters by listingId, not from the clicked item
		// itself.
		MapCluster cluster = (MapCluster) item;
		if (cluster != null)
		{
			SearchListing listing = mapClusters.get(cluster.getListing().listingId).getListing();

			final int itemIndex = searchListingsMapAdaptor.getItemIndex(listing);

			if (itemIndex >= 0 && itemIndex < searchListingsMapAdaptor.getListingDataSize())
			{
				// Setting visibleItemIndex before scrolling means the scroll listener finds no
				// change when the strip settles, so the camera is not moved a second time.
				visibleItemIndex = itemIndex;

				searchListingsRecyclerView.scrollToPosition(itemIndex);

				if (listing != null)
				{
					updateSelectedListingId(listing.listingId);
				}
			}
		}

		// Returns false, so the click is not marked handled.
		return false;
	}

	/**
	 * Pans to the listing at the given strip index and selects its marker; the zoom is raised to
	 * HAClusterRenderer.kClusterZoom when below it, otherwise the current zoom is kept.
	 */
	private void highlightListing(int index)
	{
		if (googleMap == null || searchListingsData == null || searchListingsData.listings == null || searchListingsData.listings.size() <= index)
		{
			return;
		}

		SearchListing listing = searchListingsData.listings.get(index);

		LatLng latLng = new LatLng(Double.parseDouble(listing.latitude), Double.parseDouble(listing.longitude));

		if (googleMap.getCameraPosition().zoom < HAClusterRenderer.kClusterZoom)
		{
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, HAClusterRenderer.kClusterZoom));
		}
		else
		{
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom));
		}

		if (listing != null)
		{
			updateSelectedListingId(listing.listingId);
		}
	}

	/**
	 * Redraws the markers in the symmetric difference between the stored and current favourites:
	 * stored [a, b] and current [b, c] give [a] plus [c], so a and c are refreshed and b is left
	 * alone. The stored list is then re-read. Without a stored list it re-renders everything
	 * without moving the camera.
	 */
	private void updatePins()
	{
		if (favouritesListingIds != null)
		{
			List<String> currentFavourites = HAFirebaseObserverManager.getInstance().lastFavouriteListingDataIds();
			List<String> listingsToGreyOut = favouritesListingIds;
			listingsToGreyOut.removeAll(currentFavourites);
			List<String> listingsToBlueOut = currentFavourites;
			listingsToBlueOut.removeAll(favouritesListingIds);
			listingsToGreyOut.addAll(listingsToBlueOut);
			favouritesListingIds = HAFirebaseObserverManager.getInstance().lastFavouriteListingDataIds();

			for (String listingId : listingsToGreyOut)
			{
				final MapCluster marker = mapClusters.get(listingId);
				if (marker != null)
				{
					refreshMarker(marker);
				}
			}
		}
		else
		{
			favouritesListingIds = HAFirebaseObserverManager.getInstance().lastFavouriteListingDataIds();
			renderScreen(searchListingsData, argumentLatLngBounds, false, false, false);
		}
	}

	/**
	 * The previous marker turns VIEWED and the new one SELECTED; both are looked up before
	 * selectedListingId changes, and showList runs last so it sees the new selection.
	 */
	private void updateSelectedListingId(String listingId)
	{
		// Don't do anything if we're re-selecting the same marker.
		if (TextUtils.equals(listingId, selectedListingId))
		{
			return;
		}

		MapCluster previouslySelectedMarker = null;
		MapCluster newlySelectedMarker = null;

		if (mapClusters != null)
		{
			if (selectedListingId != null)
			{
				previouslySelectedMarker = mapClusters.get(selectedListingId);
			}
			if (listingId != null)
			{
				newlySelectedMarker = mapClusters.get(listingId);
			}
		}

		selectedListingId = listingId;

		if (previouslySelectedMarker != null)
		{
			previouslySelectedMarker.markerState = MapCluster.ClusterMarkerState.VIEWED;
			refreshMarker(previouslySelectedMarker);
		}

		if (newlySelectedMarker != null)
		{
			newlySelectedMarker.markerState = MapCluster.ClusterMarkerState.SELECTED;
			refreshMarker(newlySelectedMarker);
		}

		showList(true);
	}

	/**
	 * Replaces the marker with a new MapCluster that keeps its state; the favourite flag is
	 * recomputed from the current snapshot, and re-clustering redraws it.
	 */
	private void refreshMarker(MapCluster marker)
	{
		SearchListing listing = marker.getListing();
		removeMarker(marker);
		addMarker(listing, favouritesListingIds, marker.markerState);
		mClusterManager.cluster();
	}

	/**
	 * A marker for the selected listing is re-added as SELECTED and every other one as DEFAULT, so
	 * a re-render keeps the selection but loses VIEWED states.
	 */
	private MapCluster addMarker(SearchListing listing, List<String> favouriteListingIds)
	{
		MapCluster.ClusterMarkerState markerState = TextUtils.equals(listing.listingId, selectedListingId) ? MapCluster.ClusterMarkerState.SELECTED : MapCluster.ClusterMarkerState.DEFAULT;
		return addMarker(listing, favouriteListingIds, markerState);
	}

	private MapCluster addMarker(SearchListing listing, List<String> favouriteListingIds, MapCluster.ClusterMarkerState markerState)
	{
		// A null favourites list marks no listing as favourite.
		boolean isFavourite = favouriteListingIds != null ? favouriteListingIds.contains(listing.listingId) : false;

		MapCluster marker = new MapCluster(listing, isFavourite, markerState);
		mClusterManager.addItem(marker);

		mapClusters.put(listing.listingId, marker);

		return marker;
	}

	private void removeMarker(MapCluster marker)
	{
		mClusterManager.removeItem(marker);
		mapClusters.remove(marker.getListing().listingId);
	}

	/**
	 * Returns 0 before configureView has created the layout manager.
	 */
	public int getFirstVisibleListItem()
	{
		if (searchListingsLayoutManager != null)
		{
			return searchListingsLayoutManager.findFirstVisibleItemPosition();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Linear in zoom: 2 km at level 11, 0.4 km less per level above it and more below; level 9
	 * gives 2.8 km, 14 gives 0.8 km, and above 16 the limit is negative, so any move exceeds it.
	 */
	private double getDistanceLimitOfZoomLevel(int level)
	{
		int chosen_level = level;
		return 2 - (chosen_level - 11) * 0.4; // level 11 = 2km
	}

}
