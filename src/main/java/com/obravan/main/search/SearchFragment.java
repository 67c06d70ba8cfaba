/*
 * Runs a location search screen: a custom action-bar search field above a list that mixes a "need
 * a place tonight" row, recent searches, popular destinations and, while the user types, Google
 * Places predictions. Typing goes from ClearEditText through onQueryTextChange and
 * makeSearchIfValidText to a cache lookup or an API call, and the result rebuilds the adapter.
 * Tapping a row builds the shared arguments object. LocationProvider callbacks add coordinates to
 * it, and openSearchResultsActivity hands it to the listener or starts SearchListingsActivity.
 * onCreate must create locationProvider and onCreateView must create the adapter before
 * createActionBar runs, because createActionBar returns early without the adapter. Broadcast
 * receivers refresh the recent searches from HAFirebaseObserverManager's latest snapshot.
 */
package com.obravan.main.search;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obravan.firebase.HAFirebaseObserverManager;
import com.obravan.firebase.HAFirebaseOpResults;
import com.obravan.firebase.fir_models.RecentSearch;
import com.obravan.firebase.models.RecentSearchData;
import com.obravan.main.R;
import com.obravan.main.common.HAFragment;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.search.GoogleSearchData;
import com.obravan.models.api.search.SavedRecentSearch;
import com.obravan.utility.KeyboardObserver;
import com.obravan.utility.LocationProvider;
import com.obravan.utility.PermissionsUtil;
import com.obravan.utility.StringUtils;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;
import com.obravan.views.ClearEditText;
import com.obravan.views.LoadingView;
import com.obravan.views.SimpleDividerItemDecoration;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row clicks, location results, text changes and soft-keyboard state all arrive through the four
 * implemented interfaces, and each of them works on the shared fields declared below.
 */
