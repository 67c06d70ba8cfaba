/*
 * Hosts MyListingsFragment in R.id.my_listings_container, logs a MY_LISTINGS screen view and gives
 * the action bar an up arrow that closes the screen. In onCreate the layout is set before the
 * fragment transaction, so the container exists when the fragment is added.
 */
package com.obravan.main.listings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.obravan.analytics.Analytics;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.utility.StringUtils;

/**
 * Shows the signed-in host's listings (MyListingsFragment) as a screen of its own, opened from
 * the host's profile.
 */
public class MyListingsFragmentActivity extends HAActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_listings);

        // getInstance may return null, and then no screen view is recorded.
        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackScreen(this, Analytics.ScreenType.MY_LISTINGS);
        }

        // getSupportActionBar is null when the theme has no action bar; then there is no up arrow,
        // but the title is still set.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // toCapitalCase upper-cases the first letter of each word of the navigation label and
        // keeps the other letters as stored.
        setTitle(StringUtils.toCapitalCase(getString(R.string.NAV_MY_LISTINGS)));

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.my_listings_container, MyListingsFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow calls finish() instead of navigating to a parent, so the user goes back to
        // the screen that opened this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
