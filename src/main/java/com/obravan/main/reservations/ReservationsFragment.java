/*
 * Shows a paged, filterable list of reservations for either a host or a guest. Subclasses supply
 * the side through isHostView, the empty-list text, and what tapping a row does. The spinner index
 * kept in currentFilterSelection picks one of three filter keys, and doApiCall posts that key with
 * the page number. The response listeners then append rows, advance currentPage and set
 * shouldLoadMore to decide whether scrolling may fetch more. requestCount lets only the latest
 * request's response act, and isLoading keeps scroll paging and refreshes from overlapping a
 * request in flight.
 */
package com.obravan.main.reservations;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obravan.analytics.Analytics;
import com.obravan.main.R;
import com.obravan.main.common.HAFragment;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.Reservation;
import com.obravan.utility.Utility;
import com.obravan.views.EndlessRecyclerViewScrollListener;
import com.obravan.views.LoadingView;
import com.obravan.views.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class ReservationsFragment extends HAFragment implements RecyclerViewItemClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Spinner positions for the three filters; they must follow the order of the filter label
	 * arrays, since the code reads labels with getItemAtPosition using these values and maps them
	 * to filter keys.
	 */
	protected static final int RESERVATION_PENDING = 0;
	protected static final int RESERVATION_UPCOMING = 1;
	protected static final int RESERVATION_PAST = 2;

	private static final String TAG = "RESERVATION_LIST";
	/**
	 * Page size sent to the server; a response with fewer rows than this is treated as the last
	 * page.
	 */
	protected static final int RESERVATIONS_PER_PAGE = 10;

	protected RecyclerView reservationsRecyclerView;
	protected SwipeRefreshLayout reservationsSwipeContainer;
	protected LoadingView loadingView;
	protected ReservationRequestsArrayAdaptor reservationsListAdapter;
	protected View interactionOverlayView;
	protected TextView reservationFilterHeader;
	protected Spinner reservationFilter;

	protected ApiManager apiManager;
	/**
	 * True until the first load has been sent; it is saved across recreation so a restored
	 * fragment reloads or restores instead of cascading from pending again.
	 */
	protected boolean isFirstCall;
	/**
	 * Set when a request starts and cleared in finishLoadingIndicators, or when a response arrives
	 * while the fragment is not showing. While it is set, scroll paging and refreshCurrentList do
	 * nothing.
	 */
	protected boolean isLoading;
	/**
	 * True only after a full page arrived, meaning another page may exist; loadMoreData does
	 * nothing while it is false.
	 */
	protected boolean shouldLoadMore;
	/**
	 * Spinner position of the active filter, one of the RESERVATION_ constants.
	 */
	protected int currentFilterSelection;
	/**
	 * One-based number of the next page to request; reset to 1 on filter change or refresh and
	 * advanced only by a non-empty response.
	 */
	protected int currentPage;
	protected UserCredentials user;
	ArrayAdapter<CharSequence> reservationFilterAdapter;

	/**
	 * Set by the notification receiver when a new reservation concerns this side;
	 * refreshCurrentList clears it once it starts a reload.
	 */
	protected boolean needsReservationRefresh;
	/**
	 * Lets the receiver skip reloading between onPause and onResume; onResume then reloads if
	 * needsReservationRefresh was set meanwhile.
	 */
	protected boolean isPaused;
	/**
	 * Counts requests sent. Only the response to the latest request is handled.
	 */
	private int requestCount;

	/**
	 * Called from onItemClick with the tapped row position.
	 */
	protected abstract void onSelectReservation(int index);

	protected abstract boolean isHostView();

	/**
	 * Receives the spinner label of the filter that came back empty and returns the message shown
	 * in its place.
	 */
	protected abstract String getReservationEmptyMessage(String filterName);

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Analytics analytics = Analytics.getInstance();

		if(analytics != null) {

			if(isHostView()) {
				analytics.trackScreen(getActivity(), Analytics.ScreenType.RESERVATION_LIST_HOST);

			} else {
				analytics.trackScreen(getActivity(), Analytics.ScreenType.RESERVATION_LIST_GUEST);
			}
		}

		// Host and guest sides use different label arrays; both are indexed by the RESERVATION_
		// constants.
		int filterArray = isHostView() ? R.array.RESERVATION_HOST_FILTER_ITEMS : R.array.RESERVATION_GUEST_FILTER_ITEMS;
		//setting up reservation filter array adaptor
		//noinspection ConstantConditions
		reservationFilterAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, android.R.id.text1,
				getResources().getStringArray(filterArray));
		reservationFilterAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		currentFilterSelection = RESERVATION_PENDING;
		currentPage = 1;
		isFirstCall = true;

		// Restores the first-call flag and filter so a recreated fragment does not repeat the
		// pending, upcoming, past cascade.
		if (savedInstanceState != null) {
			isFirstCall = savedInstanceState.getBoolean("first_call_status");
			currentFilterSelection = savedInstanceState.getInt("current_filter_selection");
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View fragmentView = inflater.inflate(R.layout.fragment_reservations, container, false);
		interactionOverlayView = fragmentView.findViewById(R.id.reservations_interaction_overlay);
		loadingView = (LoadingView) fragmentView.findViewById(R.id.reservations_loading_view);
		loadingView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

		//setting up the swipe to refresh functionality
		reservationsSwipeContainer = (SwipeRefreshLayout) fragmentView.findViewById(R.id.reservation_swipe_container);
		reservationsSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

				// Refreshes without the loading overlay because the swipe layout shows its own
				// spinner, which finishLoadingIndicators stops.
				refreshCurrentList(false);
			}
		});

		// init the recycler view with adapter
		reservationsRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.reservation_list);
		reservationsRecyclerView.setHasFixedSize(true);
		reservationsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

		final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		reservationsRecyclerView.setLayoutManager(layoutManager);

		reservationsRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {

				// Skipping while a request is in flight stops the scroll listener from sending the
				// same page twice; loadMoreData further requires shouldLoadMore.
				if (!isLoading) {
					loadMoreData();
				}
			}
		});

		// 0 for host and 1 for guest, the same convention as the notification type and the extra
		// passed to the reservation screen.
		reservationsListAdapter = new ReservationRequestsArrayAdaptor(getActivity(), isHostView() ? 0 : 1, this);
		reservationsRecyclerView.setAdapter(reservationsListAdapter);

		reservationFilterHeader = (TextView) fragmentView.findViewById(R.id.reservation_filter_text);
		reservationFilterHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The header text sits in front of the spinner, so tapping it opens the spinner's
				// dropdown.
				reservationFilter.performClick();
			}
		});
		reservationFilter = (Spinner) fragmentView.findViewById(R.id.reservation_filter);
		reservationFilter.setAdapter(reservationFilterAdapter);
		// Passing false applies the restored position without animation; because onItemSelected
		// ignores a position equal to currentFilterSelection, this does not start a request.
		reservationFilter.setSelection(currentFilterSelection, false);
		reservationFilter.setOnItemSelectedListener(this);

		setHasOptionsMenu(true);
		// Registered here and removed in onDestroy.
		registerGcmNotifications();

		return fragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		user = UserCredentials.getInstance();
		//noinspection ConstantConditions,ConstantConditions
		if(!user.isLoggedIn(getContext())) {
			return;
		}

		// The first load blanks the header and starts a cascading request at pending: if pending
		// is empty, upcoming and then past are tried, and the header is set by whichever filter
		// returns rows.
		if (isFirstCall) {
			//executing the API request
			reservationFilterHeader.setText("");
			startLoadingIndicators();
			doApiCall(getString(R.string.key_reservation_filter_pending), true, false);
			isFirstCall = false;

		} else {

			String filterName = (String) reservationFilter.getItemAtPosition(currentFilterSelection);
			reservationFilterHeader.setText(filterName);

			// After recreation the saved rows, page and paging flag are put back without a
			// request; with no saved state the current filter is reloaded from page 1.
			if(savedInstanceState != null) {
				currentPage = savedInstanceState.getInt("current_page");
				ArrayList<Reservation> data = savedInstanceState.getParcelableArrayList("data");

				if(data != null && data.size() > 0) {
					reservationsListAdapter.addList(data);

				} else {
					showMessageEmptyView(filterName);
				}

				shouldLoadMore = savedInstanceState.getBoolean("should_load_more");
				reservationsListAdapter.displayLoadingProgress = shouldLoadMore;
				enableInteractions(true);

			} else {
				refreshCurrentList(true);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;

		// Catches notifications that arrived while paused, since the receiver does not reload
		// then.
		if(needsReservationRefresh) {
			refreshCurrentList(true);
		}
	}

	@Override
	public void onPause() {
		isPaused = true;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		unRegisterGcmNotification();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("first_call_status", isFirstCall);
		savedInstanceState.putInt("current_filter_selection", currentFilterSelection);
		savedInstanceState.putParcelableArrayList("data", reservationsListAdapter.getList());
		savedInstanceState.putInt("current_page", currentPage);
		savedInstanceState.putBoolean("should_load_more", shouldLoadMore);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 8012 is the request code the subclasses use when opening a reservation; the list reloads
		// only if that screen returned OK with the refresh extra set.
		if (requestCode == 8012) {

			if (resultCode == Activity.RESULT_OK) {

				if (data != null && data.getBooleanExtra(getString(R.string.key_refresh), false)) {
					refreshCurrentList(true);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(View view, int position) {
		onSelectReservation(position);
	}

	/**
	 * Changes the reservation/trip filter and refreshes the list accordingly.<br>
	 * Also resets the current page number to 1
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		// Positions set by the code itself, such as the listeners moving the spinner to the filter
		// that answered, already equal currentFilterSelection, so they fall through without a new
		// request.
		if (pos != currentFilterSelection) {

			currentFilterSelection = pos;

			Object item = parent.getItemAtPosition(pos);
			if (item instanceof String) {
				reservationFilterHeader.setText((String) item);
			}

			//clearing current list of they filter changes
			if (reservationsListAdapter != null) {
				reservationsListAdapter.clearList();
			}
			// A new filter starts from its first page with the blocking loader and without
			// cascade, so an empty filter shows its own empty message.
			currentPage = 1;
			startLoadingIndicators();

			switch (pos) {
				case RESERVATION_PENDING:
					doApiCall(getString(R.string.key_reservation_filter_pending), false, false);
					break;

				case RESERVATION_UPCOMING:
					doApiCall(getString(R.string.key_reservation_filter_upcoming), false, false);
					break;

				case RESERVATION_PAST:
					doApiCall(getString(R.string.key_reservation_filter_past), false, false);
					break;
				default:
			}
		}
	}

	/**
	 * Falls back to the first label of this side's array, which is the pending filter.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		//setting the filter to default
		reservationFilterHeader.setText(getResources().getStringArray(isHostView() ? R.array.RESERVATION_HOST_FILTER_ITEMS : R.array.RESERVATION_GUEST_FILTER_ITEMS)[0]);
	}

	protected void unRegisterGcmNotification() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGcmNewReservationReceiver);
	}

	protected void registerGcmNotifications() {
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGcmNewReservationReceiver
				, new IntentFilter(getString(R.string.gcm_new_reservation_message_received)));
	}

	//when a reservation request came in
	private BroadcastReceiver mGcmNewReservationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int reservationType = intent.getIntExtra("type", 0);
			// Host lists react to type 0 and guest lists to type 1; for example, type 1 in the
			// host fragment leaves the flag unchanged, and the |= keeps an earlier true until a
			// refresh clears it.
			needsReservationRefresh |= reservationType == 1 && !isHostView() || reservationType == 0 && isHostView();

			// Reloads at once only when the fragment is showing and not paused; otherwise the flag
			// waits for onResume or the next refresh.
			if(needsReservationRefresh && Utility.isShowing(ReservationsFragment.this) && !isPaused) {
				refreshCurrentList(true);
			}
		}
	};

	//load more data with pagination
	private void loadMoreData() {

		// Requests the next page of the current filter, using currentPage as advanced by the last
		// non-empty response.
		if (shouldLoadMore) {
			switch (currentFilterSelection) {
				case RESERVATION_PENDING:
					doApiCall(getString(R.string.key_reservation_filter_pending), false, false);
					break;

				case RESERVATION_UPCOMING:
					doApiCall(getString(R.string.key_reservation_filter_upcoming), false, false);
					break;

				case RESERVATION_PAST:
					doApiCall(getString(R.string.key_reservation_filter_past), false, false);
					break;
				default:
			}
		}
	}

	/**
	 * This is a recursive method. If a selected filter has an empty dataset, it automatically pulls upcoming or past
	 * list respectively
	 *
	 * @param filterKey   selected filter.
	 * @param cascade Recursively calls the same method for the upcoming or past filter, if the current
	 *                    filter has an empty dataset
	 */
	private void doApiCall(final String filterKey, final boolean cascade, final boolean refreshCall) {

		// The count increment makes this the latest request, so only its response will be acted
		// on; isLoading is cleared by finishLoadingIndicators or by a response arriving while the
		// fragment is hidden.
		isLoading = true;
		++requestCount;
		// Host and guest lists come from different endpoints but use the same parameters.
		final String url = getString(isHostView() ? R.string.api_reservations : R.string.api_trips);

		if (apiManager == null) {
			apiManager = ApiManager.getInstance();
		}

		// Parameters are cleared first so none left from an earlier call on this manager are sent.
		apiManager.clearParams();

		//collecting the params for the post request
		apiManager.setParam(getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
		apiManager.setParam(getString(R.string.key_reservation_filter), filterKey);
		apiManager.setParam(getString(R.string.per_page), String.valueOf(RESERVATIONS_PER_PAGE));
		apiManager.setParam(getString(R.string.page_number), String.valueOf(currentPage));

		apiManager.setAuthHeader(user.getAuthenticationToken(getContext()));

		apiManager.fetchData(
				onApiCallSuccess(filterKey, cascade),
				onApiCallFailure(filterKey, cascade),
				Reservation[].class, url, Request.Method.POST, refreshCall);
	}

	private Response.Listener<Reservation[]> onApiCallSuccess(final String filterKey, final boolean cascade) {

		// Captured when the listener is built, right after doApiCall incremented requestCount, so
		// it identifies this request; any later doApiCall makes it stale.
		final int requestId = requestCount;
		return new Response.Listener<Reservation[]>() {
			@Override
			public void onResponse(Reservation[] reservationResponse) {

				// A newer request has been sent, so this response is outdated.
				if (requestId != requestCount) {
					return;
				}

				//prevent callback if fragment is not visible
				if (!Utility.isShowing(ReservationsFragment.this)) {
					// A hidden fragment drops the response but clears isLoading so later loads are
					// not blocked.
					isLoading = false;
					return;
				}

				try {

					if (reservationResponse.length > 0) {
						Log.v(TAG, "Reservations Success");

						//if the request is for pending, it's first call or no data was present,
						//update the spinner selection to show pending
						if (filterKey.equalsIgnoreCase(getString(R.string.key_reservation_filter_pending))) {
							// Moves the spinner to the filter that returned rows, which matters
							// after a cascade landed on upcoming or past.
							reservationFilter.setSelection(RESERVATION_PENDING);
							//noinspection ConstantConditions
							reservationFilterHeader.setText((String) reservationFilter.getItemAtPosition(RESERVATION_PENDING));

						} else if (filterKey.equalsIgnoreCase(getString(R.string.key_reservation_filter_upcoming))) {
							reservationFilter.setSelection(RESERVATION_UPCOMING);
							//noinspection ConstantConditions
							reservationFilterHeader.setText((String) reservationFilter.getItemAtPosition(RESERVATION_UPCOMING));

						} else if (filterKey.equalsIgnoreCase(getString(R.string.key_reservation_filter_past))) {
							reservationFilter.setSelection(RESERVATION_PAST);
							//noinspection ConstantConditions
							reservationFilterHeader.setText((String) reservationFilter.getItemAtPosition(RESERVATION_PAST));
						}

						// Paging example: 10 rows on page 1 set currentPage to 2 and
						// shouldLoadMore to true; 7 rows set shouldLoadMore to false, ending
						// scroll loading.
						++currentPage;
						if (reservationResponse.length < RESERVATIONS_PER_PAGE) {
							shouldLoadMore = false;

						} else {
							shouldLoadMore = true;
						}

						// finishLoadingIndicators copies shouldLoadMore into the adapter before
						// the rows are added.
						finishLoadingIndicators();
						reservationsListAdapter.addList(Arrays.asList(reservationResponse));

					} else {
						//if no data was present and the request is a cascade filter,
						//move on to the next filter
						if (cascade) {
							//if pending request is made, call upcoming until a not null response is received
							if (filterKey.equalsIgnoreCase(getString(R.string.key_reservation_filter_pending))) {
								// currentFilterSelection moves ahead of the spinner so the later
								// spinner update matches it and is not taken as a user change;
								// currentPage stays 1 because empty responses do not advance it.
								currentFilterSelection = RESERVATION_UPCOMING;
								doApiCall(getString(R.string.key_reservation_filter_upcoming), cascade, false);

							} else if (filterKey.equalsIgnoreCase(getString(R.string.key_reservation_filter_upcoming))) {
								//if upcoming request is made, call past until a not null response is received
								currentFilterSelection = RESERVATION_PAST;
								doApiCall(getString(R.string.key_reservation_filter_past), cascade, false);

							} else if (filterKey.equalsIgnoreCase(getString(R.string.key_reservation_filter_past))) {
								// Past ends the cascade: all three filters were empty, so the past
								// filter is shown with its empty message.
								reservationFilter.setSelection(RESERVATION_PAST);
								//noinspection ConstantConditions
								String filterName = (String) reservationFilter.getItemAtPosition(RESERVATION_PAST);

								//setup message empty view
								reservationFilterHeader.setText(filterName);
								finishLoadingIndicators();
								showMessageEmptyView(filterName);
							}
						} else {
							// An empty page ends paging; the empty message appears only when
							// nothing was loaded, since currentPage is still 1 until a non-empty
							// page arrives.
							shouldLoadMore = false;
							finishLoadingIndicators();

							//if there was noting to add, print the no data available message
							if (currentPage <= 1) {
								//noinspection ConstantConditions
								String filterName = (String) reservationFilter.getItemAtPosition(currentFilterSelection);
								showMessageEmptyView(filterName);
							}
						}
					}

				} catch (NullPointerException e) {
					Log.e(TAG, "ReservationAPI Error: " + e.toString());
				}
			}
		};
	}

	private Response.ErrorListener onApiCallFailure(final String filterKey, final boolean cascade) {

		// Captures the request id in the same way as onApiCallSuccess.
		final int requestId = requestCount;
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {

				Log.e(TAG, "ReservationAPI Error: " + error.toString());

				// A newer request has been sent, so this response is outdated.
				if (requestId != requestCount) {
					return;
				}

				//prevent callback if fragment is not visible
				if (!Utility.isShowing(ReservationsFragment.this)) {
					isLoading = false;
					return;
				}

				try {
					//clear the error already shown,
					//show the new errors forced with error
					//noinspection ConstantConditions
					showNetworkError(getView().findViewById(R.id.fragment_root_layout), null, null);

				} catch (NullPointerException npe) {
					Log.e(TAG, "Unable to display network error");
				}

				// The spinner is moved to the filter that failed, so a cascade that failed at
				// upcoming shows upcoming.
				if (filterKey.equalsIgnoreCase(getString(R.string.key_reservation_filter_pending))) {
					reservationFilter.setSelection(RESERVATION_PENDING);

					//noinspection ConstantConditions
					reservationFilterHeader.setText((String) reservationFilter.getItemAtPosition(RESERVATION_PENDING));

				} else if (filterKey.equalsIgnoreCase(getString(R.string.key_reservation_filter_upcoming))) {
					reservationFilter.setSelection(RESERVATION_UPCOMING);

					//noinspection ConstantConditions
					reservationFilterHeader.setText((String) reservationFilter.getItemAtPosition(RESERVATION_UPCOMING));

				} else if (filterKey.equalsIgnoreCase(getString(R.string.key_reservation_filter_past))) {
					reservationFilter.setSelection(RESERVATION_PAST);

					//noinspection ConstantConditions
					reservationFilterHeader.setText((String) reservationFilter.getItemAtPosition(RESERVATION_PAST));
				}

				// Paging stops after a failure; a refresh or filter change starts again from page
				// 1.
				shouldLoadMore = false;
				finishLoadingIndicators();
			}
		};
	}

	/**
	 * Reloads the list for the current reservation filter, starting again from the first page
	 */
	public void refreshCurrentList(boolean showLoading) {

		dismissCurrentSnackBar();
		// A refresh requested during a load is dropped, though the snackbar is still dismissed.
		if(isLoading) {
			return;
		}

		if (reservationsListAdapter != null) {
			reservationsListAdapter.clearList();
		}

		currentPage = 1;
		if (showLoading) {
			// A notification-driven refresh shows the loader through showLoadingAsToast and does
			// not raise the interaction overlay.
			if(needsReservationRefresh) {
				loadingView.showLoadingAsToast(getString(R.string.LOADING_FORMAT), false);

			} else {
				startLoadingIndicators();
			}
		}

		needsReservationRefresh = false;
		switch (currentFilterSelection) {
			case RESERVATION_PENDING:
				// Refreshes never cascade, and they pass true as the last fetchData argument,
				// unlike paging and filter changes.
				doApiCall(getString(R.string.key_reservation_filter_pending), false, true);
				break;

			case RESERVATION_UPCOMING:
				doApiCall(getString(R.string.key_reservation_filter_upcoming), false, true);
				break;

			case RESERVATION_PAST:
				doApiCall(getString(R.string.key_reservation_filter_past), false, true);
				break;
			default:
		}
	}

	private void startLoadingIndicators() {
		loadingView.showLoading(getActivity().getString(R.string.LOADING_FORMAT));
		enableInteractions(false);
	}

	/**
	 * Ends a load: it clears isLoading, stops the swipe spinner if running, syncs the adapter's
	 * displayLoadingProgress with shouldLoadMore, redraws the list and removes the overlay.
	 */
	private void finishLoadingIndicators() {

		isLoading = false;

		loadingView.hideLoading();
		if (reservationsSwipeContainer.isRefreshing()) {
			reservationsSwipeContainer.setRefreshing(false);
		}
		reservationsListAdapter.displayLoadingProgress = shouldLoadMore;
		reservationsListAdapter.notifyDataSetChanged();
		enableInteractions(true);
	}

	private void showMessageEmptyView(final String filterName) {
		// Reuses the loading view's message display for the empty-list text, then unblocks
		// touches.
		loadingView.showNetworkErrorMessage(getReservationEmptyMessage(filterName), null);
		enableInteractions(true);
	}

	/*
	 * Shows or hides the overlay that blocks user interaction while loading
	 */
	public void enableInteractions(boolean isEnable) {

		if(isEnable) {
			interactionOverlayView.setVisibility(View.GONE);

		} else {
			interactionOverlayView.setVisibility(View.VISIBLE);
		}
	}
}
