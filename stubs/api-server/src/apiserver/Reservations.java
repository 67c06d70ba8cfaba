// Stand-in for the app's REST API: reservations. They come from data/reservations.json (stay dates
// in days from today, request times in hours before the start) and are kept in memory with the
// changes the host and the guest make; each change is also a message in the reservation's
// conversation (Inbox).
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers in the shapes of the app's Reservation, ReservationStatus and ResponseHolder. A pending
 * request expires 24 hours after it was made. Guests see their trips (api_trips), hosts the
 * reservations of their listings (api_reservations); lists are "pending", "upcoming" (accepted,
 * check-out still ahead) and "past" (everything else, newest stay first).
 */
final class Reservations {

    // Parameter names: the values of the app's key_* strings and the literals it sends.
    private static final String ORDER_ID = "order_id";
    private static final String FILTER = "reservation_filter";
    private static final String PER_PAGE = "per_page";
    private static final String PAGE = "page_number";
    private static final String REVIEW = "review";
    private static final String[] RATINGS = {"rate_overall", "rate_cleanliness", "rate_value", "rate_accuracy",
            "rate_location", "rate_host", "rate_experience"};

    // Reservation states: the app's key_reservation_status_* values.
    static final String PENDING = "pending";
    static final String ACCEPTED = "accepted";
    static final String REJECTED = "rejected";
    static final String CANCELLED = "cancelled";
    static final String EXPIRED = "expired";

    private static final long EXPIRY_SECONDS = 24 * 60 * 60;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    /** One reservation, as in data/reservations.json. */
    static final class Reservation {
        String orderId;
        String listingId;
        String guestId;
        int guests;
        /** pending, accepted, rejected, cancelled or expired. */
        String status;
        /** Data file only: days from today to check-in (negative for a past stay), nights, hours since the request. */
        int checkInDaysFromNow;
        int nights;
        int createdHoursAgo;
        /** The guest's review of the stay and the host's reference for the guest, once written. */
        Review guestReview;
        Review hostReference;
        /** The promo code the guest booked with, or null. */
        String promoCode;
        transient LocalDate checkIn;
        transient LocalDate checkOut;
        /** Seconds since the epoch. */
        transient long created;
        /** A new order until its payment goes through: no trip, request or message yet. */
        transient boolean unpaid;
        /** The guest's message, sent to the host with the booking once paid. */
        transient String message;
        /** The nights' own prices when it was made (Calendars.nightPrices): its price stays as booked. */
        transient Long[] nightPrices;
    }

    /** A review (the guest's, with ratings from 1 to 5) or a reference (the host's, text only). */
    static final class Review {
        String text;
        /** overall, cleanliness, value, accuracy, location, host, experience; empty for a reference. */
        List<Integer> ratings = new ArrayList<>();
    }

    private final Accounts accounts;
    private final Profiles profiles;
    private final Listings listings;
    private final Inbox inbox;
    private final Calendars calendars;
    private final Map<String, Reservation> reservations = new LinkedHashMap<>();
    private int lastOrderNumber;

    Reservations(File dataDir, Accounts accounts, Profiles profiles, Listings listings, Inbox inbox, Calendars calendars)
            throws IOException {
        this.accounts = accounts;
        this.profiles = profiles;
        this.listings = listings;
        this.inbox = inbox;
        this.calendars = calendars;
        List<Reservation> list = ApiServer.read(dataDir, "reservations.json", new TypeToken<List<Reservation>>() { }.getType());
        long now = Instant.now().getEpochSecond();
        for (Reservation reservation : list) {
            reservation.checkIn = LocalDate.now().plusDays(reservation.checkInDaysFromNow);
            reservation.checkOut = reservation.checkIn.plusDays(reservation.nights);
            reservation.created = now - reservation.createdHoursAgo * 3600L;
            reservation.nightPrices = calendars.nightPrices(reservation.listingId, reservation.checkIn, reservation.checkOut);
            if (PENDING.equals(reservation.status) || ACCEPTED.equals(reservation.status)) {
                calendars.hold(reservation.listingId, reservation.checkIn, reservation.checkOut, true);
            }
            reservations.put(reservation.orderId, reservation);
            lastOrderNumber = Math.max(lastOrderNumber, Integer.parseInt(reservation.orderId.substring(1)));
        }
    }

    // The data model, also for other handlers (bookings).

    /** A paid order's reservation, or null. */
    synchronized Reservation byOrderId(String orderId) {
        Reservation reservation = order(orderId);
        if (reservation == null || reservation.unpaid) {
            return null;
        }
        expireIfOverdue(reservation);
        return reservation;
    }

    /** An order's reservation, paid or not, or null. */
    synchronized Reservation order(String orderId) {
        return orderId == null ? null : reservations.get(orderId);
    }

