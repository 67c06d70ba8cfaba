/*
 * Checks the home screen's featured listings and destinations against what the running server
 * returns, logged out and logged in. Each test starts the server, launches the app and waits for
 * the list to show rows, then reads each row's texts after scrolling it into view. The second test
 * shows that logging in changes the currency and prices the rows display. The private helpers
 * repeat the ones in FavouritesTest, using anonymous BooleanSupplier classes where that file uses
 * lambdas.
 */
package com.obravan.main.featured;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;

/**
 * This class does not empty the Firebase tree first, since its tests read no favourites.
 */
@RunWith(AppRunner.class)
public class FeaturedTest {

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /** The home screen lists the featured listings, and its destinations tab the cities with listings. */
    @Test
    public void homeShowsFeaturedListingsAndDestinations() throws Exception {
        AppStart.startServer();
        Activity home = AppStart.launch();
        RecyclerView listings = waitForRows(home, R.id.featured_listings_list);

        // The featured order is asserted exactly, in the order the server returns.
        assertEquals(Arrays.asList("Sunny loft above the Alfama rooftops", "Family house with patio in Graça",
                "Canal-side flat in Christianshavn", "Harbour houseboat in Islands Brygge",
                "Garden flat in Hackney", "Beach cottage at Bondi"), rowTexts(listings, R.id.listing_title));
        View first = row(listings, 0);
        assertEquals("Lisbon, Portugal", text(first, R.id.listing_location));
        assertEquals("EUR", text(first, R.id.listing_currency));
        // A row without a deal shows only the discount price field.
        assertEquals("95", text(first, R.id.listing_discount_price));
        // The last minute deal: 15% off 180.
        View deal = row(listings, 1);
        assertEquals("180", text(deal, R.id.listing_original_price));
        // 15% of 180 is 27, and 180 − 27 = 153.
        assertEquals("153", text(deal, R.id.listing_discount_price));
        assertEquals("15% off", text(deal, R.id.listing_discount_percentage));
        assertEquals("Last minute deal", text(deal, R.id.listing_discount_type));

        TabLayout tabs = (TabLayout) home.findViewById(R.id.toolbar_tabs);
        // Selects the destinations tab by the fragment's own constant, so a reordering of the tabs
        // does not break the test.
        tabs.getTabAt(FeaturedFragment.FEATURED_DESTINATION_POSITION).select();
        RecyclerView destinations = waitForRows(home, R.id.featured_destination_list);
        assertEquals(Arrays.asList("Lisbon", "Copenhagen", "London", "Sydney"),
                rowTexts(destinations, R.id.featured_destination_location));
    }

    /** Signed in, the prices come in the user's currency: 95 EUR is 709 DKK for a Danish host. */
    @Test
    public void pricesFollowTheSignedInUsersCurrency() throws Exception {
        AppStart.startServer();
        Activity home = AppStart.launch();
        AppSteps.logInThroughDrawer(home, "jonas.holm@example.com", "nyhavn-harbour-7");

        final RecyclerView listings = waitForRows(home, R.id.featured_listings_list);
        // The rows first show the logged-out prices; the wait lasts until the first row is redrawn
        // in the user's currency.
        AppSteps.waitFor("prices in DKK", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return listings.getChildCount() > 0 && "DKK".equals(text(row(listings, 0), R.id.listing_currency));
            }
        });
        // Checked only after the currency switch, so the price belongs to the redrawn row.
        assertEquals("709", text(row(listings, 0), R.id.listing_discount_price));
    }

    /** The list on the screen, once it shows rows. */
    private static RecyclerView waitForRows(Activity home, int listId) throws InterruptedException {
        final RecyclerView list = (RecyclerView) home.findViewById(listId);
        AppSteps.waitFor("the rows of the list", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return list.isShown() && list.getChildCount() > 0;
            }
        });
        return list;
    }

    /** The text of a view in every row of the list, scrolling to each row as a user would. */
    private static List<String> rowTexts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Goes by the adapter's item count, so all six featured rows are included even when only
        // some are on screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(text(row(list, i), textId));
        }
        return texts;
    }

    /** The row at a position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Scrolling first and idling 50 ms lets the RecyclerView lay out and bind the row; an
        // unbound position has no view holder, and reading itemView would fail.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int textId) {
        return ((TextView) row.findViewById(textId)).getText().toString();
    }
}
