// Stand-in for the app's REST API: the listings of a favourites group. The groups themselves live
// in Firebase; the app sends their listing ids and shows what comes back.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Answers in the shape of the app's SearchListingsData, with prices in the currency of the
 * request's "currency" cookie when the server knows it, else in each listing's own.
 */
final class Favourites {

    private final Listings listings;

    Favourites(Listings listings) {
        this.listings = listings;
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
                    found.add(listings.searchSummary(listing, listings.currencyOf(call, listing)));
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
}
