/*
 * Hosts the featured screen: a two-page ViewPager with a listings page and a destinations page,
 * tied to the activity's toolbar tabs. Page order comes from the remote-config landing page, read
 * when the class is initialised. The featured data is either fetched by a POST through ApiManager
 * or restored from the saved state bundle, and is kept in featuredData. renderScreen then pushes
 * its listings and banners into the two child fragments, while children created later pull the
 * same lists through getFeaturedListings and getDestinationListings. A failed fetch shows a
 * network error with a retry action that repeats the request.
 */
package com.obravan.main.featured;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obravan.analytics.Analytics;
import com.obravan.firebase.HAFirebaseRemoteConfig;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.main.common.HAFragment;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.FeaturedBanner;
import com.obravan.models.api.FeaturedData;
import com.obravan.models.api.FeaturedListing;
import com.obravan.utility.Utility;
import com.obravan.views.LoadingView;

import java.util.List;

public class FeaturedFragment extends HAFragment {

    private static final String TAG = "FEATURED_FRAGMENT";

    /**
     * Static, so the remote-config value is read once per process when the class is first used; a
     * later config change does not reorder the pages within the same process.
     */
    private static final boolean defaultToListing =
            (
                    HAFirebaseRemoteConfig.getInstance()
                            .getFeaturedLandingPage()
                            == HAFirebaseRemoteConfig.LandingPage.FEATURED);
    /**
     * The two positions are always 0 and 1 in some order: a FEATURED landing page puts listings
     * first, and any other value puts destinations first.
     */
    public static final int FEATURED_LISTING_POSITION = (defaultToListing ? 0 : 1);
    public static final int FEATURED_DESTINATION_POSITION = (defaultToListing ? 1 : 0);

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private LoadingView loadingView;

    /**
     * Stays null until a fetch succeeds or a saved bundle restores it.
     */
    FeaturedData featuredData;

    ApiManager apiManager;
    SharedPreferences session;

    public FeaturedFragment() {
        // Required empty public constructor
    }

    public static FeaturedFragment newInstance() {
        return new FeaturedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_featured, container, false);
        loadingView = (LoadingView) v.findViewById(R.id.loadingView);

        viewPager = (ViewPager) v.findViewById(R.id.featured_pager);
        setupViewPager(viewPager);

