// Stand-in for the app's REST API: a host's own listings. The host's list by state, activating and
// deactivating a listing, its description and new photos. Edits change the records of
// data/listings.json kept in memory, so every endpoint that shows a listing shows them.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Answers in the shapes of the app's SimilarListingsData (the lists), ListingActivateData
 * (activation and description) and ResponseHolder (photo upload). Edits need the host's session:
 * without one they answer 401, for a listing of someone else they answer the refusal in the body.
 */
final class HostListings {

    // Parameter names: the values of the app's key_* strings.
    private static final String HOST_ID = "host_id";
    private static final String ACTIVE = "active";
    private static final String PER_PAGE = "per_page";
    private static final String PAGE_NUMBER = "page_number";
    private static final String LISTING_ID = "listing_id";
    private static final String ACTIVATE = "activate";
    private static final String BODY = "body";
    /** The multipart field of the photo (GsonMultipartRequest). */
    private static final String IMAGE_FILE = "image_file";

    /** As the app's listing_description_min_characters. */
    private static final int MIN_DESCRIPTION = 50;
    private static final int DEFAULT_PAGE_SIZE = 10;
    /** Where uploaded photos are published. */
    static final String IMAGES = "https://img.rentals.example/listings/";

    private final Listings listings;
    private final Accounts accounts;

    HostListings(Listings listings, Accounts accounts) {
        this.listings = listings;
        this.accounts = accounts;
    }

    /**
     * api_listing_byhost: a page of the host's listings. Active ones ("active" 1 or none) are
     * public; inactive ones ("active" 2) only go to the host.
     */
    JsonElement byHost(Call call) {
        String hostId = call.param(HOST_ID);
        boolean active = !"2".equals(call.param(ACTIVE));
        Accounts.User user = accounts.sessionUser(call);
        if (!active && (user == null || !user.id.equals(hostId))) {
            return Accounts.unauthorized(call);
        }
        int perPage = number(call.param(PER_PAGE), DEFAULT_PAGE_SIZE);
        int page = number(call.param(PAGE_NUMBER), 1);
        List<Listings.Listing> own = listings.byHost(hostId == null ? "" : hostId, active);
        JsonArray answer = new JsonArray();
        synchronized (listings) {
            for (int i = (page - 1) * perPage; i >= 0 && i < own.size() && i < page * perPage; i++) {
                answer.add(listings.similarSummary(own.get(i), listings.currencyOf(call, own.get(i))));
            }
        }
        return answer;
    }

    /** PUT api_listing: "activate" Y/N switches the listing on or off; "body" is its new description. */
    JsonObject update(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        Listings.Listing listing = listings.anyById(call.param(LISTING_ID));
        String activate = call.param(ACTIVATE);
        JsonObject answer = new JsonObject();
        synchronized (listings) {
            boolean own = listing != null && listing.hostId.equals(user.id);
            if (activate != null) {
                if (own && (activate.equals("Y") || activate.equals("N"))) {
                    listing.active = activate.equals("Y");
                    answer.addProperty("message", listing.active ? "Your listing is active." : "Your listing is inactive.");
                } else {
                    answer.addProperty("message", own ? "Unknown activation request." : "You can only change your own listings.");
                }
                answer.addProperty("listing_status", listing != null && listing.active);
                return answer;
            }
            String body = call.param(BODY);
            boolean updated = false;
            if (!own) {
                answer.addProperty("message", "You can only change your own listings.");
            } else if (body == null || body.length() < MIN_DESCRIPTION) {
                answer.addProperty("message", "The description must be at least " + MIN_DESCRIPTION + " characters long.");
            } else {
                listing.description = body;
                updated = true;
                answer.addProperty("message", "Your description has been updated.");
            }
            answer.addProperty("update_status", updated);
        }
        return answer;
    }

    /** api_listing_image: a JPEG in the multipart field image_file becomes the listing's last photo. */
    JsonObject uploadImage(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        Listings.Listing listing = listings.anyById(call.param(LISTING_ID));
        String image = part(call.text, IMAGE_FILE);
        JsonObject answer = new JsonObject();
        synchronized (listings) {
            if (listing == null || !listing.hostId.equals(user.id)) {
                answer.addProperty("message", "You can only change your own listings.");
            } else if (image == null || image.isEmpty()) {
                answer.addProperty("message", "No photo came with the upload.");
            } else {
                listing.images.add(IMAGES + listing.id + "/" + (listing.images.size() + 1) + ".jpg");
                answer.addProperty("upload_status", true);
                answer.addProperty("message", "Your photo has been added.");
                return answer;
            }
        }
        answer.addProperty("upload_status", false);
        return answer;
    }

    /**
     * The content of a multipart form field, or null. The body is read as text, which keeps the
     * part boundaries and headers intact.
     */
    static String part(String body, String name) {
        if (body == null || !body.startsWith("--")) {
            return null;
        }
        String boundary = body.substring(0, body.indexOf("\r\n"));
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                String content = part.substring(headersEnd + 4);
                return content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
            }
        }
        return null;
    }

    private static int number(String text, int fallback) {
        try {
            return text == null ? fallback : Math.max(1, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
