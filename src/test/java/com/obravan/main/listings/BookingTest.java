/*
 * End-to-end Robolectric tests of the guest's path from a listing page to a paid booking, a
 * booking request, a refused booking, a promo code, a failed or cancelled payment, and a message
 * to the host, each checked against the app's screens and the running server's JSON answers. Every
 * test starts the server, launches the app and logs the guest in through the drawer, and ends the
 * session afterwards. Helper methods chain screens: `openListing` feeds `openBooking`, `payByCard`
 * then starts the payment page that `payOnPaymentPage` drives, and `closeResultDialog` reads the
 * outcome. Each hand-off waits on the started intent through `nextStarted`, which consumes it, so
 * helpers must run in screen order.
 */
package com.obravan.main.listings;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.BuildConfig;
import com.obravan.main.R;
import com.obravan.main.booking.BookListingActivity;
import com.obravan.main.booking.ContactHostActivity;
import com.obravan.main.booking.PaymentWebActivity;
import com.obravan.main.reservations.ReservationRequestActivity;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ReserveData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class BookingTest {

    /**
     * Account that `setUp` logs in before every test. `token()` reads its server token while this
     * login is current.
     */
    private static final String GUEST_EMAIL = "tom.reed@example.com";
    private static final String GUEST_PASSWORD = "pinecone-77";
    /** Dates as the booking form sends them (MM/dd/yyyy), for a query. */
    private static final DateTimeFormatter FORM_DATE = DateTimeFormatter.ofPattern("MM'%2F'dd'%2F'yyyy");

    /**
     * Main screen from `AppStart.launch()`. The listing list and the drawer are reached from it,
     * and `nextStarted(home, …)` reads the intents it starts.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        // The server has to be up before launch, because the home screen and the drawer login both
        // call it.
        AppStart.startServer();
        home = AppStart.launch();
        AppSteps.logInThroughDrawer(home, GUEST_EMAIL, GUEST_PASSWORD);
    }

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /**
     * Listing page → Book now → dates → price with the service fee → phone → pay on the payment
     * page → the instant booking is confirmed at the total the guest saw before paying.
     */
    @Test
    public void guestBooksAnInstantListing() throws Exception {
        LocalDate checkIn = LocalDate.now().plusDays(30);
        BookListingActivity booking = openBooking(checkIn, checkIn.plusDays(3));
        String priceTexts = AppSteps.visibleTexts(booking.findViewById(R.id.section_reservation_pricing));
        // The whole pricing block is matched as one newline-joined text, so row order counts. The
        // parts add to the total: 308 + 32 + 34 = 374.
        assertTrue(priceTexts, priceTexts.contains("USD 103 x 3 nights\nUSD 308\nCleaning fee\nUSD 32\nService fee\nUSD 34\nTotal\nUSD 374"));
        payByCard(booking);
        // Both calls must come after `payByCard`. `payOnPaymentPage` consumes the payment intent
        // it started and sends the result back to `booking`, and that is what brings up the result
        // dialog.
        String orderId = payOnPaymentPage(booking);

        assertEquals("Your booking is confirmed!", closeResultDialog(booking));
        // Queries the order with the guest's own token, so this also checks that the trip belongs
        // to the logged-in guest.
        JsonObject trip = AppSteps.callServer("POST", "trips/details?order_id=" + orderId, token());
        assertEquals("accepted", trip.get("order_status").getAsString());
        // The server reports `check_in` as dd-MM-yyyy, a different order from the MM/dd/yyyy the
        // booking form sends.
        assertEquals(checkIn.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), trip.get("check_in").getAsString());
        // `openListing` opens the first featured listing, which is expected to be this one.
        assertEquals("l2001", trip.get("listing_id").getAsString());

        // Drawer → trips → upcoming: the new trip's price is the one shown before paying.
        AppSteps.selectDrawerItem(home, R.id.menu_trips);
        ((Spinner) home.findViewById(R.id.reservation_filter)).setSelection(1);
        final RecyclerView trips = (RecyclerView) home.findViewById(R.id.reservation_list);
        // A non-null holder alone may still be unbound, so the wait also requires the row's title
        // to have text before the row is clicked.
        AppSteps.waitFor("the new trip", () -> trips.findViewHolderForAdapterPosition(1) != null && ((TextView) trips
                .findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.reservation_title)).getText().length() > 0);
        trips.findViewHolderForAdapterPosition(1).itemView.performClick();
        final Activity details = Robolectric.buildActivity(ReservationRequestActivity.class,
                nextStarted(home, ReservationRequestActivity.class)).setup().get();
        final View price = details.findViewById(R.id.section_reservation_pricing);
        AppSteps.waitFor("the trip's price", price::isShown);
        // Compares with `priceTexts` read before payment, so any repricing between booking and
        // trip shows up as a mismatch.
        assertEquals(priceTexts, AppSteps.visibleTexts(price));
    }

    /**
     * A paid booking holds its nights: the booking calendar greys them out, offering the first as a
     * check-out day only; another guest's booking over them is refused until the trip is cancelled.
     */
    @Test
    public void bookedNightsAreTakenUntilCancelled() throws Exception {
        LocalDate checkIn = LocalDate.now().plusDays(30);
        // Books three nights: `checkIn`, +1 and +2, with check-out on day +3.
        BookListingActivity booking = openBooking(checkIn, checkIn.plusDays(3));
        payByCard(booking);
        String orderId = payOnPaymentPage(booking);
        closeResultDialog(booking);

        ListingActivity listing = openListing();
        listing.findViewById(R.id.listing_button_book).performClick();
        final BookListingActivity again = Robolectric.buildActivity(BookListingActivity.class,
                nextStarted(listing, BookListingActivity.class)).setup().get();
        AppSteps.waitFor("the booking form", () -> again.findViewById(R.id.content).isShown());
        HostSteps.tap(again.findViewById(R.id.booking_check_in));
        View days = HostSteps.calendarDialog(again);
        int grey = again.getColor(R.color.secondary_text_light);
        // Before any pick, the first booked night shows grey, meaning it cannot be chosen.
        assertEquals(grey, HostSteps.dayColor(days, checkIn));
        // After picking a check-in two days earlier, `checkIn` turns `main_text`, so it can close
        // that stay as check-out day. The night after it stays grey because it is still booked.
        HostSteps.tapDay(days, checkIn.minusDays(2));
        assertEquals(again.getColor(R.color.main_text), HostSteps.dayColor(days, checkIn));
        assertEquals(grey, HostSteps.dayColor(days, checkIn.plusDays(1)));

        // A second guest's token, so the overlap is refused by the server and not by any ownership
        // rule of the current user.
        String olivia = AppSteps.serverToken("olivia.grant@example.com", "thames-bridge-4");
        // Asks for check-in on day +1 and check-out on day +4, which overlaps booked nights +1 and
        // +2.
        String reserve = "bookings/reserve?listing_id=l2001&guests=1&user_phone_no=612345678&check_in="
                + checkIn.plusDays(1).format(FORM_DATE) + "&check_out=" + checkIn.plusDays(4).format(FORM_DATE);
        assertEquals("These dates are not available.", AppSteps.callServer("POST", reserve, olivia).get("message").getAsString());
        // The guest's own token cancels the order. The same reserve call is then repeated
        // unchanged and must now create an order.
        AppSteps.callServer("POST", "reservations/cancel?order_id=" + orderId, token());
        assertTrue(AppSteps.callServer("POST", reserve, olivia).get("order_created").getAsBoolean());
    }

    /**
     * A listing without instant booking: after payment the request is sent (no confirmation) and
     * waits for the host among the guest's pending trips.
     */
    @Test
    public void guestRequestsToBookAListing() throws Exception {
        // Listing `l2002` is opened directly by id instead of from the featured list, because that
        // list's first entry is the instant-booking listing.
        Intent page = new Intent(home, ListingActivity.class).putExtra(home.getString(R.string.key_listingid), "l2002");
        final ListingActivity listing = Robolectric.buildActivity(ListingActivity.class, page).setup().get();
        AppSteps.waitFor("the listing", () -> listing.findViewById(R.id.listing_content).isShown());
        LocalDate checkIn = LocalDate.now().plusDays(30);
        BookListingActivity booking = openBooking(listing, checkIn, checkIn.plusDays(4));
        payByCard(booking);
        String orderId = payOnPaymentPage(booking);

        // For a request the result dialog's title differs from the instant case, and the order
        // status stays "pending".
        assertEquals("Reservation request sent", closeResultDialog(booking));
        JsonObject trip = AppSteps.callServer("POST", "trips/details?order_id=" + orderId, token());
        assertEquals("pending", trip.get("order_status").getAsString());
        // The guest cannot confirm a request: that is the host's answer.
        assertFalse(AppSteps.callServer("POST", "bookings/confirm?order_id=" + orderId, token())
                .get("confirm_status").getAsBoolean());
    }

    /** Paying needs a phone number; dates the host blocks meanwhile are refused by the server. */
    @Test
    public void bookingNeedsAPhoneAndFreeDates() throws Exception {
        LocalDate checkIn = LocalDate.now().plusDays(40);
        BookListingActivity booking = openBooking(checkIn, checkIn.plusDays(2));
        // `openBooking` never fills the phone field, so this tap hits the check for an empty phone
        // number before any server call.
        HostSteps.tap(HostSteps.textView(booking.getWindow().getDecorView(), booking.getString(R.string.PAY_BY_CREDIT_CARD)));
        assertEquals(booking.getString(R.string.MSG_ENTER_VALID_PHONE_NO), HostSteps.dialogMessage());

        String host = AppSteps.serverToken(AppSteps.HOST_EMAIL, AppSteps.HOST_PASSWORD);
        DateTimeFormatter format = DateTimeFormatter.ofPattern("MM/dd/yyyy");
        // Blocks one day, `checkIn` + 1, as both start and end. It lies inside the two-night stay
        // already chosen on the open form, so the form's price was computed before the block.
        AppSteps.callServer("PUT", "listing/calendar?listing_id=l2001&state=blocked&start_date="
                + checkIn.plusDays(1).format(format).replace("/", "%2F") + "&end_date="
                + checkIn.plusDays(1).format(format).replace("/", "%2F"), host);
        // `payByCard` now fills the phone, so the form passes the local check and the server gives
        // the refusal.
        payByCard(booking);
        AppSteps.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && HostSteps.dialogMessage().equals("These dates are not available."));
        // No payment page was started, so the refusal stops the booking before any payment intent.
        assertEquals(null, shadowOf(booking).getNextStartedActivity());
    }

    /**
     * The promo box: an unknown code gets the server's message and is cleared; a valid one (in any
     * case) lowers the total, the old one struck through, and the reservation keeps it.
     */
    @Test
    public void promoCodeFromThePromoBox() throws Exception {
        LocalDate checkIn = LocalDate.now().plusDays(30);
        BookListingActivity booking = openBooking(checkIn, checkIn.plusDays(3));
        final TextView total = (TextView) booking.findViewById(R.id.total_fees);
        EditText promo = (EditText) booking.findViewById(R.id.booking_promo);
        promo.setText("NOSUCHCODE");
        // The promo field acts on the editor's Done action, not on each text change.
        promo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppSteps.waitFor("the server's message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && HostSteps.dialogMessage().equals("The promo code NOSUCHCODE is not valid."));
        // The rejected code is cleared from the field and the total keeps its undiscounted value.
        assertEquals("", promo.getText().toString());
        assertEquals("USD 374", total.getText().toString());

        // Lower-case code here, while the method's doc says any case is accepted.
        promo.setText("welcome10");
        promo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppSteps.waitFor("the lower total", () -> total.getText().toString().equals("USD 337"));
        // The old total stays visible in a struck-through view next to the new one.
        assertEquals("USD 374", HostSteps.text(booking, R.id.strike_off_total_fee));
        payByCard(booking);
        // The discount has to reach the `ReserveData` sent to the payment page, not only the
        // on-screen text.
        ReserveData reserve = nextStarted(booking, PaymentWebActivity.class).getParcelableExtra("data");
        // `Math.round` lets a fractional `totalDisplayPrice` that displays as 337 still match.
        assertEquals(337, Math.round(reserve.guestPricing.totalDisplayPrice));
    }

    /**
     * A declined card on the payment page leads to the failure address: the app's failure path
     * keeps the booking screen, and the order is no trip, as after a payment the guest cancels.
     */
    @Test
    public void failedOrCancelledPaymentLeavesTheOrderUnpaid() throws Exception {
        LocalDate checkIn = LocalDate.now().plusDays(30);
        BookListingActivity booking = openBooking(checkIn, checkIn.plusDays(3));
        payByCard(booking);
        Intent payment = nextStarted(booking, PaymentWebActivity.class);
        ReserveData reserve = payment.getParcelableExtra("data");
        // The payment screen is built but its web view loads nothing under Robolectric. The posts
        // below play the page's part.
        PaymentWebActivity web = Robolectric.buildActivity(PaymentWebActivity.class, payment).setup().get();
        WebView view = (WebView) web.findViewById(R.id.payment_web_view);
        // Opens the payment form for this order, as the web view's first post would. The body is
        // not checked here.
        post(reserve.submitUrl, "order_id=" + reserve.orderId);
        // Drops one trailing slash from the base so it joins the server-relative `success_url` and
        // `failure_url` paths without a doubled slash.
        String server = BuildConfig.SERVER_URL.replaceAll("/$", "");
        // This card number is answered with a redirect instead of a success page. `post` does not
        // follow redirects, so the 303 itself is seen.
        HttpResponse<String> declined = post(server + reserve.success_url, "card_number=4242+4242+4242+4241");
        assertEquals(303, declined.statusCode());
        // The Location header holds a server-relative path, so the base is prefixed before
        // comparing it with `failure_url`.
        String failure = server + declined.headers().firstValue("Location").get();
        assertEquals(server + reserve.failure_url, failure);
        HttpResponse<String> failed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(failure)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertTrue(failed.body(), failed.statusCode() == 200 && failed.body().contains("is not paid"));
        // The web view client takes over loading of the failure address and records
        // `PAYMENT_FAILURE` as the screen's result.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, failure));
        Intent result = shadowOf(web).getResultIntent();
        assertEquals(PaymentWebActivity.PAYMENT_FAILURE, result.getIntExtra(web.getString(R.string.key_payment_result), -1));
        // Hands that result to the booking screen. It must neither finish nor show the result
        // dialog.
        shadowOf(booking).receiveResult(payment, Activity.RESULT_OK, result);
        assertFalse(booking.isFinishing());
        assertEquals(null, booking.getFragmentManager().findFragmentByTag("RESULT_DIALOG"));
        // An unpaid order has no trip, so the details call answers with status 404.
        assertEquals(404, AppSteps.callServer("POST", "trips/details?order_id=" + reserve.orderId, token())
                .get("http_status").getAsInt());

        // A second order from the same, still open booking screen. Leaving the payment page with
        // Back must also leave no trip.
        payByCard(booking);
        payment = nextStarted(booking, PaymentWebActivity.class);
        String cancelled = ((ReserveData) payment.getParcelableExtra("data")).orderId;
        web = Robolectric.buildActivity(PaymentWebActivity.class, payment).setup().get();
        web.onBackPressed();
        assertEquals(PaymentWebActivity.PAYMENT_CANCEL, shadowOf(web).getResultIntent()
                .getIntExtra(web.getString(R.string.key_payment_result), -1));
        assertEquals(404, AppSteps.callServer("POST", "trips/details?order_id=" + cancelled, token())
                .get("http_status").getAsInt());
    }

    /** Listing page → Contact host → a message; the host finds the new conversation in the inbox. */
    @Test
    public void guestContactsTheHost() throws Exception {
        // The first featured listing belongs to the account in `AppSteps.HOST_EMAIL`, whose inbox
        // is read below.
        ContactHostActivity contact = contactHost(openListing(), "Is the loft quiet at night?");
        AppSteps.waitFor("the message to be sent", contact::isFinishing);
        // The contact screen finishes by itself once the send succeeds, with `key_message` set
        // true in its result.
        assertTrue(shadowOf(contact).getResultIntent().getBooleanExtra(contact.getString(R.string.key_message), false));

        JsonObject inbox = AppSteps.callServer("POST", "inbox", AppSteps.serverToken(AppSteps.HOST_EMAIL, AppSteps.HOST_PASSWORD));
        assertTrue(inbox.toString(), inbox.toString().contains("Is the loft quiet at night?"));
    }

    /** The host on their own listing's page: the app refuses the message and sends nothing. */
    @Test
    public void hostCannotMessageTheirOwnListing() throws Exception {
        // Opens the drawer's account menu, which is needed before the logout item can be selected.
        home.findViewById(R.id.navigation_item_email_container).performClick();
        AppSteps.selectDrawerItem(home, R.id.menu_logout);
        AppSteps.logInThroughDrawer(home, AppSteps.HOST_EMAIL, AppSteps.HOST_PASSWORD);
        // The first featured listing is now the logged-in user's own listing.
        ContactHostActivity contact = contactHost(openListing(), "Is the loft quiet at night?");

        assertEquals(contact.getString(R.string.MSG_TO_SELF_NOT_ALLOWED), HostSteps.dialogMessage());
        assertFalse(contact.isFinishing());
        // `token()` now returns the host's token, because the login above replaced the guest's.
        JsonObject inbox = AppSteps.callServer("POST", "inbox", token());
        assertFalse(inbox.toString(), inbox.toString().contains("Is the loft quiet at night?"));
    }

    /** The listing page's Contact host, then dates and a message in its form, and Send message. */
    private static ContactHostActivity contactHost(ListingActivity listing, String message) throws Exception {
        listing.findViewById(R.id.listing_button_contact_host).performClick();
        // Consumes the contact-host intent that the button click started.
        Intent started = nextStarted(listing, ContactHostActivity.class);
        final ContactHostActivity contact = Robolectric.buildActivity(ContactHostActivity.class, started).setup().get();
        AppSteps.waitFor("the contact form", () -> contact.findViewById(R.id.contact_host_content).isShown());
        LocalDate checkIn = LocalDate.now().plusDays(25);
        // Dates 25 days out, apart from the 30- and 40-day stays the booking tests use.
        pickDates(contact, contact.findViewById(R.id.contact_host_check_in), checkIn, checkIn.plusDays(2));
        ((EditText) contact.findViewById(R.id.contact_host_message)).setText(message);
        HostSteps.tap(HostSteps.textView(contact.getWindow().getDecorView(), contact.getString(R.string.SEND_MESSAGE_TEXT)));
        return contact;
    }

    /**
     * Opens the first featured listing from `home` and waits until its content is visible.
     * Clicking before a view holder exists at position 0 would hit null.
     */
    private ListingActivity openListing() throws Exception {
        final RecyclerView list = (RecyclerView) home.findViewById(R.id.featured_listings_list);
        AppSteps.waitFor("the featured listings", () -> list.getChildCount() > 0
                && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = nextStarted(home, ListingActivity.class);
        final ListingActivity listing = Robolectric.buildActivity(ListingActivity.class, next).setup().get();
        AppSteps.waitFor("the listing", () -> listing.findViewById(R.id.listing_content).isShown());
        return listing;
    }

    /** The listing page's Book now, then the dates in the booking calendar, until the price shows. */
    private BookListingActivity openBooking(LocalDate checkIn, LocalDate checkOut) throws Exception {
        // Always goes through the featured list, so it books the first featured listing.
        return openBooking(openListing(), checkIn, checkOut);
    }

    /**
     * Booking form for the given listing. It returns only once the pricing section is shown, so
     * callers can read prices or pay straight away.
     */
    private BookListingActivity openBooking(ListingActivity listing, LocalDate checkIn, LocalDate checkOut) throws Exception {
        listing.findViewById(R.id.listing_button_book).performClick();
        Intent started = nextStarted(listing, BookListingActivity.class);
        final BookListingActivity booking = Robolectric.buildActivity(BookListingActivity.class, started).setup().get();
        AppSteps.waitFor("the booking form", () -> booking.findViewById(R.id.content).isShown());
        pickDates(booking, booking.findViewById(R.id.booking_check_in), checkIn, checkOut);
        final View price = booking.findViewById(R.id.section_reservation_pricing);
        AppSteps.waitFor("the price", price::isShown);
        return booking;
    }

    /** The guest's phone number in the booking form, then "Pay by credit card". */
    private static void payByCard(BookListingActivity booking) {
        ((EditText) booking.findViewById(R.id.booking_phone_number)).setText("612345678");
        // The button is found by its visible text, not by its id.
        HostSteps.tap(HostSteps.textView(booking.getWindow().getDecorView(), booking.getString(R.string.PAY_BY_CREDIT_CARD)));
    }

    /** The payment page after "Pay by credit card": paid; its result goes back to the booking screen. */
    private static String payOnPaymentPage(BookListingActivity booking) throws Exception {
        Intent payment = nextStarted(booking, PaymentWebActivity.class);
        ReserveData reserve = payment.getParcelableExtra("data");
        PaymentWebActivity web = Robolectric.buildActivity(PaymentWebActivity.class, payment).setup().get();
        WebView view = (WebView) web.findViewById(R.id.payment_web_view);
        // The web view's part (postUrl does nothing under Robolectric): the payment form posted to
        // submit_url, then the page's "Pay" form with a card, whose answer is the success page.
        assertEquals(reserve.orderId, reserve.paymentInfo.get("order_id"));
        // The form page must post to `success_url`. That is the form the next post plays.
        String page = post(reserve.submitUrl, "order_id=" + reserve.orderId).body();
        assertTrue(page, page.contains("<form method=\"post\" action=\"" + reserve.success_url + "\""));
        String done = BuildConfig.SERVER_URL.replaceAll("/$", "") + reserve.success_url;
        assertTrue(post(done, "card_number=4242+4242+4242+4242").body().contains("Payment received"));
        // The page's own images and scripts don't end the payment, not even one that fails or
        // whose name holds "error"; the posted form's answer does, on the UI thread.
        intercept(view, request(done.replace(reserve.success_url, "/static/error-icon.png"), false));
        // A load error on a sub-resource must not end the payment either.
        shadowOf(view).getWebViewClient().onReceivedError(view, request(done + "/favicon.ico", false), null);
        intercept(view, request(done, true));
        // The main-frame answer only posts its handling to the UI thread, so the screen is not yet
        // finishing. Idling the main looper runs it.
        assertFalse(web.isFinishing());
        ShadowLooper.idleMainLooper();
        assertTrue(web.isFinishing());
        assertEquals(PaymentWebActivity.PAYMENT_SUCCESS, shadowOf(web).getResultIntent()
                .getIntExtra(web.getString(R.string.key_payment_result), -1));
        // The success address itself is not loaded further by the web view; the client claims it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, done));
        // Delivers the payment screen's result to the booking screen, which then brings up the
        // result dialog.
        shadowOf(booking).receiveResult(payment, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        return reserve.orderId;
    }

    /** The web view asks its client about each of the page's requests on a background thread. */
    private static void intercept(WebView view, WebResourceRequest request) throws InterruptedException {
        // Runs the callback off the main thread, as a real web view does. Anything it posts to the
        // main looper stays queued until the looper is idled. `join` makes the call finish before
        // the test goes on.
        Thread loader = new Thread(() -> shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request));
        loader.start();
        loader.join();
    }

    /**
     * Minimal request stub. Main-frame requests report POST, like the submitted payment form, and
     * sub-resources report GET. There are no headers, no redirect and no gesture.
     */
    private static WebResourceRequest request(String url, boolean page) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return page; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return page ? "POST" : "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Taps the date row, then check-in and check-out in the calendar dialog, then the dialog's
     * Done button. The caller passes the row because booking and contact forms use different ids.
     */
    private static void pickDates(Activity screen, View dateRow, LocalDate checkIn, LocalDate checkOut) throws Exception {
        HostSteps.tap(dateRow);
        View days = HostSteps.calendarDialog(screen);
        HostSteps.tapDay(days, checkIn);
        HostSteps.tapDay(days, checkOut);
        days.findViewById(R.id.custom_button).performClick();
    }

    private static Intent nextStarted(Activity from, Class<?> type) throws InterruptedException {
        // Waits because screens often start the next activity after asynchronous work. `peek` does
        // not consume the intent, but `get` below does, so a second call waits for a new intent.
        AppSteps.waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String closeResultDialog(final Activity screen) throws InterruptedException {
        // The dialog is looked up by its fragment tag after the wait, because it is shown only
        // once the server has answered.
        AppSteps.waitFor("the result dialog", () -> screen.getFragmentManager().findFragmentByTag("RESULT_DIALOG") != null);
        Dialog dialog = ((DialogFragment) screen.getFragmentManager().findFragmentByTag("RESULT_DIALOG")).getDialog();
        String title = ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
        dialog.findViewById(R.id.dialog_done).performClick();
        // Tapping done must finish the screen with `key_refresh` true in its result.
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(screen.getString(R.string.key_refresh), false));
        return title;
    }

    private static String token() {
        // Token of whoever is logged in now, not always the guest's.
        return UserCredentials.getInstance().getAuthenticationToken(RuntimeEnvironment.getApplication());
    }

    /** A form post as the web view makes it (redirects not followed). */
    private static HttpResponse<String> post(String url, String form) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        // A new client for each call. `HttpClient`'s default redirect policy never follows
        // redirects, so a 303 comes back as it is.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }
}
