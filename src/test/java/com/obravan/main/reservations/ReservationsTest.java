/*
 * Robolectric tests that log into the app's home screen through its drawer, open the reservations
 * or trips list, and act on its rows as host or guest against a server started before each test.
 * openList or openPastList logs in and binds the list field, waitForRows polls until the bound row
 * titles match, and openRow taps a row, checks the intent it starts, builds the details screen
 * from it and records that intent. closeResult depends on that recorded intent: it taps "done" on
 * the result dialog and hands the screen's result back to home, which makes the list reload.
 * Screens started by a click are not launched by themselves here, so each test takes the next
 * started intent from the shadow and builds the target activity from it. The fields home, list and
 * lastDetailsRequest carry state between these helpers within one test.
 */
package com.obravan.main.reservations;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.R;
import com.obravan.main.common.SimilarListingsActivity;
import com.obravan.main.inbox.RTConversationActivity;
import com.obravan.main.profile.UserProfileActivity;
import com.obravan.main.listings.ListingActivity;
import com.obravan.models.UserCredentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests run through AppRunner instead of the default JUnit runner.
 */
@RunWith(AppRunner.class)
public class ReservationsTest {

    /**
     * The home screen from AppStart.launch in setUp; drawer selections, the filter spinner, the
     * empty-list message and returned results all go through it.
     */
    private Activity home;
    /**
     * The reservations list on home, set by openList; rowTexts, waitForRows and openRow read it,
     * so openList or openPastList must run before any of them.
     */
    private RecyclerView list;
    /** The intent that opened the details screen last, as the list started it. */
    private Intent lastDetailsRequest;

    /**
     * AppStart.startServer is called before AppStart.launch, so the home screen comes up with the
     * server already started.
     */
    @Before
    public void setUp() throws Exception {
        AppStart.startServer();
        home = AppStart.launch();
    }

    /**
     * JUnit runs this after every test, failed or passed, so AppSteps.endSession is called even
     * when an assertion throws.
     */
    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /**
     * Drawer → trips: the guest's pending request; its details show the stay, the host and the
     * time left, and "view messages" opens the reservation's conversation by its order id.
     */
    @Test
    public void guestTripShowsItsDetailsAndConversation() throws Exception {
        // The guest account opens its trips from the drawer.
        openList("tom.reed@example.com", "pinecone-77", R.id.menu_trips);
        // The guest has one pending trip, so index 0 in the rowTexts calls below is that row.
        waitForRows(Collections.singletonList("Sunny loft above the Alfama rooftops"));
        assertEquals("Pending trips", header());
        assertEquals("Lisbon, Portugal", rowTexts(R.id.reservation_country).get(0));
        // Only the guest count after the bullet is checked; the text before it is not asserted.
        assertTrue(rowTexts(R.id.reservation_other_details).get(0).endsWith("\u2022 2 guests"));
        assertEquals("Pending", rowTexts(R.id.reservation_status).get(0));

        // Mode 1 is the guest view, and the intent must carry order R5001.
        AppCompatActivity trip = openRow(0, 1, "R5001");
        assertEquals("Anna", text(trip, R.id.reservation_profile_name));
        assertEquals("Lisbon, Portugal", text(trip, R.id.reservation_listing_country));
        assertEquals("2 guests", text(trip, R.id.reservation_guests));
        assertEquals("Time left", text(trip, R.id.label_reservation_time_or_confirmation_code));
        // The time left is matched by pattern, accepting 18 or 19 hours, so the assertion does not
        // depend on when within the hour the test runs.
        assertTrue(text(trip, R.id.reservation_time_or_confirmation_code).matches("1[89] hours"));
        assertEquals("Reservation request", trip.getSupportActionBar().getTitle().toString());
        assertEquals("Pending \u2022 3 nights", trip.getSupportActionBar().getSubtitle().toString());
        // In guest mode the host's accept/decline block is not shown.
        assertFalse(trip.findViewById(R.id.reservation_options_for_host_pending).isShown());

        trip.findViewById(R.id.reservation_view_message).performClick();
        // The click only records the started intent; the conversation activity is built from it by
        // hand.
        Intent messages = shadowOf(trip).getNextStartedActivity();
        // The conversation is addressed by the order: the is_order_id flag is set and
        // conversation_id carries R5001.
        assertTrue(messages.getBooleanExtra("is_order_id", false));
        assertEquals("R5001", messages.getStringExtra("conversation_id"));
        final Activity conversation = Robolectric.buildActivity(RTConversationActivity.class, messages).setup().get();
        assertEquals("Anna Berg", ((AppCompatActivity) conversation).getSupportActionBar().getTitle().toString());
        final RecyclerView thread = (RecyclerView) conversation.findViewById(R.id.conversation_list);
        // The thread loads asynchronously, so the test polls until the adapter holds exactly two
        // items.
        AppSteps.waitFor("the reservation's conversation", () -> thread.getAdapter().getItemCount() == 2);
    }

