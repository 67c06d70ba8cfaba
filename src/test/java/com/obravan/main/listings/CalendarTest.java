/*
 * Robolectric tests of the host's edit-calendar screen for the listing in `setUp`: blocking days,
 * setting a nightly price, the refusals for booked days, missing dates and too low a price, and a
 * calendar dialog whose data arrives before its first showing. Changes made on the edit screen are
 * checked in its own day picker, on the guest-facing listing page's availability calendar and
 * through server JSON. The helpers `chooseDays`, `chooseAvailability` and `update` drive the form
 * in the order a host would: dates, availability and price, then Update.
 */
package com.obravan.main.listings;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.R;
import com.obravan.main.calender.CalendarDialog;
import com.obravan.main.calender.CalendarListAdapter;
import com.obravan.models.RequestManager;
import com.obravan.models.UserCredentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class CalendarTest {

    /**
     * Format of the dates shown in the edit screen's check-in and check-out fields.
     */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("MMM dd, yyyy");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Colour of a day that cannot be picked, such as a blocked or booked day. `dark` is the colour
     * of a selectable day.
     */
    private final int grey = ContextCompat.getColor(app, R.color.secondary_text_light);
    private final int dark = ContextCompat.getColor(app, R.color.main_text);
    private EditListingActivity edit;
    private EditListingCalendarActivity calendar;

    @Before
    public void setUp() throws Exception {
        AppStart.startServer();
        // Logs in as the host and opens the edit page of the listing with this title. It is
        // assumed to be `l2001`, the listing checked later on the guest side.
        edit = HostSteps.openEditListing(HostSteps.openMyListings(HostSteps.HOST_EMAIL, HostSteps.HOST_PASSWORD),
                "Sunny loft above the Alfama rooftops");
        edit.findViewById(R.id.listing_button_update_calendar).performClick();
        // Read without waiting, because the click starts the calendar screen synchronously. The
        // intent passes the listing's currency on to it.
        Intent started = shadowOf(edit).getNextStartedActivity();
        assertEquals("EUR", started.getStringExtra(app.getString(R.string.key_currency)));
        calendar = Robolectric.buildActivity(EditListingCalendarActivity.class, started).setup().get();
    }

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /**
     * The host blocks three days and sets a price for another; the edit calendar and the listing
     * page's availability calendar show both.
     */
    @Test
    public void blockedDaysAndNewPriceShowInBothCalendars() throws Exception {
        LocalDate first = LocalDate.now().plusDays(10);
        // Blocks three days: `first`, +1 and +2.
        LocalDate last = first.plusDays(2);
        // A day outside the blocked range, so its price change is independent of the block.
        LocalDate priced = first.plusDays(5);

        chooseDays(first, last);
        assertEquals(first.format(SHOWN), HostSteps.text(calendar, R.id.edit_calendar_checkin));
        assertEquals(last.format(SHOWN), HostSteps.text(calendar, R.id.edit_calendar_checkout));
        // Item 1 of the availability list is "Unavailable".
        chooseAvailability(1);
        assertEquals("Unavailable", HostSteps.text(calendar, R.id.edit_calendar_availability));
        update("Listing updated.");

        // A single tap gives a one-day range, since `chooseDays` skips the end when it is null.
        chooseDays(priced, null);
        chooseAvailability(0);
        ((EditText) calendar.findViewById(R.id.edit_calendar_amount)).setText("150");
        update("Listing updated.");

        calendar.findViewById(R.id.edit_calendar_checkin).performClick();
        View days = HostSteps.calendarDialog(calendar);
        assertEquals(grey, HostSteps.dayColor(days, first.plusDays(1)));
        // The day right after the range stays selectable, so the block ends on `last`.
        assertEquals(dark, HostSteps.dayColor(days, last.plusDays(1)));
        // Closes the dialog so the next dialog looked up belongs to the listing page.
        days.findViewById(R.id.custom_button).performClick();

        // The listing page, as guests see it.
        Intent page = new Intent(app, ListingActivity.class).putExtra(app.getString(R.string.key_listingid), "l2001");
        ListingActivity listing = Robolectric.buildActivity(ListingActivity.class, page).setup().get();
        AppSteps.waitFor("the listing", () -> listing.findViewById(R.id.listing_content).isShown());
        listing.findViewById(R.id.listing_availability).performClick();
        View availability = HostSteps.calendarDialog(listing);
        assertEquals("Sunny loft above the Alfama rooftops", HostSteps.text(availability, R.id.dialog_title));
        // Checks every day from `first` to `last` inclusive, three days in all.
        for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
            assertEquals(grey, HostSteps.dayColor(availability, day));
        }
        HostSteps.tapDay(availability, priced);
        assertEquals("EUR 150", HostSteps.text(availability, R.id.calendar_price_info));
        HostSteps.tapDay(availability, priced.plusDays(1));
        // The next day has no custom price, so it keeps the listing's regular EUR 95.
        assertEquals("EUR 95", HostSteps.text(availability, R.id.calendar_price_info));
    }

    /**
     * Tom's pending request holds its nights, which the host cannot change; once he cancels, a new
     * price for them leaves the request's total as it was made.
     */
    @Test
    public void bookedDaysCannotChangeAndKeepTheirReservationsPrice() throws Exception {
        String hostToken = UserCredentials.getInstance().getAuthenticationToken(app);
        // Reads the request's total before any change, to compare after the new price.
        String total = AppSteps.callServer("POST", "reservations/details?order_id=R5001", hostToken)
                .getAsJsonObject("guest_pricing").get("total_display_price").getAsString();
        // A day among the request's nights, since it is still pending.
        chooseDays(LocalDate.now().plusDays(20), null);
        chooseAvailability(0);
        ((EditText) calendar.findViewById(R.id.edit_calendar_amount)).setText("150");
        calendar.findViewById(R.id.update_calendar_button).performClick();
        // The form is left filled after the refusal. `update` below sends the same day,
        // availability and price again.
        AppSteps.waitFor("the refusal", () -> "Some of these days are booked and cannot be changed.".equals(HostSteps.dialogMessage()));

        // Cancelled with the guest's token, as the request's guest, not the host.
        AppSteps.callServer("POST", "reservations/cancel?order_id=R5001", AppSteps.serverToken("tom.reed@example.com", "pinecone-77"));
        update("Listing updated.");
        // The stored total is unchanged after the new nightly price for its days.
        assertEquals(total, AppSteps.callServer("POST", "reservations/details?order_id=R5001", hostToken)
                .getAsJsonObject("guest_pricing").get("total_display_price").getAsString());
    }

    /** Updating needs dates; the server's refusal of a too low price is shown as it gives it. */
    @Test
    public void updateNeedsDatesAndAPriceTheServerTakes() throws Exception {
        calendar.findViewById(R.id.update_calendar_button).performClick();
        // No wait is needed: the missing-dates message appears at once, before any server call.
        assertEquals("Please select start and end dates.", HostSteps.dialogMessage());

        chooseDays(LocalDate.now().plusDays(3), null);
        ((EditText) calendar.findViewById(R.id.edit_calendar_amount)).setText("5");
        calendar.findViewById(R.id.update_calendar_button).performClick();
        AppSteps.waitFor("the refusal", () -> "The nightly price must be at least EUR 10.".equals(HostSteps.dialogMessage()));
    }

    /**
     * A calendar dialog asks for the listing's blocked days as it is made. When the answer comes
     * before the dialog is first shown, the first showing asks again and gets them.
     */
    @Test
    public void calendarDialogAnsweredBeforeItsFirstShowingGetsItsDays() throws Exception {
        final String path = app.getString(R.string.api_calendar_listing);
        // A one-element array, so the listener lambda can set it. With `|=`, once any finished
        // request's URL holds the path, it stays true.
        final boolean[] answered = {false};
        RequestManager.getRequestQueue().addRequestFinishedListener(request -> answered[0] |= request.getUrl().contains(path));
        // Building the dialog starts the blocked-days request. The wait lets it finish before
        // `showCalender` is ever called.
        CalendarDialog dialog = new CalendarDialog(calendar, null, true, "l2001");
        AppSteps.waitFor("the blocked days' answer", () -> answered[0]);

        dialog.showCalender(null, null, CalendarDialog.CALENDAR_VIEW_DEFAULT);
        Dialog shown = ShadowDialog.getLatestDialog();
        final ListView months = (ListView) shown.findViewById(R.id.calenderListView);
        final View spinner = shown.findViewById(R.id.loadingView);
        // The wrapped adapter has to be unwrapped from `HeaderViewListAdapter` to reach
        // `calendarData`. Non-null data and a hidden spinner mean the first showing fetched the
        // days again.
        AppSteps.waitFor("the blocked days", () -> !spinner.isShown()
                && ((CalendarListAdapter) ((HeaderViewListAdapter) months.getAdapter()).getWrappedAdapter()).calendarData != null);
    }

    /** Opens the dialog from the start date, taps one or two days and taps Done. */
    private void chooseDays(LocalDate start, LocalDate end) throws InterruptedException {
        // The picker opens from the check-in field for both dates.
        calendar.findViewById(R.id.edit_calendar_checkin).performClick();
        View days = HostSteps.calendarDialog(calendar);
        HostSteps.tapDay(days, start);
        if (end != null) {
            HostSteps.tapDay(days, end);
        }
        days.findViewById(R.id.custom_button).performClick();
        // Runs UI work the dialog posted, so the date fields are filled before the caller reads
        // them.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the availability list and picks an item (0 available, 1 unavailable). */
    private void chooseAvailability(int position) {
        calendar.findViewById(R.id.edit_calendar_availability).performClick();
        // The list is a popup window on the application, so it is found through the app's shadow,
        // not the activity's.
        shadowOf(app).getLatestListPopupWindow().performItemClick(position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps Update, waits for the loading view to hide, then checks the snackbar text against
     * `message`.
     */
    private void update(String message) throws InterruptedException {
        calendar.findViewById(R.id.update_calendar_button).performClick();
        AppSteps.waitFor("the update", () -> !calendar.findViewById(R.id.loadingView).isShown());
        assertEquals(message, HostSteps.snackbarText(calendar));
    }
}
