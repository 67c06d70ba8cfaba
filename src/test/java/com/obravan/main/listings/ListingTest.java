/*
 * Robolectric tests of the listing page as guests see it, each against a freshly started test
 * server, with the session ended after each. openFeatured goes from the home screen's featured
 * list to a listing's page by tapping a card and building the ListingActivity from the intent the
 * home screen started. The inactive-listing test instead follows the chain of intents a push
 * notification starts. The review test goes on from the page to the paged list of all reviews. The
 * local text helpers read from the activity's view tree, and collect keeps only shown texts.
 */
package com.obravan.main.listings;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.MainActivity;
import com.obravan.main.R;
import com.obravan.main.profile.UserReviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class ListingTest {

    @Before
    public void setUp() throws Exception {
        AppStart.startServer();
    }

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /** Tapping a featured listing on the home screen opens its page with its details and price. */
    @Test
    public void featuredListingOpensItsPage() throws Exception {
        // Position 0 of the featured list is the Lisbon loft.
        Activity listing = openFeatured(0);
        assertEquals("Sunny loft above the Alfama rooftops", text(listing, R.id.listing_title));
        assertEquals("Lisbon, Portugal", text(listing, R.id.listing_location));
        assertEquals("EUR 95 per night", text(listing, R.id.listing_price));
        // The details line joins room type, review count and rating with a bullet between parts
        // and a star after the rating.
        assertEquals("Entire Home/apt \u2022 2 Reviews \u2022 4.8 \u2605", text(listing, R.id.listing_details));
        assertTrue(text(listing, R.id.listing_room_details).contains("Bedrooms: 1"));
        // visibleTexts keeps only shown views, so this proves the host section is visible, not
        // just present.
        assertTrue(visibleTexts(listing).contains("About Anna"));
    }

    /** A listing that is no longer active (a push about it opens its page) shows LISTING_INACTIVE. */
    @Test
    public void inactiveListingShowsItIsNoLongerAvailable() throws Exception {
        // This is the intent a push would open: MainActivity with a notification action and a
        // listing id as extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.key_notification_action), 4)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.key_listingid), "l2004");
        Activity activity = null;
        // Each activity is built from the intent before it, until one starts nothing; the last one
        // built is where the push lands. The loop needs every intent to name its component, since
        // getComponent is read directly.
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Idling lets an activity that starts the next one from a posted task do so before the
            // check.
            ShadowLooper.idleMainLooper();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        final Activity listing = activity;
        assertTrue(listing instanceof ListingActivity);

        AppSteps.waitFor("the inactive message", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The message is the LISTING_INACTIVE string, not a fixed text.
                return visibleTexts(listing).contains(listing.getString(R.string.LISTING_INACTIVE));
            }
        });
        // The content may be either GONE or INVISIBLE; it only must not be VISIBLE.
        assertNotEquals(View.VISIBLE, listing.findViewById(R.id.listing_content).getVisibility());
    }

    /**
     * A listing's page shows its count of reviews and the most voted ones; "see all" lists them a
     * page at a time, the next page once the list is scrolled to its end.
     */
    @Test
    public void listingReviewsAndAllOfThemPageByPage() throws Exception {
        // Position 2 is the canal flat, which has 12 reviews.
        Activity listing = openFeatured(2);
        assertEquals("Canal-side flat in Christianshavn", text(listing, R.id.listing_title));
        assertEquals("Entire Home/apt \u2022 12 Reviews \u2022 4.9 \u2605", text(listing, R.id.listing_details));
        ViewGroup reviews = (ViewGroup) listing.findViewById(R.id.listing_reviews);
        // Only 3 of the 12 reviews show on the page.
        assertEquals(3, reviews.getChildCount());
        // AppSteps.visibleTexts returns one string with each text followed by a newline, unlike
        // the list that the local helper returns.
        String texts = AppSteps.visibleTexts(reviews);
        assertTrue(texts, texts.startsWith("Max\nJun 2024\nRight on the canal"));
        assertEquals("12 Reviews", text(listing, R.id.listing_all_reviews));

        listing.findViewById(R.id.listing_all_reviews).performClick();
        Intent all = shadowOf(listing).getNextStartedActivity();
        assertEquals(UserReviewActivity.class.getName(), all.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(UserReviewActivity.class, all).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.user_review_list);
        // Ten reviews and the loading row.
        AppSteps.waitFor("the first page", () -> list.getAdapter().getItemCount() == 11);
        assertEquals("Reviews (12)", screen.getTitle().toString());
        // Scrolling to position 10, the loading row, asks for the next page. That page brings the
        // last 2 reviews, giving 12 items and no loading row.
        list.scrollToPosition(10);
        AppSteps.waitFor("the second page", () -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(11);
        ShadowLooper.idleMainLooper();
        // The last review is the final text of the list.
        assertTrue(AppSteps.visibleTexts(list).endsWith("A short, happy weekend by the water.\n"));
    }

    /** Home → the featured listing at the position → its page, once it shows. */
    private static Activity openFeatured(int position) throws Exception {
        Activity home = AppStart.launch();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.featured_listings_list);
        AppSteps.waitFor("the featured listings", () -> list.getChildCount() > 0);
        list.scrollToPosition(position);
        // A view holder exists only after the scroll has laid the card out, so the test waits for
        // it.
        AppSteps.waitFor("the listing's card", () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The card tap starts the listing page, which Robolectric only records.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ListingActivity.class.getName(), next.getComponent().getClassName());
        Activity listing = Robolectric.buildActivity(ListingActivity.class, next).setup().get();
        // The page counts as open once the listing content shows, after the server answers.
        AppSteps.waitFor("the listing", () -> listing.findViewById(R.id.listing_content).isShown());
        return listing;
    }

    /**
     * Unlike collect, this reads the text whether or not the view is shown.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view ends the walk for its whole subtree, since no child of it can be shown.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