    /**
     * Drawer → reservations: the host accepts one pending request (no confirmation) and declines
     * the other (after one); each closes with its result and the list reloads from the server.
     */
    @Test
    public void hostAcceptsOneRequestAndDeclinesTheOther() throws Exception {
        // The host account opens its reservations from the drawer.
        openList("anna.berg@example.com", "harbour-view-12", R.id.menu_reservations);
        // Two pending requests, the loft first, so position 0 below is R5001.
        waitForRows(Arrays.asList("Sunny loft above the Alfama rooftops", "Family house with patio in Graça"));
        assertEquals("Pending reservations", header());

        AppCompatActivity request = openRow(0, 0, "R5001");
        assertEquals("Tom", text(request, R.id.reservation_profile_name));
        ViewGroup hostOptions = (ViewGroup) request.findViewById(R.id.reservation_options_for_host_pending);
        assertTrue(hostOptions.isShown());
        // Accept is taken as whichever of the first two children is not the reject button, so the
        // check holds whichever order the two buttons are laid out in.
        View accept = hostOptions.getChildAt(0) == request.findViewById(R.id.reservation_option_reject_booking)
                ? hostOptions.getChildAt(1) : hostOptions.getChildAt(0);
        // Accepting shows no confirmation; the result dialog is awaited directly.
        accept.performClick();
        closeResult(request, "Reservation accepted");
        // Once closeResult delivers the refresh to home, the list reloads and only the second
        // request remains.
        waitForRows(Collections.singletonList("Family house with patio in Graça"));

        // The remaining request has moved up to position 0.
        request = openRow(0, 0, "R5002");
        request.findViewById(R.id.reservation_option_reject_booking).performClick();
        // Declining, unlike accepting, first shows a confirmation, read as the latest dialog
        // shown.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Decline this request?", ((TextView) confirm.findViewById(R.id.dialog_title)).getText().toString());
        confirm.findViewById(R.id.dialog_yes).performClick();
        closeResult(request, "Reservation request declined");
        // The list shows its empty message in network_error_message.
        final TextView empty = (TextView) home.findViewById(R.id.network_error_message);
        AppSteps.waitFor("no pending reservations", () -> empty.isShown()
                && empty.getText().toString().equals("You have no pending reservations."));

        ((Spinner) home.findViewById(R.id.reservation_filter)).setSelection(1);
        // Filter index 1 shows accepted reservations; the loft accepted above now appears among
        // them.
        waitForRows(Arrays.asList("Private room near Cais do Sodré", "Sunny loft above the Alfama rooftops"));
        assertEquals(Arrays.asList("Accepted", "Accepted"), rowTexts(R.id.reservation_status));
    }

    /**
     * A request the host declined reaches the guest as rejected: its details offer similar
     * listings, and its conversation shows the request as declined.
     */
    @Test
    public void guestSeesADeclinedRequest() throws Exception {
        // R5001 is rejected directly on the server with a token for the host credentials from
        // AppSteps, so the guest sees a declined request without this test driving the host's
        // screens.
        AppSteps.callServer("POST", "reservations/reject?order_id=R5001",
                AppSteps.serverToken(AppSteps.HOST_EMAIL, AppSteps.HOST_PASSWORD));
        // With R5001 declined the guest has nothing pending, so the list first lands on the
        // upcoming stay; the past filter then shows the declined loft third.
        openPastList("tom.reed@example.com", "pinecone-77", R.id.menu_trips,
                Collections.singletonList("Canal-side flat in Christianshavn"),
                Arrays.asList("Beach cottage at Bondi", "Attic room by Borough Market",
                        "Sunny loft above the Alfama rooftops", "Garden flat in Hackney"));

        // Position 2 is the declined loft, opened in guest mode.
        AppCompatActivity trip = openRow(2, 1, "R5001");
        // A declined request offers the similar-listings option.
        assertTrue(trip.findViewById(R.id.reservation_option_search_similar_listing).isShown());
        trip.findViewById(R.id.reservation_view_message).performClick();
        Activity conversation = Robolectric.buildActivity(RTConversationActivity.class,
                shadowOf(trip).getNextStartedActivity()).setup().get();
        final RecyclerView thread = (RecyclerView) conversation.findViewById(R.id.conversation_list);
        // Polls until the thread has child views and "Declined" is among its visible texts.
        AppSteps.waitFor("the declined request in the conversation", () -> thread.getChildCount() > 0
                && AppSteps.visibleTexts(thread).contains("Declined"));
    }