public class SearchFragment extends HAFragment
    implements RecyclerViewItemClickListener, LocationProvider.LocationManagerListener, ClearEditText.Listener, KeyboardObserver.SoftKeyboardStateListener {

    private static String TAG = "SEARCH";

    /**
     * With DEFAULT, createActionBar inflates search_action_bar_2_2 and the back button opens the
     * navigation drawer. Any other value inflates search_action_bar and sends the back button to
     * listener.onSearchBackPressed, so that variant needs a listener.
     */
    public static final int SEARCH_BAR_LAYOUT_TYPE_DEFAULT = 0;
    public static final int SEARCH_BAR_LAYOUT_TYPE_1 = 1;

    /**
     * The listener stays null, so a finished selection starts SearchListingsActivity instead of
     * going to a delegate.
     */
    public static SearchFragment newInstance() {
        return new SearchFragment();
    }
    /**
     * When a delegate is given, openSearchResultsActivity passes the resolved search to it and
     * starts no activity.
     */
    public static SearchFragment newInstance(SearchFragmentListener delegate, int layoutType) {
        SearchFragment fragment = new SearchFragment();
        fragment.searchBarLayoutType = layoutType;
        fragment.listener = delegate;
        return fragment;
    }

    private RecyclerView mSearchRecyclerView;
    private SearchFragmentAdapter mSearchAdapter;
    private ClearEditText mSearchEditText;
    /**
     * This label is visible while the result list is hidden, and hidden while the list is shown.
     */
    protected TextView mSearchResultsCount;
    /**
     * This spacer sits beside the search field; showSearchResults animates its width to make room
     * for the cancel button.
     */
    private View searchBarRightMargin;
    private Button mSearchBarCancel;

    public interface SearchFragmentListener {
        void openSearchResultsActivity(SavedRecentSearch savedRecentSearch);
        void showLocationSearchResults(boolean visible);
        void onSearchBackPressed();
    }
    /**
     * The listener may be null. showSearchResults and openSearchResultsActivity check it, but the
     * back-button handler of the non-default layout calls it without a check.
     */
    public SearchFragmentListener listener;
    /**
     * Holds the selection currently being resolved. It is set to null at the start of each
     * selectedPosition, built there or in OnLocationAddressReceived, given coordinates by
     * OnAddressLocationReceived, and consumed by openSearchResultsActivity.
     */
    protected SavedRecentSearch arguments;

    protected LoadingView loadingView;
    protected int searchBarLayoutType = SEARCH_BAR_LAYOUT_TYPE_DEFAULT;
    private KeyboardObserver mKeyboardObserver;

    /**
     * Filled only by the popular-destinations response. The populate methods work on copies, so
     * removing duplicates never shrinks this list.
     */
    private ArrayList<PopularDestination> popularDestinations = new ArrayList<>();
    /**
     * Rebuilt from HAFirebaseObserverManager's last recent-search snapshot on view creation and on
     * every Firebase broadcast that carries a list.
     */
    private ArrayList<SavedRecentSearch> recentSearched = new ArrayList<>();

    ApiManager apiManager;
    protected LocationProvider locationProvider;

    /**
     * Google responses are keyed by the exact query text, so the key is case-sensitive. Nothing
     * clears the cache while the fragment lives, so retyping a query lists its predictions again
     * without a request.
     */
    private HashMap<String, GoogleSearchData> cacheSearch = new HashMap<>();
    private String previousSearchText;
    private String currentSearchText;
    /**
     * Holds the predictions currently listed. It comes either from cacheSearch or from the latest
     * successful Google response.
     */
    private GoogleSearchData googleSearchData;
    /**
     * This Gson type token lets recentSearched be persisted as a typed ArrayList of
     * SavedRecentSearch.
     */
    private Type typeOfListArray = new TypeToken<ArrayList<SavedRecentSearch>>() {}.getType();

    public ClearEditText getSearchEditText() {
        return mSearchEditText;
    }

    public TextView getSearchResultsCount() {
        return mSearchResultsCount;
    }

    /**
     * true enters search mode: the count label is hidden, the cancel button is shown and the
     * spacer grows to cancel_button_width. false reverses this, shrinks the spacer to 0 and hides
     * the keyboard. The listener is told in both cases.
     */
    protected void showSearchResults(boolean show) {
        if (mSearchResultsCount != null)
            mSearchResultsCount.setVisibility(show ? View.GONE : View.VISIBLE);

        if (mSearchBarCancel != null) {
            mSearchBarCancel.setVisibility(show ? View.VISIBLE : View.GONE);

            if (searchBarRightMargin != null) {
                // getDimension returns pixels as a float, and the cast truncates it to whole
                // pixels.
                int marginWidth = (int) getResources().getDimension(R.dimen.cancel_button_width);
                ValueAnimator valueAnimator;
                if (show) {
                    // The animation starts from the spacer's current width, so a call made during
                    // a running animation continues from wherever the width has reached.
                    valueAnimator = ValueAnimator.ofInt(searchBarRightMargin.getWidth(), marginWidth);
                } else {
                    valueAnimator = ValueAnimator.ofInt(searchBarRightMargin.getWidth(), 0);
                }
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        // On each frame the animated width is written into the layout params, and
                        // setLayoutParams is called again so the new width is laid out.
                        int widthValue = (Integer) animator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = searchBarRightMargin.getLayoutParams();
                        layoutParams.width = widthValue;
                        searchBarRightMargin.setLayoutParams(layoutParams);
                    }
                });

                valueAnimator.setDuration(200);
                valueAnimator.start();
            }
        }

        // hideKeyboard also clears focus from the search field, so leaving search mode does not
        // leave the field focused.
        if (!show)
            hideKeyboard();

        if (listener != null)
            listener.showLocationSearchResults(show);
    }

    /**
     * LIFECYCLE FUNCTIONS
     */

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created here because onStart, onPause, selectedPosition and the permission callbacks all
        // use locationProvider, and onStart runs before any of the others.
        locationProvider = new LocationProvider(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_search, container, false);

        loadingView = (LoadingView) rootView.findViewById(R.id.loadingView);
        // The loading view starts as a spinner with no text. makeSearchIfValidText turns the text
        // on for Google searches.
        loadingView.hideLoadingText(true);

        mSearchRecyclerView = (RecyclerView) rootView.findViewById(R.id.search_list);
        mSearchRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mSearchRecyclerView.setLayoutManager(layoutManager);
        mSearchRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Starting to drag the list dismisses the keyboard, so the user can see the rows
                // below it.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                }
            }
        });

        // The adapter must exist before createActionBar, which returns without doing anything
        // while mSearchAdapter is null.
        mSearchAdapter = new SearchFragmentAdapter(getActivity(), this);
        mSearchRecyclerView.setAdapter(mSearchAdapter);
        createActionBar();
        // Only fills recentSearched from the cached snapshot. Nothing is shown until
        // populateAdapter runs, which happens when the popular-destinations response arrives.
        initiateSavedSearchData();
        callPopularDestinationApi();
        // This receiver is registered per view but unregistered only in onDestroy.
        registerFirebaseNotifications();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Puts the standard action bar back: the Toolbar insets return to margin_8, the up arrow
        // is shown and the custom search view is hidden.
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            View actionBarView = bar.getCustomView();
            if (actionBarView != null) {
                Toolbar parent = (Toolbar) actionBarView.getParent();
                int leftInset = (int) getActivity().getResources().getDimension(R.dimen.margin_8);
                parent.setContentInsetsAbsolute(leftInset, leftInset);
            }

            bar.setHomeButtonEnabled(false);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayShowCustomEnabled(false);
        }

        // The next createActionBar then inflates a fresh bar for the new view.
        mSearchEditText = null;
        super.onDestroyView();
    }

    /* RecyclerViewItemClickListener */
    public void onItemClick(View view, int adapterPosition) {
        selectedPosition(adapterPosition);
    }
    // END OF - RecyclerViewItemClickListener - delegate methods

    protected void initiateSavedSearchData() {
        getRecentSearchData();
    }

    /**
     * The custom bar is inflated only while mSearchEditText is null, that is, once per view. The
     * ClearEditText listener and the Enter-key listener at the end are attached again on every
     * call.
     */
    private void createActionBar() {

        if (mSearchAdapter == null)
            return;

        if (!(getActivity() instanceof AppCompatActivity))
            return;

        if (mSearchEditText == null) {
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A non-default type picks search_action_bar; DEFAULT picks search_action_bar_2_2.
            int alayoutId = (searchBarLayoutType != SEARCH_BAR_LAYOUT_TYPE_DEFAULT) ? R.layout.search_action_bar : R.layout.search_action_bar_2_2;
            // The view is inflated with a null parent, which is why explicit MATCH_PARENT params
            // are passed to setCustomView.
            final View actionBarView = inflater.inflate(alayoutId, null);

            ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (bar != null) {
                bar.setHomeButtonEnabled(false);
                bar.setDisplayHomeAsUpEnabled(false);
                bar.setDisplayShowTitleEnabled(true);
                bar.setDisplayShowCustomEnabled(true);
                bar.setCustomView(actionBarView, params);

                // Once set as the custom view, the inflated bar's parent is the Toolbar. Zero
                // insets let the search bar span the full width, and onDestroyView restores
                // margin_8.
                Toolbar parent = (Toolbar) actionBarView.getParent();
                parent.setContentInsetsAbsolute(0, 0);
            }

            mSearchEditText = (ClearEditText) actionBarView.findViewById(R.id.search_edit_text);
            mSearchEditText.setHint("  " + StringUtils.toSentenceCase(getActivity().getString(R.string.TAP_TO_SEARCH)));
            mSearchEditText.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
            mSearchEditText.setActivated(false);
            mSearchEditText.clearFocus();

            mSearchEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Enter on key-down only dismisses the keyboard and consumes the key.
                    // Searching is driven by text changes, not by Enter.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        hideKeyboard();
                        return true;
                    }
                    return false;
                }
            });
            mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Gaining focus enters search mode. Losing focus changes nothing here: search
                    // mode ends through the cancel button or a finished selection.
                    if (hasFocus) {
                        showSearchResults(hasFocus);
                    }
                }
            });

            // The observer watches the action-bar view. Its callbacks activate the field and pad
            // the list by the keyboard height.
            mKeyboardObserver = new KeyboardObserver(actionBarView);
            mKeyboardObserver.addSoftKeyboardStateListener(this);
            mSearchResultsCount = (TextView) actionBarView.findViewById(R.id.search_actionbar_results);
            searchBarRightMargin = actionBarView.findViewById(R.id.search_bar_right_margin);
            mSearchBarCancel = (Button) actionBarView.findViewById(R.id.cancel_button);
            // The cancel button may be missing from a layout, so it is null-checked. back_button
            // is used without a check, so both layouts must contain it.
            if (mSearchBarCancel != null)
                mSearchBarCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showSearchResults(false);
                    }
                });

            Button mSidebarDrawerToggle = (Button) actionBarView.findViewById(R.id.back_button);
            if (searchBarLayoutType == SEARCH_BAR_LAYOUT_TYPE_DEFAULT) {
                mSidebarDrawerToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DrawerLayout nav = (DrawerLayout) getActivity().findViewById(R.id.navigation_drawer_layout);
                        nav.openDrawer(Gravity.START);
                    }
                });
            } else {
                mSidebarDrawerToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSearchBackPressed();
                    }
                });
            }
        }

        // Routes text edits to onTextChanged and the clear action to didClearText.
        mSearchEditText.setListener(this);
        mSearchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Does nothing when there is no search field. Otherwise it hides the soft keyboard and
     * deactivates and unfocuses the field, so the focus listener stays quiet.
     */
    private void hideKeyboard() {
        if (mSearchEditText != null) {
            SystemUtil.hideSoftKeyBoard(getActivity());
            mSearchEditText.setActivated(false);
            mSearchEditText.clearFocus();
        }
    }

    /**
     * Called from onDestroy. It removes the custom view and brings back the plain title.
     */
    private void removeActionBar() {
        if (mSearchEditText != null)
            mSearchEditText = null;

        if (!(getActivity() instanceof AppCompatActivity))
            return;

        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowCustomEnabled(false);
            bar.setDisplayShowTitleEnabled(true);
            bar.setCustomView(null);
        }
    }

    /**
     * Row types: 2 is a header and is ignored, 1 with a SavedRecentSearch reuses that search, 0
     * starts from a location title, and 3 with a HashMap item requests the device's current
     * address. For example, tapping the string row "Oslo" (type 0) saves "Oslo" and sets arguments
     * with that title and no latitude. getLocation then geocodes it, and OnAddressLocationReceived
     * finishes the selection.
     */
    protected void selectedPosition(int position) {
        hideKeyboard();
        // Clearing arguments first keeps a previous selection from being opened again. The type 3
        // path leaves it null and relies on OnLocationAddressReceived to build a new one.
        arguments = null;
        Integer type = mSearchAdapter.getItemViewType(position);
        // 2 = header row
        if (type == 2)
            return;

        Object item;

        Log.v("onItemSelected", "good");
        item = mSearchAdapter.getItem(position);
        if (item == null)
            return;

        if ((type == 1) && (item instanceof SavedRecentSearch)) {
            // The stored search object itself is saved again with flag true and reused, together
            // with any coordinates and filters it already holds.
            arguments = saveRecentSearch((SavedRecentSearch) item);
        } else if (type == 0 && (item instanceof SavedRecentSearch)) {
            // Only the title of the stored object is kept: the overload wraps it in a new
            // SavedRecentSearch without coordinates, so it will be geocoded.
            arguments = saveRecentSearch(((SavedRecentSearch) item).location_title);
        } else if ((type == 0) && (item instanceof String)) {
            String location = (String) item;
            // The returned object is discarded here. A separate SavedRecentSearch holding the same
            // title becomes the arguments.
            saveRecentSearch(location);
            arguments = new SavedRecentSearch();
            arguments.location_title = location;
        } else if (type == 3 && (item instanceof HashMap)) {
            // When the check returns false nothing more happens here. onRequestPermissionsResult
            // with request code 100 continues the lookup once permissions are granted.
            if (PermissionsUtil.doLocationAccessCheck(this, false)) {
                loadingView.showLoadingAsToast(getString(R.string.LOADING_FORMAT), false);
                locationProvider.getCurrentLocationAddress(this);
            }
        }

        if (arguments != null) {
            loadingView.showLoadingAsToast(getString(R.string.LOADING_FORMAT), false);
            // A null latitude means the title still has to be geocoded. The answer arrives in
            // OnAddressLocationReceived, which then opens the results.
            if (arguments.latitude == null) {
                locationProvider.getLocation(this, arguments.location_title);
            } else {
                openSearchResultsActivity();
            }
        }
    }

    /**
     * Shows the chosen title, capitalised, in the search field. It then hands arguments to the
     * listener after leaving search mode, or starts SearchListingsActivity. Finally it rebuilds
     * the default list so that no Google predictions remain. The loading view is hidden even when
     * arguments is null.
     */
    protected void openSearchResultsActivity() {
        if (arguments != null) {
            if (mSearchEditText != null) {
                mSearchEditText.setText(StringUtils.toCapitalCase(arguments.location_title));
            }
            if (listener != null) {
                hideKeyboard();
                showSearchResults(false);
                listener.openSearchResultsActivity(arguments);

            } else {
                Intent i = new Intent(getActivity(), SearchListingsActivity.class);
                // The search travels as an extra under key_data, so SavedRecentSearch must be
                // Serializable or Parcelable.
                i.putExtra(getString(R.string.key_data), arguments);
                startActivity(i);
            }

            if (mSearchAdapter != null)
                populateAdapter();
        }

        loadingView.hideLoading();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The LocationProvider lifecycle is forwarded from onStart through onStop. The currency
        // receiver is active only between onStart and onStop.
        locationProvider.onActivityStart(this);
        registerNotifications();
    }

    @Override
    public void onPause() {
        hideKeyboard();
        locationProvider.onActivityPause(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        hideKeyboard();
        unRegisterNotification();
        locationProvider.onActivityStop(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        hideKeyboard();
        removeActionBar();
        if (mKeyboardObserver != null)
            mKeyboardObserver.removeSoftKeyboardStateListener(this);
        unRegisterFirebaseNotification();
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        locationProvider.onActivityResume(this);
        // Redraws the rows on resume, because recent-search data may have changed while the
        // fragment was paused.
        if (mSearchAdapter != null)
            mSearchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 104, RESULT_OK retries the current-address lookup, and RESULT_CANCELED
        // hides the loading toast that selectedPosition showed.
        if (requestCode == 104) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    locationProvider.getCurrentLocationAddress(this);
                    break;
                case Activity.RESULT_CANCELED:
                    loadingView.hideLoading();
                    break;
                default:
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            // If permissions are granted, the current-address lookup runs as it would have in
            // selectedPosition. If they are denied, the denial message is shown and no loading
            // toast is left behind.
            if (PermissionsUtil.permissionsGranted(grantResults))  {
                loadingView.showLoadingAsToast(getString(R.string.LOADING_FORMAT), false);
                locationProvider.getCurrentLocationAddress(this);
            } else  {
                PermissionsUtil.displayPermissionError(getString(R.string.APP_PERMISSIONS_DENIED_LOCATION), getActivity());
            }
        }
    }

    /**
     * END OF - LIFECYCLE FUNCTIONS
     */

    /**
     * FILTER FUNCTIONS
     */

    private BroadcastReceiver mCurrencyChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + message);
            checkForChangeInCurrency();
        }
    };

    private void checkForChangeInCurrency() {
        // The snapshot is cast without a check to a list of RecentSearchData and passed to
        // RecentSearch, which compares the saved searches with the current currency.
        final List<RecentSearchData> recentSearches = (List<RecentSearchData>) HAFirebaseObserverManager.getInstance().lastRecentSearchData();
        RecentSearch.checkForChangeInCurrency(recentSearches);
    }

    /**
     * For each recent search whose check-in date is before the current time, the dates, price
     * range, guests, currency and bedrooms are cleared and only the location is kept. A check-in
     * that cannot be parsed (null) is left alone. The whole list is then persisted under
     * key_recent_searches_with_filters.
     */
    private void updateRecentSearchesForPastDates() {
        Date today = new Date();
        Context ctx = getActivity();
        for (SavedRecentSearch search : recentSearched) {
            Date item = Utility.convertStringToDate(search.getCheckin_date(), ctx.getString(R.string.date_format_year_month_day_without_separator));
            if (item != null && today.compareTo(item) > 0) {
                search.setCheckin_date(null);
                search.setCheckout_date(null);
                search.setStarting_price(null);
                search.setEnd_price(null);
                search.setGuests(null);
                search.setCurrency(null);
                search.setBed_rooms(null);
            }
        }
        String savedKey = ctx.getString(R.string.key_recent_searches_with_filters);
        Utility.saveDeserializedObject(getActivity(), recentSearched, typeOfListArray, savedKey);
    }

    /**
     * A null snapshot leaves recentSearched empty. Otherwise each entry's savedRecentSearch is
     * copied in the same order.
     */
    private void getRecentSearchData() {
        recentSearched.clear();
        final List<RecentSearchData> recentSearches = (List<RecentSearchData>) HAFirebaseObserverManager.getInstance().lastRecentSearchData();
        if (recentSearches != null) {
            for (RecentSearchData serializedSearch : recentSearches) {
                recentSearched.add(serializedSearch.savedRecentSearch);
            }
        }
    }

    /**
     * The given object is saved with flag true and returned unchanged, so the caller keeps its
     * coordinates and filters.
     */
    protected SavedRecentSearch saveRecentSearch(SavedRecentSearch locationData) {
        RecentSearch.save(locationData, true);
        return locationData;
    }
    /**
     * The title is wrapped in a new SavedRecentSearch that is saved with flag false. The new
     * object is returned without coordinates.
     */
    protected SavedRecentSearch saveRecentSearch(String stringData) {
        SavedRecentSearch locationData = new SavedRecentSearch();
        locationData.location_title = stringData;
        RecentSearch.save(locationData, false);
        return locationData;
    }

    protected void unRegisterNotification() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCurrencyChangeReceiver);
    }

    protected void registerNotifications() {
        // Register mCurrencyChangeReceiver for currency change notifications.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mCurrencyChangeReceiver,
            new IntentFilter(getActivity().getString(R.string.currency_changed_notification)));
    }

    /*
     * LocationProvider's delegate method
      */
    @Override
    public void OnLocationAddressReceived(Address address) {

        Log.v("OnLocAddrReceived", "");

        // Results that arrive while Utility.isShowing reports false are dropped, so no view work
        // is done on a hidden fragment.
        if (!Utility.isShowing(this))
            return;

        String selected = null;
        if (address == null) {
            loadingView.hideLoading();
            return;
        }

        // Example: locality null and country "Norway" gives "Norway". If both are null, the
        // address lines are searched.
        if (address.getLocality() != null)
            selected = address.getLocality();
        else if (address.getCountryName() != null)
            selected = address.getCountryName();

        if (!StringUtils.isValid(selected)) {
            // getMaxAddressLineIndex returns -1 when the address has no lines, and then the loop
            // does not run.
            int count = address.getMaxAddressLineIndex();
            for (int ndx = 0; ndx <= count; ++ndx) {
                String line = address.getAddressLine(ndx);
                if (StringUtils.isValid(line)) {
                    selected = line;
                    break;
                }
            }
            if (!StringUtils.isValid(selected)) {
                loadingView.hideLoading();
                return;
            }
        }

        saveRecentSearch(selected);

        arguments = new SavedRecentSearch();
        arguments.location_title = selected;
        arguments.use_current_location = true;
        if (address.hasLatitude())
            arguments.latitude = Double.toString(address.getLatitude());
        if (address.hasLongitude())
            arguments.longitude = Double.toString(address.getLongitude());
        arguments.countryCode = address.getCountryCode();
        // The device's country code is also stored in UserCredentials, alongside the search.
        UserCredentials.getInstance().setISOCode(getContext(), address.getCountryCode());

        Calendar c = Calendar.getInstance();
        Date today = c.getTime();
        c.add(Calendar.DAY_OF_YEAR, 1);
        Date tomorrow = c.getTime();

        arguments.setCheckin_date(Utility.convertDateToString(today, getString(R.string.date_format_year_month_day_without_separator)));
        arguments.setCheckout_date(Utility.convertDateToString(tomorrow, getString(R.string.date_format_year_month_day_without_separator)));
        openSearchResultsActivity();
    }

    @Override
    public void OnAddressLocationReceived(Address address) {
        Log.v("OnAddrLocReceived", "");

        if (!Utility.isShowing(this))
            return;

        if (arguments != null && address != null) {
            if (address.hasLatitude())
                arguments.latitude = Double.toString(address.getLatitude());
            if (address.hasLongitude())
                arguments.longitude = Double.toString(address.getLongitude());
            arguments.countryCode = address.getCountryCode();
            RecentSearch.save(arguments, true);
        }
        openSearchResultsActivity();
    }

    @Override
    public void OnLocationChanged(Location location) {
        // Position updates are only logged; the search flow relies on the address callbacks.
        Log.v("OnLocationChanged", Utility.getLatLng(getActivity(), location));
    }
    @Override
    public void OnLocationErrorOccurs(Error error) {
        // Location failure hides the loading toast and tells the user, so the list becomes usable
        // again.
        Log.v("OnLocationErrorOccurs", error.getMessage());
        loadingView.hideLoading();
        Utility.showMessage(getContext(), "Unable to determine location");
    }
    @Override
    public void OnGooglePlayServicesError() {
        // A Play Services failure only hides the loading view, with no message to the user.
        Log.v("OnPlayServicesError", "not connected");
        loadingView.hideLoading();
    }

    /*
     * ClearEditText.Listener delegate method
      */

    @Override
    public void didClearText() {
        // Clearing the field passes null, which makeSearchIfValidText treats like empty text and
        // answers with the default list.
        onQueryTextChange(null);
    }

    @Override
    public void onTextChanged(EditText editText, String text) {
        onQueryTextChange(text);
    }

    /**
     * The Runnable reads and writes the search-text fields on the UI thread, so every update to
     * that state happens on that one thread.
     */
    private void onQueryTextChange(String newText) {

        if (!Utility.isShowing(this))
            return;

        final String searchText = newText;

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The first change after previousSearchText is null only records the text, and a
                // change that repeats the current text is ignored; neither starts a search. A
                // clear passes null, which differs from any recorded text and so reaches
                // makeSearchIfValidText.
                if ((previousSearchText == null) || ((currentSearchText != null) && currentSearchText.equals(searchText))) {
                    previousSearchText = currentSearchText = searchText;
                    return;
                }

                makeSearchIfValidText(searchText);
            }
        });

        return;
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        if (mSearchEditText != null) {
            mSearchEditText.setActivated(true);
            mSearchEditText.requestFocus();
        }

        // Bottom padding equal to the keyboard height lets the last rows scroll above the
        // keyboard.
        adjustFrameForKeyboardOpen(keyboardHeightInPx);
    }

    @Override
    public void onSoftKeyboardClosed() {
        if (mSearchEditText != null) {
            mSearchEditText.setActivated(false);
            mSearchEditText.clearFocus();
        }
        // Sets the bottom padding back to 0 while keeping the other three padding values.
        adjustFrameForKeyboardClose();
    }

    @Override
    public void onSoftKeyboardResized(int keyboardHeightInPx) {
        // A resize applies the new height the same way an opening keyboard does.
        adjustFrameForKeyboardOpen(keyboardHeightInPx);
    }

    private void adjustFrameForKeyboardOpen(int keyboardHeightInPx) {
        if (mSearchRecyclerView != null)
            mSearchRecyclerView.setPadding(mSearchRecyclerView.getPaddingLeft(), mSearchRecyclerView.getPaddingTop(),
                    mSearchRecyclerView.getPaddingRight(), keyboardHeightInPx);
    }

    private void adjustFrameForKeyboardClose() {
        if (mSearchRecyclerView != null)
            mSearchRecyclerView.setPadding(mSearchRecyclerView.getPaddingLeft(), mSearchRecyclerView.getPaddingTop(),
                    mSearchRecyclerView.getPaddingRight(), 0);
    }

    /**
     * POPULAR DESTINATION LIST DATA FUNCTIONS
     */
    public void addLocationData() {
        final HashMap<String, String> locationMap = new HashMap<>();
        locationMap.put("title_value", StringUtils.toSentenceCase(getActivity().getString(R.string.NEED_A_PLACE_TONIGHT)));

        if (mSearchAdapter != null)
            mSearchAdapter.addRecentSavedSearchItem(locationMap);
    }

    /**
     * Builds the default list: the location row, then the recent searches under a header, then the
     * popular destinations whose names match no recent title (ignoring case) under their own
     * header. Example: recent ["Rome"] and popular ["rome", "Oslo"] give Recent: Rome, Popular:
     * Oslo. A header is added only when its section has items.
     */
    private void populateAdapter() {

        if (mSearchAdapter == null) {
            return;
        }

        mSearchAdapter.invalidateData();
        addLocationData();
        ArrayList<PopularDestination> tmpPopularDestinations = new ArrayList<>();
        tmpPopularDestinations.addAll(popularDestinations);

        if (!recentSearched.isEmpty()) {

            mSearchAdapter.addHeaderItem(getResources().getString(R.string.RECENT_SEARCHES));
            for (SavedRecentSearch object : recentSearched) {
                mSearchAdapter.addRecentSavedSearchItem(object);
                if (!tmpPopularDestinations.isEmpty()) {
                    for(PopularDestination destinationFnd : tmpPopularDestinations) {
                        if(destinationFnd.locationName.equalsIgnoreCase(object.location_title)) {
                            // The break right after remove leaves the for-each before its iterator
                            // advances again; continuing after a removal would throw
                            // ConcurrentModificationException.
                            tmpPopularDestinations.remove(destinationFnd);
                            break;
                        }
                    }
                }
            }
        }

        if (!tmpPopularDestinations.isEmpty()) {
            mSearchAdapter.addHeaderItem(getResources().getString(R.string.POPULAR_DESTINATIONS));
            for (PopularDestination object : tmpPopularDestinations) {
                mSearchAdapter.addPopularItem(object.locationName);
            }
        }

        mSearchAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the typing list: the location row, the Google predictions with no header, the recent
     * searches whose lowercase title contains the lowercase query, then the matching popular
     * destinations that are not recent titles. Example: query "Ro", recent ["Rome", "Oslo"],
     * popular ["rome", "Rotterdam"] gives predictions, then Recent: Rome, then Popular: Rotterdam.
     */
    private void populateGoogleSearchData() {

        if (mSearchAdapter == null) {
            return;
        }

        mSearchAdapter.invalidateData();
        addLocationData();
        ArrayList<PopularDestination> tmpPopularDestinations = new ArrayList<>();
        tmpPopularDestinations.addAll(popularDestinations);
        String searchTextToCompare = null;
        if ((currentSearchText != null) && !currentSearchText.isEmpty())
            searchTextToCompare = currentSearchText.toLowerCase();

        if ((googleSearchData != null) && !googleSearchData.predictions.isEmpty()) {
            for (GoogleSearchData.Predictions object : googleSearchData.predictions) {
                mSearchAdapter.addPopularItem(object.location_name);
            }
        }

        if (!recentSearched.isEmpty()) {
            ArrayList<SavedRecentSearch> searchResults = new ArrayList<>();

            for (SavedRecentSearch object : recentSearched) {
                String title = object.location_title.toLowerCase();
                // All recent titles feed the duplicate removal below, but only titles that contain
                // the query are listed. An empty query lists none.
                if ((searchTextToCompare != null) && !searchTextToCompare.isEmpty() && title.contains(searchTextToCompare)) {   // do a 'contains' here!
                    searchResults.add(object);
                }
                if (!tmpPopularDestinations.isEmpty()) {
                    for (PopularDestination destinationFnd : tmpPopularDestinations) {
                        // title is already lowercased; equalsIgnoreCase still matches a popular
                        // name of any case.
                        if (destinationFnd.locationName.equalsIgnoreCase(title)) {
                            tmpPopularDestinations.remove(destinationFnd);
                            break;
                        }
                    }
                }
            }

            if (!searchResults.isEmpty()) {
                mSearchAdapter.addHeaderItem(getResources().getString(R.string.RECENT_SEARCHES));
                for (SavedRecentSearch object : searchResults) {
                    mSearchAdapter.addRecentSavedSearchItem(object);
                }
            }
        }

        if (!tmpPopularDestinations.isEmpty()) {
            ArrayList<String> searchResults = new ArrayList<>();

            for (PopularDestination object : tmpPopularDestinations) {
                if ((searchTextToCompare != null) && !searchTextToCompare.isEmpty() &&
                    object.locationName.toLowerCase().contains(searchTextToCompare)) {   // do a 'contains' here!
                    searchResults.add(object.locationName);
                }
            }

            if (!searchResults.isEmpty()) {
                mSearchAdapter.addHeaderItem(getResources().getString(R.string.POPULAR_DESTINATIONS));
                for (String object : searchResults) {
                    mSearchAdapter.addPopularItem(object);
                }
            }
        }

        mSearchAdapter.notifyDataSetChanged();
    }

    private void callPopularDestinationApi() {

        // A pending snackbar, such as an earlier network error, is removed before the request
        // starts.
        dismissCurrentSnackBar();
        loadingView.showLoading(getActivity().getString(R.string.LOADING_FORMAT));
        String url = getString(R.string.search_popular_destinations);

        if (apiManager == null)
            apiManager = ApiManager.getInstance();
        // ApiManager is a shared instance whose parameters would otherwise carry over from an
        // earlier Google search, so they are cleared before the client id is set.
        apiManager.clearParams();

        apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
        apiManager.fetchData(
                onPopularDestinationApiCallSuccess(),
                onPopularDestinationApiCallFailure(),
                JsonObject[].class,
                url, 0);
    }

    /**
     * Each JSON object becomes one destination built from its first entry: the key is the name and
     * the value is the code. For example, {"Oslo":"OSL"} gives locationName "Oslo" and
     * locationCode "OSL". An empty object keeps the default empty strings.
     */
    private Response.Listener<JsonObject[]> onPopularDestinationApiCallSuccess() {
        return new Response.Listener<JsonObject[]>() {
            @Override
            public void onResponse(JsonObject[] results) {
                if (!Utility.isShowing(SearchFragment.this))
                    return;

                Log.v(TAG, "Retrieved popular_destinations, count " + results.length);
                popularDestinations.clear();
                try {
                    for (JsonObject jsonObject : results) {
                        PopularDestination item = new PopularDestination();
                        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                            item.locationName = entry.getKey();
                            // getAsString throws for values that are not primitives. The catch
                            // below then stops the parsing, but the destinations added so far are
                            // kept and still listed.
                            item.locationCode = entry.getValue().getAsString();
                            break;
                        }
                        popularDestinations.add(item);
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "Error converting popular destinations data : " + ex.getMessage());
                }

                // The first list the user sees is drawn here, after the data has loaded, even when
                // parsing failed part-way.
                populateAdapter();
                loadingView.hideLoading();
            }
        };
    }

    private Response.ErrorListener onPopularDestinationApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!Utility.isShowing(SearchFragment.this))
                    return;

                // On failure the loading view is hidden and a network error is shown on
                // search_root. No list is drawn, so it stays empty until some other event calls
                // populateAdapter.
                Log.e(TAG, "Error retrieving popular destinations: " + error.toString());
                loadingView.hideLoading();
                showNetworkError(getView().findViewById(R.id.search_root), null, null);
            }
        };
    }

    /**
     * Both fields default to empty strings, so the name comparisons in the populate methods never
     * meet a null from this class.
     */
    public class PopularDestination {
        public String locationName = "";
        public String locationCode = "";
    }

    /**
     * Moves the current text into previousSearchText and records the query. Null or empty shows
     * the default list. A single character changes nothing on screen. Two or more characters use
     * cacheSearch or call Google. Example: "O" shows the previous list unchanged, and "Os"
     * searches.
     */
    private void makeSearchIfValidText(String query) {
        previousSearchText = currentSearchText;
        currentSearchText = query;

        if ((query != null) && !query.isEmpty()) {
            if (query.length() >= 2) {
                googleSearchData = cacheSearch.get(query);

                if (googleSearchData != null) {
                    populateGoogleSearchData();

                } else {
                    loadingView.showLoading(getActivity().getString(R.string.LOADING_FORMAT));
                    // Loading text is shown for Google searches, while the initial load shows only
                    // a spinner.
                    loadingView.hideLoadingText(false);
                    makeGoogleApiCall(query);
                }
            }
        } else {
            populateAdapter();
        }
    }

    private void makeGoogleApiCall(String text) {

        // The request goes to SERVER_URL plus the places path, and fetchExternalData is used
        // instead of fetchData.
        String url = com.obravan.main.BuildConfig.SERVER_URL + getString(R.string.google_places_search_url);

        if (apiManager == null)
            apiManager = ApiManager.getInstance();
        apiManager.clearParams();

        apiManager.setParam(getString(R.string.google_search_key_input), text);
        apiManager.setParam(getString(R.string.google_search_key_sensor), "true");
        // "(regions)" limits predictions to region-type places, and the language parameter asks
        // for names in the device language.
        apiManager.setParam(getString(R.string.google_search_key_types), "(regions)");
        apiManager.setParam(getString(R.string.key_language), UserCredentials.getInstance().getDeviceLanguage(getContext()));
        apiManager.setParam(getString(R.string.google_search_key_api_key), getString(R.string.google_place_search_api));
        apiManager.fetchExternalData(
            onGoogleApiCallSuccess(),
            onGoogleApiCallFailure(),
            GoogleSearchData.class,
            url, 0);
    }

    private Response.Listener<GoogleSearchData> onGoogleApiCallSuccess() {
        // The text is captured when the request is built, so the cache key is the query that was
        // sent even if the user has typed more since. populateGoogleSearchData still filters
        // recent and popular items by the currentSearchText at response time.
        final String requestedSearchText = currentSearchText;
        return new Response.Listener<GoogleSearchData>() {
            @Override
            public void onResponse(GoogleSearchData searchResponse) {
                if (!Utility.isShowing(SearchFragment.this))
                    return;

                // Any status other than OK, or a null response, falls back to the default list and
                // caches nothing.
                if ((searchResponse != null) && (searchResponse.status.equalsIgnoreCase("OK"))) {
                    googleSearchData = searchResponse;
                    // The response is cached under the search text that was current when the
                    // request was made.
                    cacheSearch.put(requestedSearchText, googleSearchData);
                    populateGoogleSearchData();
                    Log.v(TAG, "onGoogleApiCallSuccess - Good");

                } else {
                    populateAdapter();
                }
                loadingView.hideLoading();
            }
        };
    }

    private Response.ErrorListener onGoogleApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!Utility.isShowing(SearchFragment.this))
                    return;

                // A failed search hides the loading view and shows the network error, but leaves
                // the list as it was.
                loadingView.hideLoading();
                Log.e(TAG, "onGoogleApiCallFailure - " + error.getMessage());
                showNetworkError(getView().findViewById(R.id.search_root), null, null);
            }
        };
    }

    /**
     * END OF - POPULAR DESTINATION LIST DATA FUNCTIONS
     */

    protected void unRegisterFirebaseNotification()
    {
        // Paired with the registration in onCreateView. This runs from onDestroy, after the view
        // is gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFirebaseSearchBroadcastReceiver);
    }

    protected void registerFirebaseNotifications()
    {
        // Register mFirebaseSearchBroadcastReceiver for recent search updates.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFirebaseSearchBroadcastReceiver,
                new IntentFilter(RecentSearch.broadcastEventKey()));
    }

    /**
     * Rebuilds recentSearched when a Firebase recent-search broadcast carries a List in its result
     * info. The data is read from the observer manager's snapshot, not from the intent.
     * populateAdapter replaces whatever list is showing, Google results included.
     */
    private BroadcastReceiver mFirebaseSearchBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HAFirebaseOpResults results = (HAFirebaseOpResults) intent.getSerializableExtra(context.getString(R.string.firebase_result_key));
            if ((results != null) && (results.info != null) && (results.info instanceof List<?>)) {
                recentSearched.clear();
                final List<RecentSearchData> overallList = (List<RecentSearchData>) HAFirebaseObserverManager.getInstance().lastRecentSearchData();
                // The snapshot is iterated without a null check, unlike in getRecentSearchData.
                for (RecentSearchData searchData : overallList) {
                    recentSearched.add(searchData.savedRecentSearch);
                }

                populateAdapter();
            }
        }
    };

}
