// Stand-in for the app's REST API: listings. They come from data/listings.json (one record per
// listing, shared by every endpoint that shows one), with their hosts from the accounts, the
// cancellation policies from data/cancellation_policies.json and prices converted with
// data/exchange_rates.json.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers in the shapes of the app's FeaturedData and ListingData. Prices are in the currency of
 * the request's "currency" cookie (the user's choice), or in the listing's own currency when the
 * cookie names none the server knows or the call asks for use_listing_currency.
 */
final class Listings {

    // Parameter names: the values of the app's key_* strings.
    private static final String LISTING_ID = "listing_id";
    private static final String USE_LISTING_CURRENCY = "use_listing_currency";

    /** Where the app's share links and listing pages point. */
    static final String SITE = "https://www.rentals.example/listings/";

    /** One listing, as in data/listings.json. Money is in the listing's currency, per night. */
    static final class Listing {
        String id;
        String hostId;
        /** Inactive listings are kept but not shown: api_listing answers 404 for them. */
        boolean active;
        boolean featured;
        String title;
        String description;
        String houseRules;
        String propertyType;
        /** The app's key_room_type_* values: entire_home, private_room, shared_room. */
        String roomType;
        int bedrooms;
        int beds;
        float bathrooms;
        String bedType;
        int accommodates;
        /** Square metres. */
        int roomSize;
        int minNights;
        int maxNights;
        String checkInTime;
        String checkOutTime;
        String addressLine1;
        String addressLine2;
        String zip;
        String city;
        String state;
        String country;
        String countryCode;
        double lat;
        double lng;
        String currency;
        double nightlyPrice;
        /** Percent off the nightly price; 0 for none. */
        double discountPercent;
        /** "lmd" (last minute deal) or another kind of discount. */
        String discountType;
        double cleaningFee;
        double securityDeposit;
        /** Per night for each guest beyond additionalGuestsAfter. */
        double additionalGuestFee;
        int additionalGuestsAfter;
        /** A key of data/cancellation_policies.json. */
        String cancellationPolicy;
        boolean instantBooking;
        /** The app's key_amenity_* values. */
        List<String> amenities;
        /** The first is the cover image. */
        List<String> images;
        float rating;
        /** Counted from data/reviews.json, and kept up as reviews are written. */
        int reviewsCount;

        String location() {
            return city + ", " + country;
        }
    }

    private final Accounts accounts;
    private final Profiles profiles;
    private final List<Listing> listings;
    private final Map<String, JsonObject> policies;
    /** Units of each currency per euro. */
    private final Map<String, Double> rates;

    Listings(File dataDir, Accounts accounts, Profiles profiles) throws IOException {
        this.accounts = accounts;
        this.profiles = profiles;
        listings = ApiServer.read(dataDir, "listings.json", new TypeToken<List<Listing>>() { }.getType());
        for (Listing listing : listings) {
            listing.reviewsCount = profiles.reviewCount(listing.id);
        }
        policies = ApiServer.read(dataDir, "cancellation_policies.json",
                new TypeToken<LinkedHashMap<String, JsonObject>>() { }.getType());
        rates = ApiServer.read(dataDir, "exchange_rates.json", new TypeToken<LinkedHashMap<String, Double>>() { }.getType());
    }

    /** The active listing with this id, or null. */
    synchronized Listing byId(String id) {
        for (Listing listing : listings) {
            if (listing.active && listing.id.equals(id)) {
                return listing;
            }
        }
        return null;
    }

    /** The active listings, in the order of the data file. */
    synchronized List<Listing> active() {
        List<Listing> active = new ArrayList<>();
        for (Listing listing : listings) {
            if (listing.active) {
                active.add(listing);
            }
        }
        return active;
    }

    /** Any listing with this id, active or not, or null: for its host's own screens. */
    synchronized Listing anyById(String id) {
        for (Listing listing : listings) {
            if (listing.id.equals(id)) {
                return listing;
            }
        }
        return null;
    }

    /** The host's active or inactive listings, in data order. */
    synchronized List<Listing> byHost(String hostId, boolean active) {
        List<Listing> own = new ArrayList<>();
        for (Listing listing : listings) {
            if (listing.hostId.equals(hostId) && listing.active == active) {
                own.add(listing);
            }
        }
        return own;
    }