        // Each page switch reports the new page index to analytics.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Analytics analytics = Analytics.getInstance();
                if (analytics != null) {
                    analytics.trackFeaturedEvent(getActivity(), position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The tabs are looked up through the activity, not this fragment's layout, so they may be
        // absent.
        tabLayout = (TabLayout) getActivity().findViewById(R.id.toolbar_tabs);
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
            // The landing page is read again here. With FEATURED, listings are at 0 and the
            // listings tab is chosen. With DESTINATION, destinations are at 0 and the destinations
            // tab is chosen, so both select tab 0. Any other value would select the listings tab
            // at position 1.
            boolean isFirebaseResolved = HAFirebaseRemoteConfig.getInstance().getFeaturedLandingPage() == HAFirebaseRemoteConfig.LandingPage.DESTINATION;
            if (isFirebaseResolved) {
                TabLayout.Tab tab = tabLayout.getTabAt(FEATURED_DESTINATION_POSITION);
                if (tab != null)
                    tab.select();
            } else {
                TabLayout.Tab tab = tabLayout.getTabAt(FEATURED_LISTING_POSITION);
                if (tab != null)
                    tab.select();
            }
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        session = getActivity().getSharedPreferences(getResources()
                .getString(R.string.app_name), Context.MODE_PRIVATE);

        // A restored bundle skips the network fetch when the fragment is recreated.
        if (savedInstanceState != null) {
            featuredData = savedInstanceState.getParcelable(getString(R.string.key_data));
        }

        if (featuredData == null) {
            loadingView.showLoading(getString(R.string.LOADING_FORMAT));
            featuredApiCall();
        } else {
            renderScreen();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (tabLayout != null) {
            tabLayout.setVisibility(View.VISIBLE); //show Tab Layout
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored as a Parcelable, so FeaturedData must implement Parcelable; a null value restores
        // as null and triggers a fresh fetch.
        outState.putParcelable(getString(R.string.key_data), featuredData);
        super.onSaveInstanceState(outState);
    }

    private void setupViewPager(ViewPager viewPager) {
        FeaturedPagerAdapter adapter = new FeaturedPagerAdapter(getChildFragmentManager());
        // Fragments are added in ascending position order, so the listings page is added first
        // exactly when it sits at position 0.
        if (FEATURED_LISTING_POSITION == 0) {
            adapter.addFragment(FEATURED_LISTING_POSITION, FeaturedListingsFragment.newInstance(), getString(R.string.LISTINGS_TEXT).toUpperCase());
            adapter.addFragment(FEATURED_DESTINATION_POSITION, FeaturedDestinationsFragment.newInstance(), getString(R.string.DESTINATIONS_TEXT).toUpperCase());
        } else {
            adapter.addFragment(FEATURED_DESTINATION_POSITION, FeaturedDestinationsFragment.newInstance(), getString(R.string.DESTINATIONS_TEXT).toUpperCase());
            adapter.addFragment(FEATURED_LISTING_POSITION, FeaturedListingsFragment.newInstance(), getString(R.string.LISTINGS_TEXT).toUpperCase());
        }
        viewPager.setAdapter(adapter);
    }

    public List<FeaturedListing> getFeaturedListings() {
        return (featuredData != null ? featuredData.listings : null);
    }

    public List<FeaturedBanner> getDestinationListings() {
        return (featuredData != null ? featuredData.banners : null);
    }

    public void renderScreen() {

        Log.v(TAG, "Featured fragment screen");

        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackScreen(getActivity(), Analytics.ScreenType.FEATURED);
        }

        // Takes the pager's child at each fixed position and pushes it the matching list;
        // featuredData is read without a null check, so this runs only after it has been set.
        FeaturedPagerAdapter adapter = (FeaturedPagerAdapter) viewPager.getAdapter();

        FeaturedListingsFragment featuredListingsFragment = (FeaturedListingsFragment) adapter.getItem(FEATURED_LISTING_POSITION);
        if (featuredListingsFragment != null) {
            featuredListingsFragment.refreshListings(featuredData.listings);
        }

        FeaturedDestinationsFragment destinationsFragment = (FeaturedDestinationsFragment) adapter.getItem(FEATURED_DESTINATION_POSITION);
        if (destinationsFragment != null) {
            destinationsFragment.refreshListings(featuredData.banners);
        }
    }

    private void featuredApiCall() {

        String url = getResources().getString(R.string.api_featured);

        // Taken from ApiManager.getInstance on the first fetch and reused for retries.
        if (apiManager == null)
            apiManager = com.obravan.models.api.ApiManager.getInstance();

        // Parameters already held by the manager are cleared, so this request starts from an empty
        // set before the client id is added.
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
        apiManager.fetchData(onFeaturedApiCallSuccess(), onFeaturedApiCallFailure(), FeaturedData.class, url, Request.Method.POST);
    }

    private Response.Listener<FeaturedData> onFeaturedApiCallSuccess() {
        return new Response.Listener<FeaturedData>() {
            @Override
            public void onResponse(FeaturedData data) {
                // A response that arrives after the fragment stops showing is dropped, so no views
                // are touched once it has left the screen.
                if (!Utility.isShowing(FeaturedFragment.this)) { // fragment is no longer showing
                    return;
                }

                loadingView.hideLoading();

                Log.v(TAG, "onFeaturedApiCallSuccess");
                featuredData = data;
                renderScreen();
            }
        };
    }

    private Response.ErrorListener onFeaturedApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Logged before the showing check, so failures are recorded even when the fragment
                // is gone.
                Log.e(TAG, "onFeaturedApiCallFailure - " + error.getMessage());

                if (!Utility.isShowing(FeaturedFragment.this)) { // fragment is no longer showing
                    return;
                }

                loadingView.hideLoading();

                if (getView() != null) {
                    View viewRoot = getView().findViewById(R.id.fragment_root_layout);
                    // The retry action reruns featuredApiCall without showing the loading view
                    // again.
                    showNetworkError(viewRoot, getString(R.string.RETRY), new HAActivity.SnackBarActionListener() {
                        @Override
                        public void onSnackBarAction() {
                            featuredApiCall();
                        }
                    });
                }
            }
        };
    }
}
