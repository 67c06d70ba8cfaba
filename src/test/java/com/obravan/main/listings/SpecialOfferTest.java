package com.obravan.main.listings;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;

import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.R;
import com.obravan.models.api.inbox.Conversation;
import com.obravan.models.api.inbox.ConversationData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A host's special offer to a guest. The tests start the offer screen as the conversation screen
 * does, for Tom's inquiry t6006 in data/conversations.json, with a stay of the loft (the screen
 * lets the host offer another of their listings, dates and guests).
 */
@RunWith(AppRunner.class)
public class SpecialOfferTest {

    /** Tom's inquiry about one of the host's listings. */
    private static final String INQUIRY = "t6006";
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("MMM dd, yyyy");

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalDate checkIn = LocalDate.now().plusDays(40);
    private final LocalDate checkOut = checkIn.plusDays(3);

    @Before
    public void setUp() throws Exception {
        AppStart.startServer();
        AppSteps.logInThroughDrawer(AppStart.launch(), HostSteps.HOST_EMAIL, HostSteps.HOST_PASSWORD);
    }

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /**
     * The offer screen prices the guest's stay; the host offers less and the conversation gets
     * the offer back (in a form that survives the trip between screens).
     */
    @Test
    public void offerForTheGuestsStayGoesBackToTheConversation() throws Exception {
        SpecialOfferActivity offer = openOffer(INQUIRY);
        assertEquals("Sunny loft above the Alfama rooftops", HostSteps.text(offer, R.id.listing_title));
        assertEquals("Bedrooms: 1 \u2022 Sleeps: 3", HostSteps.text(offer, R.id.listing_bedrooms));
        assertEquals(checkIn.format(SHOWN), HostSteps.text(offer, R.id.special_offer_checkin));
        assertEquals(checkOut.format(SHOWN), HostSteps.text(offer, R.id.special_offer_checkout));
        assertEquals("2 guests", HostSteps.text(offer, R.id.special_offer_guest));
        assertEquals("EUR", HostSteps.text(offer, R.id.special_offer_amount_currency));
        // 3 nights at 95 and the cleaning fee of 30.
        assertEquals("315", HostSteps.text(offer, R.id.special_offer_amount));

        ((EditText) offer.findViewById(R.id.special_offer_amount)).setText("280");
        offer.findViewById(R.id.make_specialoffer_button).performClick();
        AppSteps.waitFor("the offer to be sent", offer::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(offer).getResultCode());
        Parcel parcel = Parcel.obtain();
        shadowOf(offer).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent result = Intent.CREATOR.createFromParcel(parcel);
        result.setExtrasClassLoader(Conversation.class.getClassLoader());
        Conversation conversation = result.getParcelableExtra(app.getString(R.string.key_special_offer));
        assertTrue(conversation.convFetchStatus);
        assertEquals("Your offer has been sent to Tom.", conversation.statusMessage);
        assertEquals(280, conversation.listing.price.subTotalDisplayPrice, 0);
        ConversationData sent = conversation.dataArray.get(conversation.dataArray.size() - 1);
        assertTrue(sent.message.isOffer());
        assertEquals(app.getString(R.string.special_offer_from_host), sent.message.body);
    }

