// Stand-in for the app's REST API: booking a stay (pre-booking info, the reservation with its
// payment form, and the stand-in payment page under /payment/) and a guest's inquiry to a host.
package apiserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * A reservation is made before payment: pending for a request, accepted for an instant-booking
 * listing, and unpaid until its payment goes through. Its payment form posts to /payment/ORDER,
 * whose page posts on to /payment/ORDER/done.
 */
final class Bookings {

    static final String PAYMENT_PATH = "/payment/";

    // Parameter names: the values of the app's key_* strings.
    private static final String LISTING_ID = "listing_id";
    private static final String CHECK_IN = "check_in";
    private static final String CHECK_OUT = "check_out";
    private static final String GUESTS = "guests";
    private static final String PHONE = "user_phone_no";
    private static final String MESSAGE = "message";
    private static final String PROMO_CODE = "promo_code";
    /** The payment page's own form field. */
    private static final String CARD_NUMBER = "card_number";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private final Accounts accounts;
    private final Profiles profiles;
    private final Listings listings;
    private final Calendars calendars;
    private final Inbox inbox;
    private final Reservations reservations;

    Bookings(Accounts accounts, Profiles profiles, Listings listings, Calendars calendars, Inbox inbox, Reservations reservations) {
        this.accounts = accounts;
        this.profiles = profiles;
        this.listings = listings;
        this.calendars = calendars;
        this.inbox = inbox;
        this.reservations = reservations;
    }

    /** api_bookings_prebooking_info: the country codes and the user's phone (PreBookingData). */
    JsonObject prebookingInfo(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        if (listings.byId(call.param(LISTING_ID)) == null) {
            call.status = 404;
            return ApiServer.message("This listing is not available.");
        }
        Profiles.Profile profile = profiles.profileOf(user);
        JsonObject answer = profiles.countryCodes(call);
        answer.addProperty("user_phone_no", profile.phoneNumber);
        answer.addProperty("user_country_code", profile.countryCode);
        return answer;
    }

    /** api_bookings_reserve: a reservation of free dates and its payment form (ReserveData). */
    JsonObject reserve(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        Listings.Listing listing = listings.byId(call.param(LISTING_ID));
        LocalDate checkIn = date(call.param(CHECK_IN));
        LocalDate checkOut = date(call.param(CHECK_OUT));
        int guests = Inbox.intParam(call, GUESTS, 1);
        String promo = call.param(PROMO_CODE);
        String refusal = stayRefusal(user, listing, checkIn, checkOut, "You cannot book your own listing.");
        if (refusal == null) {
            refusal = guests < 1 || guests > listing.accommodates ? "This listing sleeps at most " + listing.accommodates + " guests."
                    : call.param(PHONE) == null ? "Please enter your phone number." : null;
        }
        // An unknown promo code makes no order: the app shows the code's message.
        boolean promoValid = calendars.promoPercent(promo) != null;
        JsonObject answer = new JsonObject();
        answer.addProperty("status", refusal == null);
        answer.addProperty("order_created", refusal == null && (promo == null || promoValid));
        answer.addProperty("is_couponcode_valid", promoValid);
        if (refusal != null) {
            answer.addProperty("message", refusal);
            return answer;
        }
        if (promo != null && !promoValid) {
            answer.addProperty("couponcode_message", Calendars.unknownPromo(promo));
            return answer;
        }
        Reservations.Reservation reservation = reservations.create(listing.id, user.id, checkIn, checkOut, guests,
                listing.instantBooking ? Reservations.ACCEPTED : Reservations.PENDING, null);
        reservation.promoCode = promo;
        answer.addProperty("order_id", reservation.orderId);
        answer.addProperty("instant_booking", listing.instantBooking);
        answer.add("guest_pricing", reservations.pricing(reservation, listing, listings.currencyOf(call, listing), false));
        answer.addProperty("submit_url", ApiServer.baseUrl() + PAYMENT_PATH.substring(1) + reservation.orderId);
        answer.addProperty("success_url", PAYMENT_PATH + reservation.orderId + "/done");
        answer.addProperty("failure_url", PAYMENT_PATH + reservation.orderId + "/error");
        JsonObject payment = new JsonObject();
        payment.addProperty("order_id", reservation.orderId);
        payment.addProperty("email", user.email);
        answer.add("payment", payment);
        return answer;
    }