    /**
     * A new reservation of an active listing, pending (a request) or accepted (instant booking),
     * unpaid: it counts once {@link #paid}.
     */
    synchronized Reservation create(String listingId, String guestId, LocalDate checkIn, LocalDate checkOut, int guests,
                                    String status, String message) {
        Reservation reservation = new Reservation();
        reservation.orderId = "R" + (++lastOrderNumber);
        reservation.listingId = listingId;
        reservation.guestId = guestId;
        reservation.guests = guests;
        reservation.status = status;
        reservation.checkIn = checkIn;
        reservation.checkOut = checkOut;
        reservation.nights = (int) (checkOut.toEpochDay() - checkIn.toEpochDay());
        reservation.created = Instant.now().getEpochSecond();
        reservation.unpaid = true;
        reservation.message = message;
        reservation.nightPrices = calendars.nightPrices(listingId, checkIn, checkOut);
        reservations.put(reservation.orderId, reservation);
        return reservation;
    }

    /**
     * The order is paid: it becomes the guest's trip, with its conversation and the guest's message
     * in it, and holds its nights until it is declined, cancelled or expires.
     */
    synchronized void paid(Reservation reservation) {
        if (!reservation.unpaid) {
            return;
        }
        reservation.unpaid = false;
        calendars.hold(reservation.listingId, reservation.checkIn, reservation.checkOut, true);
        Inbox.Conversation conversation = inbox.start(reservation.listingId, reservation.guestId, reservation.orderId,
                reservation.checkIn, reservation.checkOut, reservation.guests);
        Accounts.User guest = accounts.user(reservation.guestId);
        inbox.add(conversation, reservation.guestId, reservation.status, reservation.message, PENDING.equals(reservation.status)
                ? guest.firstName + " asked to book " + nightsText(reservation) + "."
                : guest.firstName + " booked " + nightsText(reservation) + ".");
    }

    /** Sets the new state (any but accepted frees the nights) and tells the other side in the reservation's conversation. */
    synchronized void change(Reservation reservation, String status, String byUserId, String event, String systemMessage) {
        reservation.status = status;
        calendars.hold(reservation.listingId, reservation.checkIn, reservation.checkOut, ACCEPTED.equals(status));
        Inbox.Conversation conversation = inbox.byOrderId(reservation.orderId);
        if (conversation == null) {
            conversation = inbox.start(reservation.listingId, reservation.guestId, reservation.orderId,
                    reservation.checkIn, reservation.checkOut, reservation.guests);
        }
        inbox.add(conversation, byUserId, event, null, systemMessage);
    }

    // Endpoints.

    /** api_trips: a page of the session user's reservations as a guest, by filter. */
    synchronized JsonElement trips(Call call) {
        return list(call, false);
    }

    /** api_reservations: a page of the reservations of the session user's listings, by filter. */
    synchronized JsonElement hostReservations(Call call) {
        return list(call, true);
    }

    /** api_trip: one of the user's trips. */
    synchronized JsonObject trip(Call call) {
        return details(call, false);
    }

    /** api_reservation: one reservation of the user's listings. */
    synchronized JsonObject reservation(Call call) {
        return details(call, true);
    }

    /**
     * api_confirm_reservation: the host accepts a pending request; the guest, after paying,
     * confirms an instant booking (accepted when it was made).
     */
    synchronized JsonObject confirm(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        Reservation reservation = byOrderId(call.param(ORDER_ID));
        if (reservation != null && user.id.equals(reservation.guestId)) {
            return status("confirm_status", ACCEPTED.equals(reservation.status) ? null
                    : "This booking is waiting for the host's answer.", "Your booking is confirmed.");
        }
        String refusal = requestRefusal(reservation, user);
        if (refusal == null) {
            change(reservation, ACCEPTED, user.id, ACCEPTED, user.firstName + " accepted the request. The stay is booked.");
        }
        return status("confirm_status", refusal, "The reservation is accepted.");
    }

    /** api_reject_reservation: the host declines a pending request. */
    synchronized JsonObject reject(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        Reservation reservation = byOrderId(call.param(ORDER_ID));
        String refusal = requestRefusal(reservation, user);
        if (refusal == null) {
            change(reservation, REJECTED, user.id, "declined", user.firstName + " declined the request.");
        }
        return status("reject_status", refusal, "The request is declined.");
    }

