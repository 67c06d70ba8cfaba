// Stand-in for the app's REST API: special offers. A host offers the guest of one of the host's
// inbox conversations a price for a stay of one of the host's listings (api_send_offer); the
// offer becomes the conversation's latest message, and the offered stay its stay.
package apiserver;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Answers in the shape of the app's Conversation: the conversation's messages with the offer
 * last, or conv_fetch_status false and the reason in "message".
 */
final class SpecialOffers {

    // Parameter names: the values of the app's key_* strings.
    private static final String LISTING_ID = "listing_id";
    private static final String THREAD_CODE = "thread_code";
    private static final String OFFER_CURRENCY = "offer_currency";
    private static final String OFFER_PRICE = "offer_price";
    private static final String MESSAGE = "message";
    private static final String GUESTS = "guests";
    private static final String CHECK_IN = "check_in";
    private static final String CHECK_OUT = "check_out";

    /** The app's date_format_year_month_day_without_separator. */
    private static final DateTimeFormatter STAY_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final Listings listings;
    private final Calendars calendars;
    private final Accounts accounts;
    private final Inbox inbox;

    SpecialOffers(Listings listings, Calendars calendars, Accounts accounts, Inbox inbox) {
        this.listings = listings;
        this.calendars = calendars;
        this.accounts = accounts;
        this.inbox = inbox;
    }

    /** api_send_offer: the session's host offers a price for a stay in one of the host's conversations. */
    JsonObject send(Call call) {
        Accounts.User host = accounts.sessionUser(call);
        if (host == null) {
            return Accounts.unauthorized(call);
        }
        Listings.Listing listing = listings.byId(call.param(LISTING_ID));
        long price = number(call.param(OFFER_PRICE));
        String currency = call.param(OFFER_CURRENCY);
        long guests = number(call.param(GUESTS));
        LocalDate checkIn = date(call.param(CHECK_IN));
        LocalDate checkOut = date(call.param(CHECK_OUT));
        String text = call.param(MESSAGE);
        synchronized (inbox) {
            Inbox.Conversation conversation = inbox.byThreadCode(call.param(THREAD_CODE));
            String refusal = null;
            if (conversation == null) {
                refusal = "This conversation could not be found.";
            } else if (!inbox.hostId(conversation).equals(host.id)) {
                refusal = "Only the host can make an offer in this conversation.";
            } else if (listing == null || !listing.hostId.equals(host.id)) {
                refusal = "You can only offer your own active listings.";
            } else if (price <= 0) {
                refusal = "Please enter the price of your offer.";
            } else if (!listing.currency.equals(currency)) {
                refusal = "Offers are made in the listing's currency, " + listing.currency + ".";
            } else if (checkIn == null || checkOut == null || !checkIn.isBefore(checkOut) || checkIn.isBefore(LocalDate.now())) {
                refusal = "Please choose the dates of the stay.";
            } else if (guests < 1 || guests > listing.accommodates) {
                refusal = "This listing sleeps at most " + listing.accommodates + " guests.";
            } else if (!calendars.isAvailable(listing.id, checkIn, checkOut)) {
                refusal = "These dates are not available.";
            } else if (text == null) {
                refusal = "Please write a message to the guest.";
            }
            if (refusal != null) {
                JsonObject answer = new JsonObject();
                answer.addProperty("conv_fetch_status", false);
                answer.addProperty("message", refusal);
                return answer;
            }
            conversation.listingId = listing.id;
            conversation.checkIn = checkIn;
            conversation.checkOut = checkOut;
            conversation.nights = (int) (checkOut.toEpochDay() - checkIn.toEpochDay());
            conversation.guests = (int) guests;
            inbox.add(conversation, host.id, Inbox.OFFER, text,
                    "Special offer: " + listing.currency + " " + price + " for " + conversation.nights + " nights.");
            // The host's view of the whole conversation, every count set (the app parcels them),
            // its stay priced at the offer.
            JsonObject answer = inbox.conversationAnswer(conversation, host, call, conversation.messages);
            answer.addProperty("message", "Your offer has been sent to " + accounts.user(conversation.guestId).firstName + ".");
            answer.addProperty("current_page", 1);
            answer.addProperty("total_pages", 1);
            answer.addProperty("next_page", 0);
            answer.addProperty("previous_page", 0);
            answer.addProperty("total_messages", conversation.messages.size());
            answer.getAsJsonObject("current_listing_context").getAsJsonObject("pricing").addProperty("subtotal_display_price",
                    listings.convert(price, listing.currency, inbox.currencyOf(call, listing)));
            return answer;
        }
    }

    private static LocalDate date(String text) {
        try {
            return text == null ? null : LocalDate.parse(text, STAY_DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Whole digits only; anything else is -1. */
    private static long number(String text) {
        try {
            return text == null ? -1 : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