    /** api_contact_host: the guest's message to the host starts a conversation (ResponseHolder). */
    JsonObject contactHost(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        Listings.Listing listing = listings.byId(call.param(LISTING_ID));
        LocalDate checkIn = date(call.param(CHECK_IN));
        LocalDate checkOut = date(call.param(CHECK_OUT));
        String refusal = stayRefusal(user, listing, checkIn, checkOut, "You cannot message yourself.");
        if (refusal == null && call.param(MESSAGE) == null) {
            refusal = "Please write a message.";
        }
        if (refusal == null) {
            Inbox.Conversation conversation = inbox.start(listing.id, user.id, null, checkIn, checkOut,
                    Inbox.intParam(call, GUESTS, 1));
            inbox.add(conversation, user.id, Inbox.INQUIRY, call.param(MESSAGE), null);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("message_delivery_status", refusal == null);
        answer.addProperty("message", refusal == null ? "Your message has been sent." : refusal);
        return answer;
    }

    /** Why the user can't ask for this stay (own: the refusal on the user's own listing), or null. */
    private String stayRefusal(Accounts.User user, Listings.Listing listing, LocalDate checkIn, LocalDate checkOut, String own) {
        return listing == null ? "This listing is not available."
                : user.id.equals(listing.hostId) ? own
                : checkIn == null || checkOut == null || !checkIn.isBefore(checkOut)
                        ? "Please choose a check-in date and a later check-out date."
                : !calendars.isAvailable(listing.id, checkIn, checkOut) ? "These dates are not available." : null;
    }

    /**
     * The payment page: POST /payment/ORDER (the form) shows the order with a card form that posts
     * to /payment/ORDER/done. A card number that passes the Luhn check pays the order and is
     * thanked; any other is declined and sent on (303) to the failure address /payment/ORDER/error,
     * which leaves the order unpaid. Unknown orders answer 404.
     */
    void servePayment(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(PAYMENT_PATH.length()).split("/");
        Reservations.Reservation reservation = reservations.order(parts[0]);
        String step = parts.length == 2 ? parts[1] : "";
        int status = 200;
        String body;
        if (!exchange.getRequestMethod().equals("POST") && !step.equals("error")) {
            status = 405;
            body = "<h1>Method not allowed</h1>";
        } else if (reservation == null || parts.length > 2 || !step.isEmpty() && !step.equals("done") && !step.equals("error")) {
            status = 404;
            body = "<h1>Not found</h1>";
        } else if (step.isEmpty()) {
            Listings.Listing listing = listings.byId(reservation.listingId);
            body = "<h1>Payment</h1>\n<p>Order " + reservation.orderId + ": " + escape(listing.title) + "</p>\n<form method=\"post\" action=\""
                    + PAYMENT_PATH + reservation.orderId + "/done\"><input name=\"" + CARD_NUMBER
                    + "\" inputmode=\"numeric\" placeholder=\"Card number\"><button type=\"submit\">Pay</button></form>";
        } else if (step.equals("done") && cardAccepted(formField(exchange, CARD_NUMBER))) {
            reservations.paid(reservation);
            body = "<h1>Payment received</h1>\n<p>Order " + reservation.orderId + " is paid.</p>";
        } else if (step.equals("done")) {
            status = 303;
            exchange.getResponseHeaders().set("Location", PAYMENT_PATH + reservation.orderId + "/error");
            body = "<h1>Card declined</h1>";
        } else {
            body = "<h1>Payment failed</h1>\n<p>Order " + reservation.orderId + " is " + (reservation.unpaid ? "not " : "") + "paid.</p>";
        }
        byte[] bytes = ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Payment</title></head><body>" + body
                + "</body></html>\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A field of the posted form (application/x-www-form-urlencoded, parsed as a query), or null. */
    private static String formField(HttpExchange exchange, String name) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return new Call("POST", "", form, null, null, null).param(name);
    }

    /** Whether a card number (spaces allowed) has 12 to 19 digits and a right Luhn check digit. */
    private static boolean cardAccepted(String number) {
        String digits = number == null ? "" : number.replace(" ", "");
        if (!digits.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 % 10 + digit * 2 / 10;
        }
        return sum % 10 == 0;
    }

    private static LocalDate date(String text) {
        try {
            return text == null ? null : LocalDate.parse(text, DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