    /** api_cancel_reservation: the guest cancels a request or a booking before check-in. */
    synchronized JsonObject cancel(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        Reservation reservation = byOrderId(call.param(ORDER_ID));
        String refusal = reservation == null || !user.id.equals(reservation.guestId) ? "This reservation was not found."
                : !PENDING.equals(reservation.status) && !ACCEPTED.equals(reservation.status)
                        ? "This reservation can no longer be cancelled."
                : !reservation.checkIn.isAfter(LocalDate.now()) ? "A stay that has begun can no longer be cancelled." : null;
        if (refusal == null) {
            change(reservation, CANCELLED, user.id, CANCELLED, user.firstName + " cancelled the reservation.");
        }
        return status("cancel_status", refusal, "The reservation is cancelled.");
    }

    /**
     * api_submit_review: after a stay, the guest's review (with an overall rating from 1 to 5 and
     * optional other ratings) or the host's reference for the guest; one each.
     */
    synchronized JsonObject review(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        Reservation reservation = byOrderId(call.param(ORDER_ID));
        boolean guest = reservation != null && user.id.equals(reservation.guestId);
        String refusal = null;
        if (reservation == null || !guest && !isHost(reservation, user)) {
            refusal = "This reservation was not found.";
        } else if (!ACCEPTED.equals(reservation.status) || reservation.checkOut.isAfter(LocalDate.now())) {
            refusal = "You can write a review once the stay is over.";
        } else if ((guest ? reservation.guestReview : reservation.hostReference) != null) {
            refusal = "You have already written a review for this stay.";
        } else if (call.param(REVIEW) == null) {
            refusal = "Please write a few words about the stay.";
        }
        Review review = new Review();
        review.text = call.param(REVIEW);
        if (refusal == null && guest) {
            for (String rating : RATINGS) {
                int stars = call.param(rating) == null ? 0 : Integer.parseInt(call.param(rating));
                if (stars < 0 || stars > 5 || stars == 0 && rating.equals(RATINGS[0])) {
                    refusal = "Please rate the stay from 1 to 5 stars.";
                }
                review.ratings.add(stars);
            }
        }
        if (refusal == null) {
            if (guest) {
                reservation.guestReview = review;
            } else {
                reservation.hostReference = review;
            }
            Listings.Listing listing = listings.anyById(reservation.listingId);
            profiles.addReview(guest ? Profiles.SPACE : Profiles.GUEST, guest ? listing.hostId : reservation.guestId, listing.id,
                    user.id, review.text, guest ? review.ratings.get(0) : 0);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("review_submited", refusal == null);
        answer.addProperty("message", refusal == null ? "Thank you for your review." : refusal);
        return answer;
    }

    // Answers.

    private JsonElement list(Call call, boolean host) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        String filter = call.param(FILTER) == null ? PENDING : call.param(FILTER);
        List<Reservation> matching = new ArrayList<>();
        for (Reservation reservation : reservations.values()) {
            if (reservation.unpaid) {
                continue;
            }
            expireIfOverdue(reservation);
            if ((host ? isHost(reservation, user) : user.id.equals(reservation.guestId)) && filter.equals(filterOf(reservation))) {
                matching.add(reservation);
            }
        }
        if (PENDING.equals(filter)) {
            matching.sort(Comparator.comparingLong((Reservation r) -> -r.created));
        } else if ("upcoming".equals(filter)) {
            matching.sort(Comparator.comparing((Reservation r) -> r.checkIn));
        } else {
            matching.sort(Comparator.comparing((Reservation r) -> r.checkIn).reversed());
        }
        int perPage = Inbox.intParam(call, PER_PAGE, 10);
        int from = (Inbox.intParam(call, PAGE, 1) - 1) * perPage;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(from + perPage, matching.size()); i++) {
            page.add(reservationJson(matching.get(i), user, call));
        }
        return page;
    }

    private JsonObject details(Call call, boolean host) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        Reservation reservation = byOrderId(call.param(ORDER_ID));
        if (reservation == null || !(host ? isHost(reservation, user) : user.id.equals(reservation.guestId))) {
            call.status = 404;
            return ApiServer.message("This reservation was not found.");
        }
        return reservationJson(reservation, user, call);
    }

    /** A reservation as the app's Reservation, for its host or its guest. */
    private JsonObject reservationJson(Reservation reservation, Accounts.User viewer, Call call) {
        Listings.Listing listing = listings.byId(reservation.listingId);
        String currency = inbox.currencyOf(call, listing);
        boolean past = !reservation.checkOut.isAfter(LocalDate.now());
        boolean stayed = ACCEPTED.equals(reservation.status) && past;
        JsonObject json = new JsonObject();
        json.addProperty("order_id", reservation.orderId);
        json.addProperty("order_status", reservation.status);
        json.addProperty("state", reservation.status);
        json.addProperty("listing_id", reservation.listingId);
        json.addProperty("total_guests", reservation.guests);
        json.addProperty("created_at", Inbox.TIME.format(Instant.ofEpochSecond(reservation.created)));
        json.addProperty("check_in", DATE.format(reservation.checkIn));
        json.addProperty("check_out", DATE.format(reservation.checkOut));
        json.addProperty("prev_trip", past);
        json.addProperty("host_review_pending", stayed && reservation.guestReview == null);
        json.addProperty("guest_reference_pending", stayed && reservation.hostReference == null);
        json.addProperty("time_left", PENDING.equals(reservation.status) ? hoursLeft(reservation) : null);
        json.add("guest_details", person(accounts.user(reservation.guestId), ACCEPTED.equals(reservation.status)));
        json.add("host_details", person(accounts.user(listing.hostId), ACCEPTED.equals(reservation.status)));
        json.add("guest_pricing", pricing(reservation, listing, currency, false));
        json.add("host_pricing", pricing(reservation, listing, currency, true));
        json.addProperty("security_deposit_info", listing.securityDeposit > 0
                ? "Held on the guest's card and released after check-out." : null);
        JsonObject detail = new JsonObject();
        detail.addProperty("listing_id", listing.id);
        detail.addProperty("title", listing.title);
        detail.addProperty("image", listing.images.get(0));
        detail.addProperty("cover_image", listing.images.get(0));
        detail.addProperty("city", listing.city);
        detail.addProperty("country", listing.country);
        detail.addProperty("country_code", listing.countryCode);
        detail.addProperty("address_line1", listing.addressLine1);
        detail.addProperty("address_line2", listing.addressLine2);
        detail.addProperty("zip", listing.zip);
        detail.addProperty("address", listing.addressLine1 + ", " + listing.zip + " " + listing.city);
        detail.addProperty("lat", String.valueOf(listing.lat));
        detail.addProperty("long", String.valueOf(listing.lng));
        detail.addProperty("check_in_time", listing.checkInTime);
        detail.addProperty("check_out_time", listing.checkOutTime);
        detail.addProperty("house_rules", listing.houseRules);
        detail.add("cancellation_policy", listings.policy(listing));
        json.add("listing_detail", detail);
        return json;
    }

    /** Host or guest as the app's User; the email only once the stay is booked. */
    private JsonObject person(Accounts.User user, boolean booked) {
        JsonObject person = new JsonObject();
        person.addProperty("id", user.id);
        person.addProperty("name", user.name());
        person.addProperty("first_name", user.firstName);
        person.addProperty("last_name", user.lastName);
        person.addProperty("image", Inbox.imageOf(user));
        person.addProperty("location", profiles.profileOf(user).location);
        person.addProperty("email", booked ? user.email : null);
        return person;
    }

    /** The price of the stay (Pricing) in the currency, as the booking screen priced it. */
    JsonObject pricing(Reservation reservation, Listings.Listing listing, String currency, boolean host) {
        Integer promo = calendars.promoPercent(reservation.promoCode);
        return calendars.stayPrice(listing, currency, reservation.guests, reservation.checkIn, reservation.checkOut,
                promo == null ? 0 : promo, host, reservation.nightPrices);
    }

    private static JsonObject status(String key, String refusal, String done) {
        JsonObject answer = new JsonObject();
        answer.addProperty(key, refusal == null);
        answer.addProperty("message", refusal == null ? done : refusal);
        return answer;
    }

    private boolean isHost(Reservation reservation, Accounts.User user) {
        return user.id.equals(listings.byId(reservation.listingId).hostId);
    }

    /** Why the user can't answer this request (only its host can, while it is pending), or null. */
    private String requestRefusal(Reservation reservation, Accounts.User user) {
        return reservation == null || !isHost(reservation, user) ? "This reservation was not found."
                : !PENDING.equals(reservation.status) ? "This request is no longer pending." : null;
    }

    private static String filterOf(Reservation reservation) {
        if (PENDING.equals(reservation.status)) {
            return PENDING;
        }
        return ACCEPTED.equals(reservation.status) && reservation.checkOut.isAfter(LocalDate.now()) ? "upcoming" : "past";
    }

    private void expireIfOverdue(Reservation reservation) {
        if (PENDING.equals(reservation.status) && Instant.now().getEpochSecond() > reservation.created + EXPIRY_SECONDS) {
            change(reservation, EXPIRED, listings.byId(reservation.listingId).hostId, EXPIRED, "The request expired without an answer.");
        }
    }

    private static String hoursLeft(Reservation reservation) {
        long hours = Math.max(0, (reservation.created + EXPIRY_SECONDS - Instant.now().getEpochSecond()) / 3600);
        return hours == 1 ? "1 hour" : hours + " hours";
    }

    private static String nightsText(Reservation reservation) {
        return String.format(Locale.ROOT, "%d %s from %s", reservation.nights, reservation.nights == 1 ? "night" : "nights",
                Inbox.DAY.format(reservation.checkIn));
    }
}