    /**
     * api_featured: the active listings flagged featured, and one banner per city that has active
     * listings, the city with most listings first.
     */
    synchronized JsonObject featured(Call call) {
        JsonArray featured = new JsonArray();
        Map<String, List<Listing>> cities = new LinkedHashMap<>();
        for (Listing listing : listings) {
            if (!listing.active) {
                continue;
            }
            if (listing.featured) {
                featured.add(summary(listing, currencyOf(call, listing)));
            }
            if (!cities.containsKey(listing.location())) {
                cities.put(listing.location(), new ArrayList<Listing>());
            }
            cities.get(listing.location()).add(listing);
        }
        List<List<Listing>> byCount = new ArrayList<>(cities.values());
        byCount.sort((a, b) -> b.size() - a.size());
        JsonArray banners = new JsonArray();
        for (List<Listing> city : byCount) {
            Listing best = city.get(0);
            for (Listing listing : city) {
                if (listing.rating > best.rating) {
                    best = listing;
                }
            }
            JsonObject banner = new JsonObject();
            banner.addProperty("url", best.images.get(0));
            banner.addProperty("location", best.location());
            banner.addProperty("location_display", best.city);
            banners.add(banner);
        }
        JsonObject answer = new JsonObject();
        answer.add("banners", banners);
        answer.add("listings", featured);
        return answer;
    }

    /** api_listing GET: one active listing in full; 404 for an unknown or inactive one. */
    synchronized JsonObject listing(Call call) {
        Listing listing = byId(call.param(LISTING_ID));
        // The host still sees an inactive listing of their own, to edit it.
        Listing own = anyById(call.param(LISTING_ID));
        Accounts.User user = accounts.sessionUser(call);
        if (listing == null && own != null && user != null && own.hostId.equals(user.id)) {
            listing = own;
        }
        if (listing == null) {
            call.status = 404;
            return ApiServer.message("This listing is not available.");
        }
        String currency = "true".equals(call.param(USE_LISTING_CURRENCY)) ? listing.currency : currencyOf(call, listing);
        JsonObject answer = new JsonObject();
        answer.addProperty("listing_id", listing.id);
        answer.addProperty("title", listing.title);
        answer.addProperty("address_line1", listing.addressLine1);
        answer.addProperty("address_line2", listing.addressLine2);
        answer.addProperty("address", listing.addressLine1 + ", " + listing.zip + " " + listing.city);
        answer.addProperty("city", listing.city);
        answer.addProperty("country", listing.country);
        answer.addProperty("country_code", listing.countryCode);
        answer.addProperty("zip", listing.zip);
        answer.addProperty("lat", String.valueOf(listing.lat));
        answer.addProperty("long", String.valueOf(listing.lng));
        answer.addProperty("url_alias", SITE + listing.id);
        answer.addProperty("share_link", SITE + listing.id);
        answer.addProperty("description", listing.description);
        answer.addProperty("house_rules", listing.houseRules);
        answer.addProperty("total_review_count", listing.reviewsCount);
        answer.addProperty("rating", listing.rating);
        answer.addProperty("cover_image", listing.images.get(0));
        answer.addProperty("image", listing.images.get(0));
        answer.addProperty("check_in_time", listing.checkInTime);
        answer.addProperty("check_out_time", listing.checkOutTime);
        answer.addProperty("instant_booking", listing.instantBooking);
        answer.addProperty("availability", true);
        answer.addProperty("license_compliant", false);
        answer.add("pricing", pricing(listing, currency));
        answer.add("cancellation_policy", policy(listing));
        answer.add("host", host(listing.hostId));
        answer.add("room_details", roomDetails(listing, currency));
        JsonObject amenities = new JsonObject();
        amenities.add("selected", ApiServer.GSON.toJsonTree(listing.amenities));
        amenities.add("unselected", new JsonArray());
        answer.add("amenities", amenities);
        JsonArray images = new JsonArray();
        for (String url : listing.images) {
            JsonObject image = new JsonObject();
            image.addProperty("large_size", url);
            image.addProperty("full_size", url);
            images.add(image);
        }
        answer.add("images", images);
        answer.add("reviews", profiles.listingReviews(listing.id));
        return answer;
    }

