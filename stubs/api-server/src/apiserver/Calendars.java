// Stand-in for the app's REST API: listing calendars. data/calendars.json holds, per listing, only
// the days that differ from the listing's defaults: a state other than available and/or a nightly
// price of the day's own, in the listing's currency. Hosts change days (PUT api_calendar_listing),
// reservations hold their nights (Reservations), the app reads months of them (api_calendar_listing,
// CalendarData) and prices a stay from them (api_listing_pricing).
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The calendar of every listing, for each endpoint that needs availability or nightly prices:
 * {@link #stateOn}, {@link #regularPriceOn} and {@link #isAvailable} answer for one listing and
 * day, {@link #allowsStay} for a stay that search and similar listings ask about. A day with no
 * entry is available at the listing's nightly price; days before today are blocked.
 */
final class Calendars {

    /** Day states: the values of the app's key_day_available and key_day_blocked (set by the host). */
    static final String AVAILABLE = "available";
    static final String BLOCKED = "blocked";
    /**
     * The nights a reservation holds (see {@link #hold}). Like any state other than the two above,
     * not available: the app's booking calendar lets a stay end on the first day of such a run,
     * and the host cannot change those days.
     */
    static final String BOOKED = "booked";

    // Parameter names: the values of the app's key_* strings and the calendar's own.
    private static final String LISTING_ID = "listing_id";
    private static final String USE_LISTING_CURRENCY = "use_listing_currency";
    private static final String MONTH = "month";
    private static final String YEAR = "year";
    private static final String MONTHS_TO_FETCH = "months_to_fetch";
    private static final String START_DATE = "start_date";
    private static final String END_DATE = "end_date";
    private static final String STATE = "state";
    private static final String PRICE = "price";
    private static final String GUESTS = "guests";
    private static final String CHECK_IN = "check_in";
    private static final String CHECK_OUT = "check_out";
    private static final String COUPON_CODE = "coupon_code";

    /** The app's date_format_month_day_year_with_slash (updates) and ..._without_separator (stays). */
    private static final DateTimeFormatter UPDATE_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final DateTimeFormatter STAY_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter MONTH_KEY = DateTimeFormatter.ofPattern("yyyyMM");
    /** The lowest nightly price a host may set, in euros (converted to the listing's currency). */
    private static final double MIN_PRICE_EUR = 10;
    private static final int MAX_MONTHS = 24;

    /** One day that differs from the listing's defaults, as in data/calendars.json. */
    static final class Day {
        /** Null for an available day, else BLOCKED or another state. */
        String state;
        /** The nightly price in the listing's currency, or null for the listing's own. */
        Long price;
    }

    private final Listings listings;
    private final Accounts accounts;
    /** Listing id → day → what differs. */
    private final Map<String, TreeMap<LocalDate, Day>> calendars = new HashMap<>();
    /** data/promo_codes.json: promo code (upper case) → percentage off the guest's total. */
    private final Map<String, Integer> promoCodes;

    Calendars(File dataDir, Listings listings, Accounts accounts) throws IOException {
        this.listings = listings;
        this.accounts = accounts;
        Map<String, Map<String, Day>> data = ApiServer.read(dataDir, "calendars.json",
                new TypeToken<Map<String, Map<String, Day>>>() { }.getType());
        for (Map.Entry<String, Map<String, Day>> listing : data.entrySet()) {
            TreeMap<LocalDate, Day> days = new TreeMap<>();
            for (Map.Entry<String, Day> day : listing.getValue().entrySet()) {
                days.put(LocalDate.parse(day.getKey()), day.getValue());
            }
            calendars.put(listing.getKey(), days);
        }
        promoCodes = ApiServer.read(dataDir, "promo_codes.json", new TypeToken<Map<String, Integer>>() { }.getType());
    }

    /** The percentage a promo code (in any case) takes off, or null for an unknown code. */
    Integer promoPercent(String code) {
        return code == null ? null : promoCodes.get(code.toUpperCase(Locale.ROOT));
    }

    static String unknownPromo(String code) {
        return "The promo code " + code + " is not valid.";
    }

    /** The day's state: AVAILABLE, BLOCKED or another state that is not available. */
    synchronized String stateOn(String listingId, LocalDate date) {
        if (date.isBefore(LocalDate.now())) {
            return BLOCKED;
        }
        Day day = dayOf(listingId, date);
        return day == null || day.state == null ? AVAILABLE : day.state;
    }

    /** The price of the night that starts on the date, before discounts, in the listing's currency. */
    synchronized double regularPriceOn(Listings.Listing listing, LocalDate date) {
        Day day = dayOf(listing.id, date);
        return day != null && day.price != null ? day.price : listing.nightlyPrice;
    }

    /** Whether every night from check-in up to check-out (the day one leaves) is available. */
    synchronized boolean isAvailable(String listingId, LocalDate checkIn, LocalDate checkOut) {
        for (LocalDate night = checkIn; night.isBefore(checkOut); night = night.plusDays(1)) {
            if (!AVAILABLE.equals(stateOn(listingId, night))) {
                return false;
            }
        }
        return true;
    }

    /** Marks the nights from check-in up to check-out as BOOKED (held), or frees them again. */
    synchronized void hold(String listingId, LocalDate checkIn, LocalDate checkOut, boolean held) {
        TreeMap<LocalDate, Day> days = calendars.computeIfAbsent(listingId, id -> new TreeMap<LocalDate, Day>());
        for (LocalDate night = checkIn; night.isBefore(checkOut); night = night.plusDays(1)) {
            Day day = days.computeIfAbsent(night, d -> new Day());
            day.state = held ? BOOKED : null;
            if (day.price == null && !held) {
                days.remove(night);
            }
        }
    }

    /**
     * Whether the listing takes a stay from check-in to check-out (yyyyMMdd, as the app's searches
     * send them): its nights within the listing's minimum and maximum, and each of them available.
     * Without both dates any listing does; with dates that don't parse or aren't in order none.
     */
    boolean allowsStay(Listings.Listing listing, String checkIn, String checkOut) {
        if (checkIn == null || checkOut == null) {
            return true;
        }
        LocalDate in = date(checkIn, STAY_DATE);
        LocalDate out = date(checkOut, STAY_DATE);
        if (in == null || out == null) {
            return false;
        }
        long nights = ChronoUnit.DAYS.between(in, out);
        return nights >= listing.minNights && nights <= listing.maxNights && isAvailable(listing.id, in, out);
    }

    /**
     * api_calendar_listing POST: months of days (CalendarData) from month/year on (this month
     * without them), each day with its state and price in the call's currency.
     */
    synchronized JsonObject months(Call call) {
        Listings.Listing listing = visible(call);
        JsonObject answer = new JsonObject();
        if (listing == null) {
            call.status = 404;
            answer.addProperty("status", false);
            answer.addProperty("message", "This listing is not available.");
            return answer;
        }
        String currency = "true".equals(call.param(USE_LISTING_CURRENCY)) ? listing.currency : listings.currencyOf(call, listing);
        int count = Math.min(MAX_MONTHS, number(call.param(MONTHS_TO_FETCH), 12));
        YearMonth first = YearMonth.now();
        if (call.param(MONTH) != null && call.param(YEAR) != null) {
            first = YearMonth.of(number(call.param(YEAR), first.getYear()), Math.min(12, number(call.param(MONTH), 1)));
        }
        JsonObject months = new JsonObject();
        for (int i = 0; i < count; i++) {
            YearMonth month = first.plusMonths(i);
            JsonArray days = new JsonArray();
            for (int d = 1; d <= month.lengthOfMonth(); d++) {
                LocalDate date = month.atDay(d);
                long regular = listings.convert(regularPriceOn(listing, date), listing.currency, currency);
                JsonObject day = new JsonObject();
                day.addProperty("s", stateOn(listing.id, date));
                day.addProperty("day", d);
                day.addProperty("curr", currency);
                day.addProperty("rp", regular);
                day.addProperty("dp", Math.round(regular * (100 - listing.discountPercent) / 100));
                day.addProperty("dt", listing.discountType);
                day.addProperty("dper", Math.round(listing.discountPercent));
                days.add(day);
            }
            months.add(month.format(MONTH_KEY), days);
        }
        answer.addProperty("status", true);
        answer.addProperty("total_months", count);
        answer.add("calendar", months);
        return answer;
    }

    /**
     * api_calendar_listing PUT: the host sets the state of the days from start_date to end_date
     * (both included) and, with "price", their nightly price.
     */
    JsonObject update(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        Listings.Listing listing = listings.anyById(call.param(LISTING_ID));
        LocalDate start = date(call.param(START_DATE), UPDATE_DATE);
        LocalDate end = date(call.param(END_DATE), UPDATE_DATE);
        String state = call.param(STATE);
        Long price = null;
        try {
            price = call.param(PRICE) == null ? null : Long.valueOf(call.param(PRICE));
        } catch (NumberFormatException e) {
            price = -1L;
        }
        if (listing == null || !listing.hostId.equals(user.id)) {
            return updated(false, "You can only change the calendar of your own listings.");
        }
        if (start == null || end == null || end.isBefore(start)) {
            return updated(false, "Please choose a start date and an end date on or after it.");
        }
        if (start.isBefore(LocalDate.now())) {
            return updated(false, "Days in the past cannot be changed.");
        }
        if (!AVAILABLE.equals(state) && !BLOCKED.equals(state)) {
            return updated(false, "Please choose whether the days are available.");
        }
        long minPrice = listings.convert(MIN_PRICE_EUR, "EUR", listing.currency);
        if (price != null && price < minPrice) {
            return updated(false, "The nightly price must be at least " + listing.currency + " " + minPrice + ".");
        }
        synchronized (this) {
            TreeMap<LocalDate, Day> days = calendars.computeIfAbsent(listing.id, id -> new TreeMap<LocalDate, Day>());
            for (Day day : days.subMap(start, true, end, true).values()) {
                if (day.state != null && !day.state.equals(BLOCKED)) {
                    return updated(false, "Some of these days are booked and cannot be changed.");
                }
            }
            for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
                Day day = days.computeIfAbsent(date, d -> new Day());
                day.state = BLOCKED.equals(state) ? BLOCKED : null;
                if (price != null) {
                    day.price = price;
                }
                if (day.state == null && day.price == null) {
                    days.remove(date);
                }
            }
        }
        return updated(true, "Your calendar has been updated.");
    }

    /**
     * api_listing_pricing: the price of a stay (PricingResult) from the nightly prices of the
     * calendar, the extra guests and the cleaning fee, and whether it can be booked.
     */
    synchronized JsonObject pricing(Call call) {
        Listings.Listing listing = listings.byId(call.param(LISTING_ID));
        JsonObject answer = new JsonObject();
        if (listing == null) {
            call.status = 404;
            return ApiServer.message("This listing is not available.");
        }
        String currency = "true".equals(call.param(USE_LISTING_CURRENCY)) ? listing.currency : listings.currencyOf(call, listing);
        int guests = number(call.param(GUESTS), 1);
        LocalDate checkIn = date(call.param(CHECK_IN), STAY_DATE);
        LocalDate checkOut = date(call.param(CHECK_OUT), STAY_DATE);
        answer.addProperty("instant_bookable", listing.instantBooking);
        String promo = call.param(COUPON_CODE);
        Integer promoPercent = promoPercent(promo);
        answer.addProperty("is_couponcode_valid", promoPercent != null);
        if (promo != null && promoPercent == null) {
            answer.addProperty("couponcode_message", unknownPromo(promo));
        }
        if (checkIn == null || checkOut == null || !checkIn.isBefore(checkOut)) {
            answer.addProperty("availability", false);
            answer.addProperty("message", "Please choose a check-in date and a later check-out date.");
            return answer;
        }
        int nights = (int) ChronoUnit.DAYS.between(checkIn, checkOut);
        String refusal = null;
        if (checkIn.isBefore(LocalDate.now())) {
            refusal = "The check-in date has passed.";
        } else if (nights < listing.minNights) {
            refusal = "The minimum stay is " + listing.minNights + " nights.";
        } else if (nights > listing.maxNights) {
            refusal = "The maximum stay is " + listing.maxNights + " nights.";
        } else if (guests > listing.accommodates) {
            refusal = "This listing sleeps at most " + listing.accommodates + " guests.";
        } else if (!isAvailable(listing.id, checkIn, checkOut)) {
            refusal = "These dates are not available.";
        }
        answer.addProperty("availability", refusal == null);
        answer.addProperty("message", refusal);
        answer.add("pricing", stayPrice(listing, currency, guests, checkIn, checkOut, promoPercent == null ? 0 : promoPercent, false));
        return answer;
    }

    /**
     * A stay's Pricing, for the guest (pricing, the booking and the reservation) or the host:
     * nights at the calendar's (discounted) prices, extra guests and cleaning; the guest pays a 10%
     * service fee on top, less a promo code's percentage; the host's payout is less a 3% fee.
     * Amounts in the listing's currency, converted once each.
     */
    synchronized JsonObject stayPrice(Listings.Listing listing, String currency, int guests, LocalDate checkIn, LocalDate checkOut,
                                      int promoPercent, boolean host) {
        return stayPrice(listing, currency, guests, checkIn, checkOut, promoPercent, host, nightPrices(listing.id, checkIn, checkOut));
    }

    /** As above, with the nights' own prices as {@link #nightPrices} gave them (a reservation keeps those it was made at). */
    JsonObject stayPrice(Listings.Listing listing, String currency, int guests, LocalDate checkIn, LocalDate checkOut,
                         int promoPercent, boolean host, Long[] nightPrices) {
        int nights = (int) ChronoUnit.DAYS.between(checkIn, checkOut);
        double regular = 0;
        boolean special = false;
        for (Long price : nightPrices) {
            regular += price != null ? price : listing.nightlyPrice;
            special |= price != null;
        }
        double discounted = regular * (100 - listing.discountPercent) / 100;
        double extraGuests = Math.max(0, guests - listing.additionalGuestsAfter) * listing.additionalGuestFee * nights;
        double subtotal = discounted + extraGuests + listing.cleaningFee;
        double feeRate = host ? -0.03 : 0.10;
        double promo = host ? 1 : (100 - promoPercent) / 100.0;
        boolean discount = listing.discountPercent > 0;
        JsonObject pricing = new JsonObject();
        pricing.addProperty("currency", currency);
        pricing.addProperty("guests", guests);
        pricing.addProperty("nights", nights);
        pricing.addProperty("regular_nightly_price", convert(listing, regular / nights, currency));
        pricing.addProperty("discounted_nightly_price", convert(listing, discounted / nights, currency));
        pricing.addProperty("nightly_display_price", convert(listing, discounted / nights, currency));
        pricing.addProperty("nightly_strike_price", discount ? convert(listing, regular / nights, currency) : 0);
        pricing.addProperty("total_nightly_price", convert(listing, discounted, currency));
        pricing.addProperty("total_discount", listing.discountPercent);
        pricing.addProperty("discount_given", discount || promo < 1);
        pricing.addProperty("discount_type", listing.discountType);
        pricing.addProperty("special_price_flag", special);
        pricing.addProperty("additional_guests_fee", convert(listing, extraGuests, currency));
        pricing.addProperty("additional_guest_fee", convert(listing, listing.additionalGuestFee, currency));
        pricing.addProperty("cleaning_fee", convert(listing, listing.cleaningFee, currency));
        pricing.addProperty("service_fee", convert(listing, Math.abs(subtotal * feeRate), currency));
        pricing.addProperty("security_deposit", convert(listing, listing.securityDeposit, currency));
        pricing.addProperty("subtotal_price", convert(listing, subtotal, currency));
        pricing.addProperty("subtotal_display_price", convert(listing, subtotal, currency));
        pricing.addProperty("total_price", convert(listing, subtotal * (1 + feeRate) * promo, currency));
        pricing.addProperty("total_display_price", convert(listing, subtotal * (1 + feeRate) * promo, currency));
        double undiscounted = regular + extraGuests + listing.cleaningFee;
        pricing.addProperty("subtotal_strike_price", discount ? convert(listing, undiscounted, currency) : 0);
        pricing.addProperty("total_strike_price", discount || promo < 1 ? convert(listing, undiscounted * (1 + feeRate), currency) : 0);
        pricing.addProperty("ch_in", checkIn.toString());
        pricing.addProperty("ch_out", checkOut.toString());
        return pricing;
    }

    /** The host's own price of each night from check-in up to check-out, or null for the listing's nightly price. */
    synchronized Long[] nightPrices(String listingId, LocalDate checkIn, LocalDate checkOut) {
        Long[] prices = new Long[(int) ChronoUnit.DAYS.between(checkIn, checkOut)];
        for (int i = 0; i < prices.length; i++) {
            Day day = dayOf(listingId, checkIn.plusDays(i));
            prices[i] = day == null ? null : day.price;
        }
        return prices;
    }

    /** An active listing, or the session host's own inactive one. */
    private Listings.Listing visible(Call call) {
        Listings.Listing listing = listings.byId(call.param(LISTING_ID));
        Listings.Listing own = listings.anyById(call.param(LISTING_ID));
        Accounts.User user = accounts.sessionUser(call);
        if (listing == null && own != null && user != null && own.hostId.equals(user.id)) {
            return own;
        }
        return listing;
    }

    private Day dayOf(String listingId, LocalDate date) {
        TreeMap<LocalDate, Day> days = calendars.get(listingId);
        return days == null ? null : days.get(date);
    }

    private long convert(Listings.Listing listing, double amount, String currency) {
        return listings.convert(amount, listing.currency, currency);
    }

    private static JsonObject updated(boolean status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("update_status", status);
        answer.addProperty("message", message);
        return answer;
    }

    private static LocalDate date(String text, DateTimeFormatter format) {
        try {
            return text == null ? null : LocalDate.parse(text, format);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static int number(String text, int fallback) {
        try {
            return text == null ? fallback : Math.max(1, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
