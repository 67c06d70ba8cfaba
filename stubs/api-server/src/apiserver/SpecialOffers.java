// Stand-in for the app's REST API: special offers. A host offers the guest of one of the host's
// conversation threads a price for a stay of one of the host's listings (api_send_offer); the
// offer becomes the thread's latest message. The threads are kept in memory only: until the inbox
// endpoints keep conversations, a thread is opened with openThread, as a guest's inquiry would.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers in the shape of the app's Conversation: the thread's page of messages with the offer
 * last, or conv_fetch_status false and the reason in "message".
 */
public final class SpecialOffers {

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

    /** The running server's offers, for openThread. */
    private static SpecialOffers current;

    /** A conversation between a guest and a host about a stay at one of the host's listings. */
    static final class MessageThread {
        String code;
        String guestId;
        String hostId;
        String listingId;
        LocalDate checkIn;
        LocalDate checkOut;
        int guests;
        /** In the shape of the app's ConversationData, oldest first. */
        final List<JsonObject> messages = new ArrayList<>();
    }

    private final Listings listings;
    private final Calendars calendars;
    private final Accounts accounts;
    private final Map<String, MessageThread> threads = new HashMap<>();

    SpecialOffers(Listings listings, Calendars calendars, Accounts accounts) {
        this.listings = listings;
        this.calendars = calendars;
        this.accounts = accounts;
        current = this;
    }

    /**
     * Opens a thread on the running server between the guest and the host of the listing about a
     * stay (dates as yyyy-MM-dd) and returns its code, the app's message thread code.
     */
    public static String openThread(String guestId, String listingId, String checkIn, String checkOut, int guests) {
        SpecialOffers offers = current;
        Listings.Listing listing = offers.listings.byId(listingId);
        synchronized (offers) {
            MessageThread thread = new MessageThread();
            thread.code = "thread-" + (1001 + offers.threads.size());
            thread.guestId = guestId;
            thread.hostId = listing.hostId;
            thread.listingId = listingId;
            thread.checkIn = LocalDate.parse(checkIn);
            thread.checkOut = LocalDate.parse(checkOut);
            thread.guests = guests;
            offers.threads.put(thread.code, thread);
            return thread.code;
        }
    }

    /** api_send_offer: the session's host offers a price for a stay in one of the host's threads. */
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
        synchronized (this) {
            MessageThread thread = threads.get(call.param(THREAD_CODE));
            String refusal = null;
            if (thread == null) {
                refusal = "This conversation could not be found.";
            } else if (!thread.hostId.equals(host.id)) {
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
            thread.listingId = listing.id;
            thread.checkIn = checkIn;
            thread.checkOut = checkOut;
            thread.guests = (int) guests;
            thread.messages.add(offerMessage(thread, host, listing, price, text));
            Accounts.User guest = accounts.user(thread.guestId);
            return page(thread, listing, price, "Your offer has been sent to " + guest.firstName + ".");
        }
    }

    /** The offer as a ConversationData entry. */
    private JsonObject offerMessage(MessageThread thread, Accounts.User host, Listings.Listing listing, long price, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("_id", thread.code + "-" + (thread.messages.size() + 1));
        message.addProperty("body", text);
        message.addProperty("proc_state", "offer");
        message.addProperty("from_id", host.id);
        message.addProperty("msg_thread", thread.code);
        message.addProperty("created_at", Instant.now().toString());
        JsonObject entry = new JsonObject();
        entry.addProperty("sender_id", host.id);
        entry.addProperty("sender_name", host.name());
        entry.addProperty("sender_image", host.profileImage == null ? "" : host.profileImage);
        entry.addProperty("sender_current_user", true);
        entry.addProperty("time_ago", "just now");
        entry.addProperty("chat_currency", listing.currency);
        entry.addProperty("system_flag", false);
        entry.addProperty("space_is_active", true);
        entry.addProperty("space_is_instant_bookable", listing.instantBooking);
        entry.add("listing", stay(thread, listing, price));
        entry.add("message", message);
        return entry;
    }

    /** The thread as the host's Conversation page, every count set (the app parcels them). */
    private JsonObject page(MessageThread thread, Listings.Listing listing, long price, String status) {
        Accounts.User guest = accounts.user(thread.guestId);
        JsonArray data = new JsonArray();
        for (JsonObject message : thread.messages) {
            data.add(message);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("conv_fetch_status", true);
        answer.addProperty("message", status);
        answer.addProperty("user_type", "host");
        answer.addProperty("chatting_with_user_name", guest.name());
        answer.addProperty("chatting_with_user_image", guest.profileImage == null ? "" : guest.profileImage);
        answer.addProperty("current_la", Instant.now().getEpochSecond());
        answer.add("current_listing_context", stay(thread, listing, price));
        answer.add("data", data);
        answer.addProperty("current_page", 1);
        answer.addProperty("next_page", 0);
        answer.addProperty("previous_page", 0);
        answer.addProperty("total_messages", thread.messages.size());
        answer.addProperty("total_pages", 1);
        return answer;
    }

    /** The listing and stay of the thread in the shape of the inbox's Listing, priced at the offer. */
    private static JsonObject stay(MessageThread thread, Listings.Listing listing, long price) {
        JsonObject pricing = new JsonObject();
        pricing.addProperty("currency", listing.currency);
        pricing.addProperty("guests", thread.guests);
        pricing.addProperty("nights", ChronoUnit.DAYS.between(thread.checkIn, thread.checkOut));
        pricing.addProperty("subtotal_display_price", price);
        pricing.addProperty("total_display_price", price);
        pricing.addProperty("total_price", price);
        JsonObject stay = new JsonObject();
        stay.addProperty("id", listing.id);
        stay.addProperty("title", listing.title);
        stay.addProperty("image", listing.images.isEmpty() ? "" : listing.images.get(0));
        stay.addProperty("city", listing.city);
        stay.addProperty("country", listing.country);
        stay.addProperty("host_id", listing.hostId);
        stay.addProperty("accommodates", String.valueOf(listing.accommodates));
        stay.addProperty("ch_in", thread.checkIn.toString());
        stay.addProperty("ch_out", thread.checkOut.toString());
        stay.addProperty("space_is_instant_bookable", listing.instantBooking);
        stay.add("pricing", pricing);
        return stay;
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
