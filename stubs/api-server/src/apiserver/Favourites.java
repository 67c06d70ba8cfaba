// Stand-in for the app's REST API: the listings of a favourites group. The groups themselves live
// in Firebase; the app sends their listing ids and shows what comes back.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Answers in the shape of the app's SearchListingsData, with prices in the currency of the
 * request's "currency" cookie when the server knows it, else in each listing's own.
 */
final class Favourites {

    private final Listings listings;
    private final Accounts accounts;
    private final Set<String> currencies;

    Favourites(File dataDir, Listings listings, Accounts accounts) throws IOException {
        this.listings = listings;
        this.accounts = accounts;
        Map<String, Double> rates = ApiServer.read(dataDir, "exchange_rates.json",
                new TypeToken<Map<String, Double>>() { }.getType());
        currencies = rates.keySet();
    }

    /**
     * api_listings_by_id POST, body {"listing_ids": [...]}: the active listings among the ids, in
     * the order asked; unknown and inactive ids are left out.
     */
    JsonObject byIds(Call call) {
        JsonArray found = new JsonArray();
        JsonElement ids = call.body.get("listing_ids");
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement id : ids.getAsJsonArray()) {
                Listings.Listing listing = listings.byId(id.getAsString());
                if (listing != null) {
                    found.add(summary(listing, currencyOf(call, listing)));
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", true);
        answer.addProperty("current_page", 1);
        answer.addProperty("total_pages", 1);
        answer.addProperty("total_entries", found.size());
        answer.addProperty("per_page", found.size());
        answer.add("listings", found);
        return answer;
    }

    /** A listing in the shape of SearchListing (coordinates as text). */
    private JsonObject summary(Listings.Listing listing, String currency) {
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
        summary.add("pricing", listings.pricing(listing, currency));
        JsonObject host = new JsonObject();
        host.addProperty("id", listing.hostId);
        host.addProperty("name", accounts.user(listing.hostId).name());
        summary.add("host", host);
        return summary;
    }

    private String currencyOf(Call call, Listings.Listing listing) {
        String currency = call.cookie("currency");
        return currency != null && currencies.contains(currency.toUpperCase(Locale.ROOT))
                ? currency.toUpperCase(Locale.ROOT) : listing.currency;
    }
}
