/*
 * Shows one listing on a full-screen map, taking the listing and two flags from the launching
 * intent. onCreate reads the listing, tracks the screen, hands the listing to the LocationView and
 * titles the action bar. It also sets shareLocation, which onCreateOptionsMenu reads later to
 * decide whether the share action appears, so onCreate must run first. onOptionsItemSelected
 * closes the screen on Up and passes the listing to ShareUtil on share.
 */
package com.obravan.main.listings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.obravan.analytics.Analytics;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.models.api.ListingData;
import com.obravan.utility.ShareUtil;
import com.obravan.views.LocationView;

import java.util.Locale;

/**
 * Displays the listing map in full screen view
 */
public class ListingMapActivity extends HAActivity {
    ListingData listingData;
    /**
     * Stays false when no listing arrived, which keeps the share menu hidden; with a listing it
     * defaults to true unless the intent extra turns it off.
     */
    boolean shareLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listing_map);

        Intent intent = getIntent();
        listingData = intent.getParcelableExtra(getResources().getString(R.string.key_listing));

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackScreen(this, Analytics.ScreenType.ILP_MAP);
        }

        if (listingData != null) {
            shareLocation = true;

            boolean exactLocation = false;

            if (intent != null) {
                exactLocation = intent.getBooleanExtra(getString(R.string.key_location_exact), false);
                shareLocation = intent.getBooleanExtra(getString(R.string.key_location_share), true);
            }

            LocationView locationView = (LocationView) findViewById(R.id.section_location);

            if (locationView != null) {
                locationView.setLocation(listingData, null, null, exactLocation, true);
                locationView.displayFullScreenMap();
            }

            if (actionBar != null) {
                actionBar.setTitle(listingData.listingTitle);

                // With an exact location the full address is the subtitle; otherwise only city and
                // country show, formatted as "city, country".
                if (exactLocation) {
                    actionBar.setSubtitle(listingData.address);
                } else {
                    actionBar.setSubtitle(String.format(Locale.getDefault(), "%s, %s", listingData.city, listingData.country));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (shareLocation) {
            // Inflating the listing menu and returning true shows the share action; without
            // sharing, the superclass decides.
            getMenuInflater().inflate(R.menu.listing, menu);
            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes this screen; after either case the superclass handler still runs.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_share:
                if (listingData != null) {
                    ShareUtil.share(this, listingData);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