    /**
     * A stay over days the host has blocked cannot be offered: the screen says so, and its
     * calendar refuses such a range; free dates are priced, and so is another guest.
     */
    @Test
    public void stayOverBlockedDaysCannotBeOffered() throws Exception {
        HostSteps.blockDays("l2001", checkIn.plusDays(1), checkIn.plusDays(1));
        SpecialOfferActivity offer = openOffer(INQUIRY);
        AppSteps.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.MSG_LISTING_UNAVAILABLE), HostSteps.dialogMessage());

        HostSteps.tap(offer.findViewById(R.id.special_offer_checkin));
        View days = HostSteps.calendarDialog(offer);
        HostSteps.tapDay(days, checkIn);
        HostSteps.tapDay(days, checkOut);
        assertEquals(app.getString(R.string.MSG_DATES_NOT_AVAILABLE), ShadowToast.getTextOfLatestToast());

        HostSteps.tapDay(days, checkIn.plusDays(2));
        HostSteps.tapDay(days, checkIn.plusDays(4));
        days.findViewById(R.id.custom_button).performClick();
        // 2 nights at 95 and the cleaning fee.
        AppSteps.waitFor("the new price", () -> "220".equals(HostSteps.text(offer, R.id.special_offer_amount)));
        assertEquals(checkIn.plusDays(2).format(SHOWN), HostSteps.text(offer, R.id.special_offer_checkin));

        offer.findViewById(R.id.special_offer_guest).performClick();
        shadowOf(app).getLatestListPopupWindow().performItemClick(2);
        assertEquals("3 guests", HostSteps.text(offer, R.id.special_offer_guest));
        // The third guest pays 10 a night.
        AppSteps.waitFor("the price for 3", () -> "240".equals(HostSteps.text(offer, R.id.special_offer_amount)));
    }

    /**
     * The host can offer another of their listings instead; an offer needs an amount; an offer in
     * a conversation the server does not know is refused with its message.
     */
    @Test
    public void offerCanMoveToAnotherListingAndNeedsAnAmount() throws Exception {
        SpecialOfferActivity offer = openOffer(INQUIRY);
        HostSteps.tap(HostSteps.textView(offer.getWindow().getDecorView(), "Change"));
        Intent started = shadowOf(offer).getNextStartedActivity();
        Activity pick = Robolectric.buildActivity(SpecialOfferListingActivity.class, started).setup().get();
        AppSteps.waitFor("the host's listings", () -> HostSteps.textView(pick.getWindow().getDecorView(), "Private room near Cais do Sodré") != null);
        assertNull(HostSteps.textView(pick.getWindow().getDecorView(), "Studio in Belém (closed for works)"));
        HostSteps.tap(HostSteps.textView(pick.getWindow().getDecorView(), "Private room near Cais do Sodré"));
        assertTrue(pick.isFinishing());
        shadowOf(offer).receiveResult(started, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        // 3 nights at 48 and the cleaning fee of 10.
        AppSteps.waitFor("the other listing", () -> "154".equals(HostSteps.text(offer, R.id.special_offer_amount)));
        assertEquals("Private room near Cais do Sodré", HostSteps.text(offer, R.id.listing_title));

        ((EditText) offer.findViewById(R.id.special_offer_amount)).setText("");
        offer.findViewById(R.id.make_specialoffer_button).performClick();
        assertEquals(app.getString(R.string.MSG_ENTER_AMOUNT), HostSteps.dialogMessage());

        SpecialOfferActivity unknown = openOffer("thread-9999");
        unknown.findViewById(R.id.make_specialoffer_button).performClick();
        AppSteps.waitFor("the refusal", () -> "This conversation could not be found.".equals(HostSteps.dialogMessage()));
        assertFalse(unknown.isFinishing());
    }

    /** Starts the offer screen as the conversation screen does, once it shows the stay's price. */
    private SpecialOfferActivity openOffer(String threadCode) throws InterruptedException {
        Intent intent = new Intent(app, SpecialOfferActivity.class)
                .putExtra(app.getString(R.string.key_message), threadCode)
                .putExtra(app.getString(R.string.key_listing), "l2001")
                .putExtra(app.getString(R.string.key_guests), 2)
                .putExtra(app.getString(R.string.key_check_in), checkIn.toString())
                .putExtra(app.getString(R.string.key_check_out), checkOut.toString());
        SpecialOfferActivity offer = Robolectric.buildActivity(SpecialOfferActivity.class, intent).setup().get();
        AppSteps.waitFor("the listing", () -> offer.findViewById(R.id.content).isShown()
                && !offer.findViewById(R.id.loadingView).isShown());
        return offer;
    }
}