    /**
     * An upcoming trip: its itinerary offers to call or email the host and shows the address; the
     * guest cancels it after a confirmation, and it leaves the upcoming trips.
     */
    @Test
    public void guestCancelsAnUpcomingStay() throws Exception {
        // Same guest account, starting from its pending trip.
        openList("tom.reed@example.com", "pinecone-77", R.id.menu_trips);
        waitForRows(Collections.singletonList("Sunny loft above the Alfama rooftops"));
        ((Spinner) home.findViewById(R.id.reservation_filter)).setSelection(1);
        // After selecting filter index 1 the list shows the one upcoming trip, R5006.
        waitForRows(Collections.singletonList("Canal-side flat in Christianshavn"));

        AppCompatActivity trip = openRow(0, 1, "R5006");
        assertEquals("Reservation details", trip.getSupportActionBar().getTitle().toString());
        // For an accepted stay the field shows the confirmation code instead of the time left;
        // here that code equals the order id.
        assertEquals("R5006", text(trip, R.id.reservation_time_or_confirmation_code));

        trip.findViewById(R.id.reservation_view_itinerary).performClick();
        // The itinerary screen is built from the intent the itinerary button started.
        final Activity itinerary = Robolectric.buildActivity(ReservationItineraryActivity.class,
                shadowOf(trip).getNextStartedActivity()).setup().get();
        // Its content loads asynchronously, so the test waits for the scroll view to show.
        AppSteps.waitFor("the itinerary", () -> itinerary.findViewById(R.id.itinerary_content_scrollview).isShown());
        assertEquals("Call Jonas Holm", text(itinerary, R.id.reservation_call_host_or_guest));
        assertEquals("Email Jonas Holm", text(itinerary, R.id.reservation_email_host_or_guest));
        assertTrue(itinerary.findViewById(R.id.reservation_section_for_guest_cancel_booking).isShown());
        assertTrue(itinerary.findViewById(R.id.reservation_house_rules_section).isShown());
        ((ReservationItineraryActivity) itinerary).onClickViewMessages(null);
        // onClickViewMessages is called directly with a null view; the message intent names the
        // host in user_name.
        assertEquals("Jonas Holm", shadowOf(itinerary).getNextStartedActivity().getStringExtra("user_name"));

        // Cancelling is done from the trip's details screen, not the itinerary.
        trip.findViewById(R.id.reservation_option_cancel_booking).performClick();
        // The cancellation is confirmed with the dialog's yes button.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
        closeResult(trip, "Your booking is cancelled");
        final TextView empty = (TextView) home.findViewById(R.id.network_error_message);
        AppSteps.waitFor("no upcoming trips", () -> empty.isShown() && empty.getText().toString().equals("You have no upcoming trips."));
        // Checks on the server, with the token the app stored for the logged-in user, that the
        // order status is now cancelled.
        assertEquals("cancelled", AppSteps.callServer("POST", "trips/details?order_id=R5006",
                UserCredentials.getInstance().getAuthenticationToken(home)).get("order_status").getAsString());
    }