    /** A listing in the shape of FeaturedListing (whole-star rating, counts as text). */
    private JsonObject summary(Listing listing, String currency) {
        JsonObject summary = new JsonObject();
        summary.addProperty("listing_id", listing.id);
        summary.addProperty("title", listing.title);
        summary.addProperty("image", listing.images.get(0));
        summary.addProperty("url", SITE + listing.id);
        summary.addProperty("location", listing.location());
        summary.addProperty("room_type", listing.roomType);
        summary.addProperty("bedrooms", String.valueOf(listing.bedrooms));
        summary.addProperty("accommodates", String.valueOf(listing.accommodates));
        summary.addProperty("reviews_count", listing.reviewsCount);
        summary.addProperty("rating", Math.round(listing.rating));
        summary.addProperty("instant_booking", listing.instantBooking);
        summary.addProperty("discount_type", listing.discountType);
        summary.add("pricing", pricing(listing, currency));
        return summary;
    }

    /** The listing's cancellation policy, as in data/cancellation_policies.json. */
    JsonObject policy(Listing listing) {
        return policies.get(listing.cancellationPolicy);
    }

    /** The nightly price and fees of a listing (Pricing), converted to the currency. */
    JsonObject pricing(Listing listing, String currency) {
        long regular = convert(listing.nightlyPrice, listing.currency, currency);
        long discounted = Math.round(regular * (100 - listing.discountPercent) / 100);
        JsonObject pricing = new JsonObject();
        pricing.addProperty("currency", currency);
        pricing.addProperty("regular_nightly_price", regular);
        pricing.addProperty("discounted_nightly_price", discounted);
        pricing.addProperty("nightly_display_price", discounted);
        pricing.addProperty("nightly_strike_price", discounted < regular ? regular : 0);
        pricing.addProperty("total_discount", listing.discountPercent);
        pricing.addProperty("discount_given", listing.discountPercent > 0);
        pricing.addProperty("discount_type", listing.discountType);
        pricing.addProperty("cleaning_fee", convert(listing.cleaningFee, listing.currency, currency));
        pricing.addProperty("security_deposit", convert(listing.securityDeposit, listing.currency, currency));
        pricing.addProperty("additional_guest_fee", convert(listing.additionalGuestFee, listing.currency, currency));
        return pricing;
    }

    private JsonObject roomDetails(Listing listing, String currency) {
        JsonObject details = new JsonObject();
        details.addProperty("property_type", listing.propertyType);
        details.addProperty("property_type_display", listing.propertyType.replace('_', ' '));
        details.addProperty("room_type", listing.roomType);
        details.addProperty("room_type_display", roomTypeDisplay(listing.roomType));
        details.addProperty("accommodates", String.valueOf(listing.accommodates));
        details.addProperty("bedrooms", listing.bedrooms);
        details.addProperty("bathrooms", listing.bathrooms);
        details.addProperty("beds", listing.beds);
        details.addProperty("bed_type", listing.bedType);
        details.addProperty("bed_type_display", listing.bedType.replace('_', ' '));
        details.addProperty("additional_guest_fees",
                String.valueOf(convert(listing.additionalGuestFee, listing.currency, currency)));
        details.addProperty("additional_guest_fees_apply_after", String.valueOf(listing.additionalGuestsAfter));
        details.addProperty("cleaning_fees", convert(listing.cleaningFee, listing.currency, currency));
        details.addProperty("cleaning_fees_policy", "Charged once per stay.");
        details.addProperty("security_deposit", convert(listing.securityDeposit, listing.currency, currency));
        details.addProperty("security_deposit_info", "Held on your card and released after check-out.");
        details.addProperty("check_in_time", listing.checkInTime);
        details.addProperty("check_out_time", listing.checkOutTime);
        details.addProperty("min_nights", listing.minNights);
        details.addProperty("max_nights", listing.maxNights);
        details.addProperty("room_size", listing.roomSize);
        details.addProperty("room_size_units", "m");
        details.addProperty("room_unit_superscript", 2);
        return details;
    }

