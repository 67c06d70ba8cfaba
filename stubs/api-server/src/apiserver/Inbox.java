// Stand-in for the app's REST API: the inbox. Conversations between a listing's host and a guest
// come from data/conversations.json (message times in minutes before the start, stay dates in days
// from today); new conversations and messages are kept in memory, and each new message writes the
// thread entry that the other side's app watches in the Firebase stand-in.
package apiserver;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers in the shapes of the app's Inbox and Conversation. At the start the Firebase thread
 * entries are set to the data's newest messages. Times are UTC; a conversation's
 * "last activity" (la) is the time in seconds of its newest message, and a conversation's message
 * times only ever grow, so start_la is an exact cursor for "the messages after these".
 * A message is unread until its recipient loads the conversation.
 */
final class Inbox {

    /** The Firebase folder the app's debug builds watch (its firebase_integration_path). */
    static final String FIREBASE_FOLDER = "integration";

    // Parameter names: the values of the app's key_* strings and the literals it sends.
    private static final String THREAD_CODE = "thread_code";
    private static final String ORDER_ID = "order_id";
    private static final String FILTER = "filter";
    private static final String BATCH_SIZE = "batch_size";
    private static final String PER_PAGE = "per_page";
    private static final String PAGE = "page_number";
    private static final String CURSOR_THREAD = "cdid";
    private static final String CURSOR_MESSAGE = "did";
    private static final String CURSOR_LA = "la";
    private static final String START_LA = "start_la";
    private static final String MESSAGE = "message";
    private static final String AVAILABILITY = "availability";
    private static final String MESSAGE_CODE = "message_code";

    /** Message states (proc_state): what the app's Message and Inbox.messageState tell apart. */
    static final String INQUIRY = "inquiry";
    static final String REPLY = "reply";
    static final String AVAILABLE = "available";
    static final String UNAVAILABLE = "unavailable";
    static final String OFFER = "offer";

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** A conversation, as in data/conversations.json. */
    static final class Conversation {
        String threadCode;
        String listingId;
        String guestId;
        /** The reservation it belongs to, or null for an inquiry. */
        String orderId;
        /** The stay talked about (data file: days from today to check-in, and nights). */
        int checkInDaysFromNow;
        int nights;
        int guests;
        List<Message> messages = new ArrayList<>();
        transient LocalDate checkIn;
        transient LocalDate checkOut;

        Message last() {
            return messages.get(messages.size() - 1);
        }
    }

    /** One message. Its id is the thread code and its number in the thread, e.g. "t6001-3". */
    static final class Message {
        String id;
        String fromId;
        /**
         * inquiry, reply, available, unavailable, offer, or a reservation event: pending (request),
         * accepted, declined, cancelled, expired.
         */
        String procState;
        /** What the sender wrote; null for an event without text. */
        String body;
        /** The line the app shows for an event (a request, an answer, an offer). */
        String systemMessage;
        /** Data file only: minutes before the server's start. */
        long minutesAgo;
        /** Read by its recipient. */
        boolean read;
        /** A special offer the host took back. */
        boolean removed;
        /** Seconds since the epoch. */
        transient long created;
    }

    private final Accounts accounts;
    private final Listings listings;
    private final Map<String, Double> rates;
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private int lastThreadNumber;