    /**
     * A past stay whose review is due: "write a review" opens the form, which wants 40 characters
     * and an overall rating before it sends the review; then the button goes, and the review shows
     * on the host's profile.
     */
    @Test
    public void guestReviewsAPastStay() throws Exception {
        // The guest's past trips, reached after its one pending trip shows.
        openPastList("tom.reed@example.com", "pinecone-77", R.id.menu_trips,
                Collections.singletonList("Sunny loft above the Alfama rooftops"),
                Arrays.asList("Beach cottage at Bondi", "Attic room by Borough Market", "Garden flat in Hackney"));
        // Statuses of the three past trips in row order; the third, accepted, is the stay with a
        // review due.
        assertEquals(Arrays.asList("Cancelled", "Expired", "Accepted"), rowTexts(R.id.reservation_status));

        // Position 2 is R5007, opened in guest mode.
        AppCompatActivity trip = openRow(2, 1, "R5007");
        // For a stay whose review is due, the contact button reads "WRITE A REVIEW" and opens the
        // review form.
        assertEquals("WRITE A REVIEW", text(trip, R.id.reservation_option_contact_host));
        trip.findViewById(R.id.reservation_option_contact_host).performClick();
        Intent form = shadowOf(trip).getNextStartedActivity();
        AppCompatActivity review = Robolectric.buildActivity(ReservationSubmitReviewActivity.class, form).setup().get();
        assertEquals("Olivia", text(review, R.id.reservation_profile_name));
        assertEquals("Overall rating", text(review, R.id.reservation_review_header));

        EditText text = (EditText) review.findViewById(R.id.reservation_review_text);
        text.setText("Lovely garden.");
        review.findViewById(R.id.submit_review_or_reference_button).performClick();
        // The length check comes first: 14 characters is under 40, so the rating is not checked
        // yet.
        assertEquals("Please write at least 40 characters.", alertMessage());
        text.setText("A calm garden flat, close to the park and the canal, with a very kind host.");
        review.findViewById(R.id.submit_review_or_reference_button).performClick();
        // The longer text passes the length check, so the missing rating is reported next.
        assertEquals("Please choose an overall rating.", alertMessage());
        ((RatingBar) review.findViewById(R.id.ratings_overall)).setRating(4);
        // With text and rating both set, the submit goes through and the result dialog appears.
        review.findViewById(R.id.submit_review_or_reference_button).performClick();

        // The form's result is handed to the trip screen as the answer to the form intent, which
        // hides the review button.
        Intent result = closeResultDialog(review, "Thank you for your review");
        shadowOf(trip).receiveResult(form, Activity.RESULT_OK, result);
        assertFalse(trip.findViewById(R.id.reservation_option_contact_host).isShown());
        // The server no longer flags a host review as pending for R5007.
        assertFalse(AppSteps.callServer("POST", "trips/details?order_id=R5007",
                UserCredentials.getInstance().getAuthenticationToken(home)).get("host_review_pending").getAsBoolean());

        // Tapping the profile image opens the host's profile.
        trip.findViewById(R.id.reservation_profile_image).performClick();
        Intent host = shadowOf(trip).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), host.getComponent().getClassName());
        Activity profile = Robolectric.buildActivity(UserProfileActivity.class, host).setup().get();
        // The profile loads asynchronously; polling stops once the review count and reviewer name
        // show.
        AppSteps.waitFor("the review on the profile", () -> AppSteps.visibleTexts(profile.findViewById(R.id.profile_view))
                .contains("Reviews (1)\nTom\n"));
        assertTrue(AppSteps.visibleTexts(profile.findViewById(R.id.profile_view)).contains(
                "A calm garden flat, close to the park and the canal, with a very kind host."));
    }

    /** The host's reference for a past guest shows among the guest's references on their profile. */
    @Test
    public void hostsReferenceShowsOnTheGuestsProfile() throws Exception {
        // The host's past reservations: the two pending requests show first, then the past filter
        // lists the same two titles in reverse order.
        openPastList("anna.berg@example.com", "harbour-view-12", R.id.menu_reservations,
                Arrays.asList("Sunny loft above the Alfama rooftops", "Family house with patio in Graça"),
                Arrays.asList("Family house with patio in Graça", "Sunny loft above the Alfama rooftops"));
        // Position 1 in host mode is stay R5004.
        AppCompatActivity stay = openRow(1, 0, "R5004");
        // In host mode the same button opens the form for a reference about the guest.
        stay.findViewById(R.id.reservation_option_contact_host).performClick();
        Intent form = shadowOf(stay).getNextStartedActivity();
        AppCompatActivity reference = Robolectric.buildActivity(ReservationSubmitReviewActivity.class, form).setup().get();
        ((EditText) reference.findViewById(R.id.reservation_review_text)).setText(
                "Lena left the loft spotless and kept us posted on her arrival.");
        // No rating is set, yet the submit still reaches the result dialog.
        reference.findViewById(R.id.submit_review_or_reference_button).performClick();
        // The form's result goes straight back to the stay screen as the answer to the form
        // intent.
        shadowOf(stay).receiveResult(form, Activity.RESULT_OK, closeResultDialog(reference, "Thank you for your review"));

        // The profile image now opens the guest's profile.
        stay.findViewById(R.id.reservation_profile_image).performClick();
        Activity guest = Robolectric.buildActivity(UserProfileActivity.class, shadowOf(stay).getNextStartedActivity()).setup().get();
        AppSteps.waitFor("the reference on the profile", () -> AppSteps.visibleTexts(guest.findViewById(R.id.profile_view))
                .contains("References (1)\nAnna\n"));
        // The reference text shows on that profile.
        assertTrue(AppSteps.visibleTexts(guest.findViewById(R.id.profile_view)).contains("Lena left the loft spotless"));
    }

    /**
     * An expired request's "search similar listings": the free listings like it for the same stay
     * and guest, those in its city first (the garden flat's minimum of 3 nights leaves it out of
     * this 2-night stay); a row opens its listing.
     */
    @Test
    public void expiredRequestOffersSimilarListingsForItsStay() throws Exception {
        // Same guest past list as in the review test.
        openPastList("tom.reed@example.com", "pinecone-77", R.id.menu_trips,
                Collections.singletonList("Sunny loft above the Alfama rooftops"),
                Arrays.asList("Beach cottage at Bondi", "Attic room by Borough Market", "Garden flat in Hackney"));
        // Position 1 is the expired request R5009, opened in guest mode.
        AppCompatActivity trip = openRow(1, 1, "R5009");

        trip.findViewById(R.id.reservation_option_search_similar_listing).performClick();
        Activity similar = Robolectric.buildActivity(SimilarListingsActivity.class, shadowOf(trip).getNextStartedActivity()).setup().get();
        RecyclerView rows = (RecyclerView) similar.findViewById(R.id.similar_listings_list);
        List<String> expected = Arrays.asList("Shared room in a Camden flat", "Bright room in Nørrebro", "Private room near Cais do Sodré");
        // Polls until the titles, read by scrolling to each row, equal the expected list in order.
        AppSteps.waitFor("similar listings " + expected, () -> expected.equals(titles(rows)));

        rows.scrollToPosition(1);
        // Idling the main looper lets the list lay out the scrolled-to row before its holder is
        // looked up.
        ShadowLooper.idleMainLooper();
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent listing = shadowOf(similar).getNextStartedActivity();
        assertEquals(ListingActivity.class.getName(), listing.getComponent().getClassName());
        // The listing id extra is keyed by a string resource; the second row leads to listing
        // l2006.
        assertEquals("l2006", listing.getStringExtra(similar.getString(R.string.key_listingid)));
    }

    /**
     * With nothing pending or upcoming the list goes on to the first filter with stays; with no
     * stays at all it ends on "past" with its empty message, and a pull to refresh still reloads.
     */
    @Test
    public void listsGoOnToTheFirstFilterWithStays() throws Exception {
        // This account has no pending or upcoming reservations, so the list goes on to past
        // reservations.
        openList("olivia.grant@example.com", "thames-bridge-4", R.id.menu_reservations);
        waitForRows(Arrays.asList("Beach cottage at Bondi", "Attic room by Borough Market", "Garden flat in Hackney"));
        assertEquals("Past reservations", header());

        // Trips for the same account has no stays at all, so it ends on past trips with the empty
        // message.
        AppSteps.selectDrawerItem(home, R.id.menu_trips);
        final TextView empty = (TextView) home.findViewById(R.id.network_error_message);
        AppSteps.waitFor("no trips", () -> empty.isShown() && empty.getText().toString().equals("You have no past trips."));
        assertEquals("Past trips", header());

        // The refresh is started by setting the refreshing flag and calling
        // refreshCurrentList(false) on the fragment directly, not by a swipe gesture.
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.reservation_swipe_container);
        swipe.setRefreshing(true);
        // Every ReservationsTravellingFragment among the support fragments is told to refresh.
        for (Fragment fragment : ((AppCompatActivity) home).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReservationsTravellingFragment) {
                ((ReservationsTravellingFragment) fragment).refreshCurrentList(false);
            }
        }
        // Polls until the fragment clears the refreshing flag.
        AppSteps.waitFor("the refresh to end", () -> !swipe.isRefreshing());
        // After the reload the empty message is still shown.
        assertTrue(empty.isShown());
    }

    /**
     * Logs in through the drawer, opens the given menu entry and binds list for the other helpers.
     */
    private void openList(String email, String password, int menuId) throws InterruptedException {
        AppSteps.logInThroughDrawer(home, email, password);
        AppSteps.selectDrawerItem(home, menuId);
        // List stays unset until this line runs, so every helper that reads it needs openList
        // first.
        list = (RecyclerView) home.findViewById(R.id.reservation_list);
    }

    /** The list as openList gives it, once its pending rows show, switched to the past filter and its rows. */
    private void openPastList(String email, String password, int menuId, List<String> pending, List<String> past)
            throws InterruptedException {
        // The pending rows must show before the filter changes, so the switch to past is not
        // overtaken by the first load.
        openList(email, password, menuId);
        waitForRows(pending);
        ((Spinner) home.findViewById(R.id.reservation_filter)).setSelection(2);
        waitForRows(past);
    }

    /** Taps a row: the details screen opens for this order, as host (0) or guest (1), and loads. */
    private AppCompatActivity openRow(final int position, int mode, String orderId) throws InterruptedException {
        // Scrolling first makes the row laid out so it has a view holder, even if it was off
        // screen.
        list.scrollToPosition(position);
        // Polls because the holder appears only after layout.
        AppSteps.waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ReservationRequestActivity.class.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing mode extra fail instead of passing as host (0).
        assertEquals(mode, intent.getIntExtra(home.getString(R.string.key_reservation_host_or_guest), -1));
        assertEquals(orderId, intent.getStringExtra(home.getString(R.string.key_reservation_id)));
        // The details screen is built from the same intent the row started.
        final AppCompatActivity details = Robolectric.buildActivity(ReservationRequestActivity.class, intent).setup().get();
        // A shown scroll view with a non-empty listing name means the reservation has loaded.
        AppSteps.waitFor("the reservation", () -> details.findViewById(R.id.reservation_content_scrollview).isShown()
                && !text(details, R.id.reservation_listing_name).isEmpty());
        // Saved for closeResult, which returns the result against this intent.
        lastDetailsRequest = intent;
        return details;
    }

    /** Taps "done" on the result dialog; the screen closes with a refresh, which the list gets. */
    private void closeResult(Activity details, String title) throws InterruptedException {
        // Closes the result dialog and takes the details screen's result intent.
        Intent result = closeResultDialog(details, title);
        // The refresh extra must be true for the list to reload when home receives this result.
        assertTrue(result.getBooleanExtra(details.getString(R.string.key_refresh), false));
        // Home receives the result as the answer to the intent that opened this details screen.
        shadowOf(home).receiveResult(lastDetailsRequest, Activity.RESULT_OK, result);
    }

    /**
     * Waits for the result dialog, checks its title, taps done, and checks the screen finished
     * with RESULT_OK.
     */
    private static Intent closeResultDialog(final Activity screen, String title) throws InterruptedException {
        // The dialog lives in the framework fragment manager, not the support one, under the tag
        // RESULT_DIALOG.
        AppSteps.waitFor("the result dialog", () -> screen.getFragmentManager().findFragmentByTag("RESULT_DIALOG") != null);
        Dialog dialog = ((DialogFragment) screen.getFragmentManager().findFragmentByTag("RESULT_DIALOG")).getDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.findViewById(R.id.dialog_done).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // With no result intent set, an empty Intent is returned, so callers read extras without a
        // null check; closeResult then fails its refresh assertion.
        return result == null ? new Intent() : result;
    }

    /**
     * Message text of the latest alert dialog, used for the review form's validation errors.
     */
    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The header text naming the current filter, such as "Pending trips".
     */
    private String header() {
        return ((TextView) home.findViewById(R.id.reservation_filter_text)).getText().toString();
    }

    /**
     * Polls until the row titles equal the given list exactly, in order; an empty list matches a
     * list with no rows.
     */
    private void waitForRows(final List<String> titles) throws InterruptedException {
        AppSteps.waitFor("rows " + titles, () -> rowTexts(R.id.reservation_title).equals(titles));
    }

    /** The text of a view in each row as the list binds it, in order. */
    private List<String> rowTexts(int id) {
        // A fresh holder is created and bound for each position, so rows off screen are read as
        // well.
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Positions of view type 0 are skipped, so only the other view types give rows.
            if (adapter.getItemViewType(i) == 0) {
                continue;
            }
            // The holder is created with the position's own view type before binding.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            texts.add(((TextView) row.itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The titles of the list's rows, scrolling to each. */
    private static List<String> titles(RecyclerView rows) {
        // One title per adapter position, or null where no holder is found, which makes the
        // caller's comparison fail and keep polling.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            // The looper is idled so the scrolled-to row is laid out before its holder is looked
            // up.
            ShadowLooper.idleMainLooper();
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i);
            titles.add(row == null ? null : ((TextView) row.itemView.findViewById(R.id.listing_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Text of the screen's view with this id, cast to TextView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