    private static String roomTypeDisplay(String roomType) {
        switch (roomType) {
            case "entire_home":
                return "entire home/apt";
            case "private_room":
                return "private room";
            default:
                return "shared room";
        }
    }

    /** The host as the app's User, with the profile an about-the-host block shows. */
    private JsonObject host(String hostId) {
        Accounts.User user = accounts.user(hostId);
        JsonObject host = new JsonObject();
        host.addProperty("id", user.id);
        host.addProperty("name", user.name());
        host.addProperty("first_name", user.firstName);
        host.addProperty("last_name", user.lastName);
        host.addProperty("email", user.email);
        host.addProperty("image", user.profileImage == null ? "" : user.profileImage);
        Profiles.Profile profile = profiles.profileOf(user);
        host.addProperty("location", profile.location);
        host.addProperty("member_since", profile.memberSince);
        host.addProperty("response_rate", profile.responseRate);
        host.addProperty("response_time_text", Profiles.responseTimeText(profile.responseTime));
        host.addProperty("about_me", profile.aboutMe);
        return host;
    }

    /** The cookie's currency when the server knows it, else the listing's own. */
    String currencyOf(Call call, Listing listing) {
        String currency = call.cookie("currency");
        return currency != null && rates.containsKey(currency.toUpperCase(Locale.ROOT))
                ? currency.toUpperCase(Locale.ROOT) : listing.currency;
    }

    /** An amount in whole units of the other currency. */
    long convert(double amount, String from, String to) {
        return Math.round(amount / rates.get(from) * rates.get(to));
    }

    /** A listing in the shape of the app's SimilarListingsData, for a host's listings and similar listings. */
    JsonObject similarSummary(Listing listing, String currency) {
        JsonObject row = new JsonObject();
        row.addProperty("listing_id", listing.id);
        row.addProperty("title", listing.title);
        row.addProperty("image", listing.images.isEmpty() ? "" : listing.images.get(0));
        row.addProperty("city", listing.city);
        row.addProperty("country", listing.country);
        row.addProperty("lat", String.valueOf(listing.lat));
        row.addProperty("long", String.valueOf(listing.lng));
        row.addProperty("room_type", listing.roomType);
        row.addProperty("accommodates", String.valueOf(listing.accommodates));
        row.addProperty("bedrooms", String.valueOf(listing.bedrooms));
        row.addProperty("address_line1", listing.addressLine1);
        row.addProperty("address_line2", listing.addressLine2);
        row.addProperty("zip", listing.zip);
        row.addProperty("house_rules", listing.houseRules);
        row.addProperty("rating", listing.rating);
        row.addProperty("total_review_count", listing.reviewsCount);
        row.add("pricing", pricing(listing, currency));
        return row;
    }

    /** A listing in the shape of the app's SearchListing (coordinates as text), for search and favourites. */
    JsonObject searchSummary(Listing listing, String currency) {
        JsonObject summary = new JsonObject();
        summary.addProperty("listing_id", listing.id);
        summary.addProperty("title", listing.title);
        summary.addProperty("city", listing.city);
        summary.addProperty("state", listing.state);
        summary.addProperty("country", listing.country);
        summary.addProperty("bedrooms", listing.bedrooms);
        summary.addProperty("accommodates", String.valueOf(listing.accommodates));
        summary.addProperty("room_type", listing.roomType);
        summary.addProperty("cover_image", listing.images.get(0));
        summary.addProperty("small_image", listing.images.get(0));
        summary.addProperty("thumb_image", listing.images.get(0));
        summary.addProperty("total_review", listing.reviewsCount);
        summary.addProperty("rating", listing.rating);
        summary.addProperty("instant_booking", listing.instantBooking);
        summary.addProperty("lat", String.valueOf(listing.lat));
        summary.addProperty("long", String.valueOf(listing.lng));
        summary.add("pricing", pricing(listing, currency));
        JsonObject host = new JsonObject();
        host.addProperty("id", listing.hostId);
        host.addProperty("name", accounts.user(listing.hostId).name());
        summary.add("host", host);
        return summary;
    }
}