    Inbox(File dataDir, Accounts accounts, Listings listings) throws IOException {
        this.accounts = accounts;
        this.listings = listings;
        rates = ApiServer.read(dataDir, "exchange_rates.json", new TypeToken<HashMap<String, Double>>() { }.getType());
        List<Conversation> list = ApiServer.read(dataDir, "conversations.json", new TypeToken<List<Conversation>>() { }.getType());
        long now = Instant.now().getEpochSecond();
        for (Conversation conversation : list) {
            conversation.checkIn = LocalDate.now().plusDays(conversation.checkInDaysFromNow);
            conversation.checkOut = conversation.checkIn.plusDays(conversation.nights);
            for (int i = 0; i < conversation.messages.size(); i++) {
                Message message = conversation.messages.get(i);
                message.id = conversation.threadCode + "-" + (i + 1);
                message.created = now - message.minutesAgo * 60;
            }
            conversations.put(conversation.threadCode, conversation);
            lastThreadNumber = Math.max(lastThreadNumber, Integer.parseInt(conversation.threadCode.substring(1)));
        }
        // The thread entries as the data has them, replacing any a former run left in the tree.
        Map<String, Object> threads = new HashMap<>();
        for (Conversation conversation : conversations.values()) {
            Map<String, Object> entries = new HashMap<>();
            entries.put(conversation.guestId, threadEntry(conversation.last()));
            entries.put(hostId(conversation), threadEntry(conversation.last()));
            threads.put(conversation.threadCode, entries);
        }
        FirebaseDatabase.getInstance().getReference().child(FIREBASE_FOLDER + "/threads").setValue(threads);
    }

    // The data model, also for other handlers (bookings, special offers).

    synchronized Conversation byThreadCode(String threadCode) {
        return threadCode == null ? null : conversations.get(threadCode);
    }

    synchronized Conversation byOrderId(String orderId) {
        for (Conversation conversation : conversations.values()) {
            if (orderId != null && orderId.equals(conversation.orderId)) {
                return conversation;
            }
        }
        return null;
    }

    /** A new conversation (with no messages yet) about a stay at an active listing. */
    synchronized Conversation start(String listingId, String guestId, String orderId, LocalDate checkIn, LocalDate checkOut, int guests) {
        Conversation conversation = new Conversation();
        conversation.threadCode = "t" + (++lastThreadNumber);
        conversation.listingId = listingId;
        conversation.guestId = guestId;
        conversation.orderId = orderId;
        conversation.checkIn = checkIn;
        conversation.checkOut = checkOut;
        conversation.nights = (int) (checkOut.toEpochDay() - checkIn.toEpochDay());
        conversation.guests = guests;
        conversations.put(conversation.threadCode, conversation);
        return conversation;
    }

    /**
     * Adds a message from one side (unread by the other) and writes the thread entry
     * FIREBASE_FOLDER/threads/threadCode/recipientId {last_message_id, timestamp} that the
     * recipient's open conversation watches.
     */
    synchronized Message add(Conversation conversation, String fromId, String procState, String body, String systemMessage) {
        Message message = new Message();
        message.id = conversation.threadCode + "-" + (conversation.messages.size() + 1);
        message.fromId = fromId;
        message.procState = procState;
        message.body = body;
        message.systemMessage = systemMessage;
        long now = Instant.now().getEpochSecond();
        message.created = conversation.messages.isEmpty() ? now : Math.max(now, conversation.last().created + 1);
        conversation.messages.add(message);
        String recipient = fromId.equals(conversation.guestId) ? hostId(conversation) : conversation.guestId;
        FirebaseDatabase.getInstance().getReference()
                .child(FIREBASE_FOLDER + "/threads/" + conversation.threadCode + "/" + recipient).setValue(threadEntry(message));
        return message;
    }

    private static Map<String, Object> threadEntry(Message message) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("last_message_id", message.id);
        entry.put("timestamp", message.created);
        return entry;
    }

    String hostId(Conversation conversation) {
        return listings.byId(conversation.listingId).hostId;
    }

    /** The conversation's state: that of its newest message that is not a reply or a withdrawn offer. */
    static String state(Conversation conversation) {
        for (int i = conversation.messages.size() - 1; i >= 0; i--) {
            Message message = conversation.messages.get(i);
            if (!REPLY.equals(message.procState) && !message.removed) {
                return message.procState;
            }
        }
        return INQUIRY;
    }

    // Endpoints.

    /** api_inbox: a page of the user's conversations, newest activity first, with unread counts. */
    synchronized JsonObject inbox(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        List<Conversation> mine = new ArrayList<>();
        int unreadTotal = 0;
        for (Conversation conversation : conversations.values()) {
            if (!isParticipant(conversation, user)) {
                continue;
            }
            int unread = unreadCount(conversation, user);
            unreadTotal += unread;
            String filter = call.param(FILTER);
            if ("unread".equals(filter) && unread == 0
                    || "never_responded".equals(filter) && hasWritten(conversation, user)) {
                continue;
            }
            mine.add(conversation);
        }
        mine.sort(Comparator.comparingLong((Conversation c) -> -c.last().created).thenComparing(c -> c.threadCode));

        int batch = intParam(call, BATCH_SIZE, 10);
        int page = intParam(call, PAGE, 1);
        // After a cursor (the last conversation of the page before), else by page number.
        int from = (page - 1) * batch;
        String cursorThread = call.param(CURSOR_THREAD);
        if (cursorThread != null && call.param(CURSOR_LA) != null) {
            long cursorLa = Long.parseLong(call.param(CURSOR_LA));
            from = 0;
            while (from < mine.size() && (mine.get(from).last().created > cursorLa
                    || mine.get(from).last().created == cursorLa && mine.get(from).threadCode.compareTo(cursorThread) <= 0)) {
                from++;
            }
        }
        List<Conversation> shown = mine.subList(Math.min(from, mine.size()), Math.min(from + batch, mine.size()));
        int totalPages = Math.max(1, (mine.size() + batch - 1) / batch);

        JsonObject answer = new JsonObject();
        answer.addProperty("inbox_status", !shown.isEmpty());
        answer.addProperty("message", shown.isEmpty() ? "No conversations." : null);
        answer.addProperty("user_notify_count", unreadTotal);
        answer.addProperty("current_page", page);
        answer.addProperty("total_pages", totalPages);
        answer.addProperty("next_page", page < totalPages ? page + 1 : 0);
        answer.addProperty("previous_page", page - 1);
        answer.addProperty("total_threads", mine.size());
        if (page < totalPages && !shown.isEmpty()) {
            Conversation lastShown = shown.get(shown.size() - 1);
            answer.add("next_page_params", cursor(lastShown.threadCode, lastShown.last(), mine.get(0).last().created, page + 1));
        }
        JsonArray rows = new JsonArray();
        for (Conversation conversation : shown) {
            rows.add(inboxRow(conversation, user));
        }
        answer.add("inbox", rows);
        return answer;
    }

    /**
     * api_conversation: by thread_code or order_id, a page of messages (oldest first; page 1 the
     * newest), or with start_la the messages after that time. The user's messages count as read.
     */
    synchronized JsonObject conversation(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        Conversation conversation = call.param(THREAD_CODE) != null
                ? byThreadCode(call.param(THREAD_CODE)) : byOrderId(call.param(ORDER_ID));
        if (conversation == null || !isParticipant(conversation, user)) {
            return failed("This conversation was not found.");
        }
        List<Message> page;
        int pageNumber = 1;
        int totalPages = 1;
        JsonObject next = null;
        List<Message> messages = conversation.messages;
        if (call.param(START_LA) != null) {
            long startLa = Long.parseLong(call.param(START_LA));
            page = new ArrayList<>();
            for (Message message : messages) {
                if (message.created > startLa) {
                    page.add(message);
                }
            }
        } else {
            int perPage = intParam(call, PER_PAGE, 25);
            pageNumber = intParam(call, PAGE, 1);
            // Older than the cursor (the oldest message of the page before), else by page number.
            int end = messages.size() - (pageNumber - 1) * perPage;
            String cursorMessage = call.param(CURSOR_MESSAGE);
            if (cursorMessage != null) {
                end = 0;
                while (end < messages.size() && !messages.get(end).id.equals(cursorMessage)) {
                    end++;
                }
            }
            end = Math.max(0, Math.min(end, messages.size()));
            int start = Math.max(0, end - perPage);
            page = messages.subList(start, end);
            totalPages = Math.max(1, (messages.size() + perPage - 1) / perPage);
            if (start > 0) {
                next = cursor(conversation.threadCode, page.get(0), conversation.last().created, pageNumber + 1);
            }
        }
        for (Message message : messages) {
            if (!message.fromId.equals(user.id)) {
                message.read = true;
            }
        }
        JsonObject answer = conversationAnswer(conversation, user, call, page);
        answer.addProperty("current_page", pageNumber);
        answer.addProperty("total_pages", totalPages);
        answer.addProperty("next_page", next == null ? 0 : pageNumber + 1);
        answer.addProperty("previous_page", pageNumber - 1);
        answer.addProperty("total_messages", messages.size());
        answer.add("next_page_params", next);
        return answer;
    }

    /** api_send_message: a reply; answers with the messages after start_la, the new one last. */
    synchronized JsonObject sendMessage(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        Conversation conversation = byThreadCode(call.param(THREAD_CODE));
        if (conversation == null || !isParticipant(conversation, user)) {
            return failed("This conversation was not found.");
        }
        if (call.param(MESSAGE) == null) {
            return failed("Please write a message.");
        }
        add(conversation, user.id, REPLY, call.param(MESSAGE), null);
        long startLa = call.param(START_LA) == null ? 0 : Long.parseLong(call.param(START_LA));
        List<Message> after = new ArrayList<>();
        for (Message message : conversation.messages) {
            if (message.created > startLa) {
                after.add(message);
            }
        }
        return conversationAnswer(conversation, user, call, after);
    }

    /** api_send_message_available: the host's answer to an inquiry, available or unavailable. */
    synchronized JsonObject sendAvailability(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        Conversation conversation = byThreadCode(call.param(THREAD_CODE));
        if (conversation == null || !user.id.equals(hostId(conversation))) {
            return failed("Only the host of this listing can answer for it.");
        }
        String availability = call.param(AVAILABILITY);
        if (!AVAILABLE.equals(availability) && !UNAVAILABLE.equals(availability)) {
            return failed("Please say whether the listing is available.");
        }
        Message message = add(conversation, user.id, availability, call.param(MESSAGE),
                user.firstName + (AVAILABLE.equals(availability) ? " says these dates are available." : " says these dates are not available."));
        List<Message> added = new ArrayList<>();
        added.add(message);
        return conversationAnswer(conversation, user, call, added);
    }

    /** api_remove_special_offer: the host takes back an offer; answers with the offer as it is now. */
    synchronized JsonObject removeOffer(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        Conversation conversation = byThreadCode(call.param(THREAD_CODE));
        if (conversation == null || !user.id.equals(hostId(conversation))) {
            return failed("Only the host of this listing can remove its offers.");
        }
        for (Message message : conversation.messages) {
            if (message.id.equals(call.param(MESSAGE_CODE)) && OFFER.equals(message.procState) && !message.removed) {
                message.removed = true;
                message.systemMessage = "This special offer was removed.";
                JsonObject answer = new JsonObject();
                answer.addProperty("conv_fetch_status", true);
                answer.add("updated_message", messageData(conversation, message, user, currencyOf(call, listings.byId(conversation.listingId))));
                return answer;
            }
        }
        return failed("This offer is no longer open.");
    }

    // Answers.

    JsonObject conversationAnswer(Conversation conversation, Accounts.User user, Call call, List<Message> messages) {
        String currency = currencyOf(call, listings.byId(conversation.listingId));
        Accounts.User other = accounts.user(user.id.equals(conversation.guestId) ? hostId(conversation) : conversation.guestId);
        JsonObject answer = new JsonObject();
        answer.addProperty("conv_fetch_status", true);
        answer.addProperty("current_la", conversation.last().created);
        answer.add("current_listing_context", listingContext(conversation, currency));
        answer.addProperty("chatting_with_user_name", other.name());
        answer.addProperty("chatting_with_user_image", imageOf(other));
        answer.addProperty("user_type", user.id.equals(conversation.guestId) ? "guest" : "host");
        JsonArray data = new JsonArray();
        for (Message message : messages) {
            data.add(messageData(conversation, message, user, currency));
        }
        answer.add("data", data);
        return answer;
    }

    /** A message as the viewer sees it (ConversationData), with the button the app shows for it. */
    private JsonObject messageData(Conversation conversation, Message message, Accounts.User viewer, String currency) {
        Listings.Listing listing = listings.byId(conversation.listingId);
        Accounts.User sender = accounts.user(message.fromId);
        boolean system = !REPLY.equals(message.procState) && !INQUIRY.equals(message.procState);
        JsonObject data = new JsonObject();
        data.add("listing", listingContext(conversation, currency));
        data.addProperty("chat_currency", currency);
        data.addProperty("sender_current_user", message.fromId.equals(viewer.id));
        data.addProperty("context_state", state(conversation));
        data.addProperty("space_is_active", listing.active);
        data.addProperty("space_is_instant_bookable", listing.instantBooking);
        data.addProperty("sender_id", sender.id);
        data.addProperty("sender_name", sender.name());
        data.addProperty("sender_image", imageOf(sender));
        data.addProperty("discount_coupon_exists", false);
        data.addProperty("time_ago", timeAgo(message.created));
        data.addProperty("action_item", actionItem(message, viewer.id.equals(conversation.guestId)));
        data.addProperty("order_id", conversation.orderId);
        data.addProperty("system_flag", system);
        JsonObject booking = new JsonObject();
        booking.addProperty("space_id", conversation.listingId);
        booking.addProperty("ch_in", DAY.format(conversation.checkIn));
        booking.addProperty("ch_out", DAY.format(conversation.checkOut));
        booking.addProperty("people", conversation.guests);
        data.add("booking_params", booking);
        JsonObject json = new JsonObject();
        json.addProperty("_id", message.id);
        json.addProperty("code", message.id);
        json.addProperty("body", message.body);
        json.addProperty("body_unfiltered", message.body);
        json.addProperty("created_at", TIME.format(Instant.ofEpochSecond(message.created)));
        json.addProperty("from_id", message.fromId);
        json.addProperty("msg_thread", conversation.threadCode);
        json.addProperty("msg_type", !system ? "user-generated" : message.body == null ? "system" : "both");
        json.addProperty("proc_state", message.procState);
        json.addProperty("system_message", message.systemMessage);
        json.addProperty("status", message.removed ? "removed" : message.read ? "read" : "sent");
        data.add("message", json);
        return data;
    }

    /**
     * The app's action_item values: what a message's button does for the host or the guest.
     * SHOW_MESSAGE shows none (and no "remove offer" on a withdrawn offer).
     */
    private static String actionItem(Message message, boolean guest) {
        if (message.removed) {
            return "SHOW_MESSAGE";
        }
        switch (message.procState) {
            case "pending":
                return guest ? null : "SHOW_RESERVATION_REQUEST_BUTTON";
            case "accepted":
                return "SHOW_VIEW_ITINERARY_BUTTON";
            case AVAILABLE:
            case OFFER:
                return guest ? "SHOW_BOOK_NOW_BUTTON" : null;
            case UNAVAILABLE:
            case "declined":
            case "cancelled":
            case "expired":
                return guest ? "SHOW_SIMILAR_LISTING_BUTTON" : null;
            default:
                return guest ? "SHOW_VIEW_LISTING_BUTTON" : null;
        }
    }

    /** The stay talked about (the app's inbox Listing), priced in the currency. */
    private JsonObject listingContext(Conversation conversation, String currency) {
        Listings.Listing listing = listings.byId(conversation.listingId);
        long nightly = listings.convert(listing.nightlyPrice, listing.currency, currency);
        long discounted = Math.round(nightly * (100 - listing.discountPercent) / 100);
        long cleaning = listings.convert(listing.cleaningFee, listing.currency, currency);
        JsonObject pricing = new JsonObject();
        pricing.addProperty("currency", currency);
        pricing.addProperty("guests", conversation.guests);
        pricing.addProperty("nights", conversation.nights);
        pricing.addProperty("regular_nightly_price", nightly);
        pricing.addProperty("discounted_nightly_price", discounted);
        pricing.addProperty("discount_given", discounted < nightly);
        pricing.addProperty("subtotal_display_price", discounted * conversation.nights + cleaning);
        pricing.addProperty("subtotal_strike_price", discounted < nightly ? nightly * conversation.nights + cleaning : 0);
        JsonObject context = new JsonObject();
        context.addProperty("id", listing.id);
        context.addProperty("title", listing.title);
        context.addProperty("host_id", listing.hostId);
        context.addProperty("city", listing.city);
        context.addProperty("country", listing.country);
        context.addProperty("image", listing.images.get(0));
        context.addProperty("accommodates", String.valueOf(listing.accommodates));
        context.addProperty("ch_in", DAY.format(conversation.checkIn));
        context.addProperty("ch_out", DAY.format(conversation.checkOut));
        context.addProperty("space_is_instant_bookable", listing.instantBooking);
        context.add("pricing", pricing);
        return context;
    }

    /** A conversation as an inbox row (InboxData) for the user. */
    private JsonObject inboxRow(Conversation conversation, Accounts.User user) {
        boolean guest = user.id.equals(conversation.guestId);
        Accounts.User other = accounts.user(guest ? hostId(conversation) : conversation.guestId);
        Message last = conversation.last();
        Accounts.User sender = accounts.user(last.fromId);
        JsonObject row = new JsonObject();
        row.addProperty("thread_code", conversation.threadCode);
        row.addProperty("receiver_name", other.name());
        row.addProperty("receiver_image", imageOf(other));
        row.addProperty("sender_name", sender.name());
        row.addProperty("sender_image", imageOf(sender));
        row.addProperty("sender_id", sender.id);
        row.addProperty("guest_id", conversation.guestId);
        row.addProperty("host_id", hostId(conversation));
        row.addProperty("user_type", guest ? "guest" : "host");
        row.addProperty("state", state(conversation));
        row.addProperty("sender_message", last.body != null ? last.body : last.systemMessage);
        row.addProperty("unread_count", unreadCount(conversation, user));
        row.addProperty("creation_time", TIME.format(Instant.ofEpochSecond(last.created)));
        return row;
    }

    /** The paging cursor the app sends back: after this conversation or before this message. */
    private static JsonObject cursor(String threadCode, Message message, long currentLa, int page) {
        JsonObject cursor = new JsonObject();
        cursor.addProperty("cdid", threadCode);
        cursor.addProperty("did", message.id);
        cursor.addProperty("cla", currentLa);
        cursor.addProperty("la", message.created);
        cursor.addProperty("page", page);
        return cursor;
    }

    private static JsonObject failed(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("conv_fetch_status", false);
        answer.addProperty("message", text);
        return answer;
    }

    private boolean isParticipant(Conversation conversation, Accounts.User user) {
        return user.id.equals(conversation.guestId) || user.id.equals(hostId(conversation));
    }

    private static int unreadCount(Conversation conversation, Accounts.User user) {
        int unread = 0;
        for (Message message : conversation.messages) {
            if (!message.read && !message.fromId.equals(user.id)) {
                unread++;
            }
        }
        return unread;
    }

    private static boolean hasWritten(Conversation conversation, Accounts.User user) {
        for (Message message : conversation.messages) {
            if (message.fromId.equals(user.id)) {
                return true;
            }
        }
        return false;
    }

    /** The cookie's currency when the server knows it, else the listing's own. */
    String currencyOf(Call call, Listings.Listing listing) {
        String currency = call.cookie("currency");
        return currency != null && rates.containsKey(currency.toUpperCase(Locale.ROOT))
                ? currency.toUpperCase(Locale.ROOT) : listing.currency;
    }

    static String imageOf(Accounts.User user) {
        return user.profileImage == null ? "" : user.profileImage;
    }

    private static String timeAgo(long created) {
        long minutes = Math.max(0, (Instant.now().getEpochSecond() - created) / 60);
        if (minutes < 60) {
            return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
        }
        if (minutes < 60 * 24) {
            return minutes / 60 + (minutes / 60 == 1 ? " hour ago" : " hours ago");
        }
        return minutes / (60 * 24) + (minutes / (60 * 24) == 1 ? " day ago" : " days ago");
    }

    static int intParam(Call call, String name, int fallback) {
        try {
            return call.param(name) == null ? fallback : Math.max(1, Integer.parseInt(call.param(name)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
