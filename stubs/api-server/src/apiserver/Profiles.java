// Stand-in for the app's REST API: profiles with their photos and listings, dialling codes, reviews,
// notification switches and the user's currency. Profile details come from data/profiles.json,
// reviews from data/reviews.json and dialling codes from data/countries.json; changes are kept in
// memory.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Profiles are public, but the phone number goes only to its owner. Edits, photos, notification
 * switches and the currency belong to the session's user and answer 401 without one.
 */
final class Profiles {

    // Parameter names: the values of the app's key_* strings.
    private static final String UID = "uid";
    private static final String LISTING_ID = "listing_id";
    private static final String ABOUT_ME = "about_me";
    private static final String COUNTRY_CODE = "country_code";
    private static final String PHONE_NUMBER = "phone_number";
    private static final String REVIEW_CONTEXT = "review_context";
    private static final String SORT = "sort";
    private static final String PAGE = "page_number";
    private static final String PER_PAGE = "per_page";
    private static final String NOTIFY_SWITCH = "app_notify_switch";
    private static final String SMS_SWITCH = "sms_switch";
    private static final String EMAIL_ID = "email_id";
    private static final String CURRENCY = "currency";
    /** The multipart field of the photo (GsonMultipartRequest). */
    private static final String IMAGE_FILE = "image_file";

    // Review contexts: reviews of a host's space, and references of a guest.
    static final String SPACE = "space";
    static final String GUEST = "guest";
    private static final int DEFAULT_PER_PAGE = 10;
    /** As the app's user_max_shown_reviews. */
    private static final int LISTING_REVIEWS = 3;
    /** Where uploaded profile photos are published. */
    static final String IMAGES = "https://img.rentals.example/users/";

    /** What a user tells about themself, as in data/profiles.json. */
    static final class Profile {
        String userId;
        String aboutMe;
        String location;
        String work;
        String education;
        List<String> languages;
        String memberSince;
        int responseRate;
        /** Typical hours to answer; 0 when not known. */
        int responseTime;
        String phoneNumber;
        /** Dialling code, "+NN". */
        String countryCode;
        boolean appNotifySwitch;
        boolean smsSwitch;
        /** Photos uploaded since the start, which numbers the next one's address. */
        transient int photos;
    }

    /** One review, as in data/reviews.json: of the subject's space, or of the subject as guest. */
    static final class Review {
        String id;
        String context;
        String subjectId;
        String listingId;
        String reviewerId;
        String body;
        int overall;
        int votes;
        String createdAt;
    }

    static final class Country {
        String name;
        String code;
    }

    private final Accounts accounts;
    private final Set<String> currencies;
    private final Map<String, Profile> profiles = new HashMap<>();
    private final List<Review> reviews;
    private final List<Country> countries;
    /** Set by ApiServer once the listings are read (they need the profiles for their hosts). */
    Listings listings;

    Profiles(File dataDir, Accounts accounts, Set<String> currencies) throws IOException {
        this.accounts = accounts;
        this.currencies = currencies;
        List<Profile> list = ApiServer.read(dataDir, "profiles.json", new TypeToken<List<Profile>>() { }.getType());
        for (Profile profile : list) {
            profiles.put(profile.userId, profile);
        }
        reviews = ApiServer.read(dataDir, "reviews.json", new TypeToken<List<Review>>() { }.getType());
        countries = ApiServer.read(dataDir, "countries.json", new TypeToken<List<Country>>() { }.getType());
        countries.sort(Comparator.comparing(c -> c.name));
    }

    /** api_profile GET: the user's profile (ProfileData). */
    synchronized JsonObject profile(Call call) {
        String uid = call.param(UID);
        Accounts.User user = accounts.user(uid);
        if (user == null) {
            call.status = uid == null ? 400 : 404;
            return ApiServer.message(uid == null ? "Please give a user id." : "No user has the id " + uid + ".");
        }
        Profile profile = profileOf(user);
        JsonObject answer = new JsonObject();
        answer.addProperty("user_id", user.id);
        answer.addProperty("name", user.name());
        answer.addProperty("first_name", user.firstName);
        answer.addProperty("last_name", user.lastName);
        answer.addProperty("user_type", user.type);
        answer.addProperty("image", user.profileImage == null ? "" : user.profileImage);
        answer.addProperty("about_me", profile.aboutMe);
        answer.addProperty("location", profile.location);
        answer.addProperty("work", profile.work);
        answer.addProperty("education", profile.education);
        answer.add("languages", ApiServer.GSON.toJsonTree(profile.languages));

        JsonObject credentials = new JsonObject();
        credentials.addProperty("email", user.email != null);
        credentials.addProperty("phone", profile.phoneNumber != null);
        credentials.addProperty("facebook", user.facebookId != null);
        credentials.addProperty("google", user.googleId != null);
        answer.add("credentials", credentials);

        JsonObject metadata = new JsonObject();
        metadata.addProperty("member_since", profile.memberSince);
        metadata.addProperty("response_rate", profile.responseRate);
        metadata.addProperty("response_time", profile.responseTime);
        metadata.addProperty("response_time_text", responseTimeText(profile.responseTime));
        if (user == accounts.sessionUser(call)) {
            metadata.addProperty("phone_number", profile.phoneNumber);
            metadata.addProperty("country_code", profile.countryCode);
        }
        answer.add("metadata", metadata);

        List<Listings.Listing> own = listings.byHost(user.id, true);
        answer.addProperty("total_listings", own.size());
        JsonArray rows = new JsonArray();
        for (Listings.Listing listing : own.subList(0, Math.min(own.size(), DEFAULT_PER_PAGE))) {
            rows.add(listingRow(call, listing));
        }
        answer.add("listings", rows);

        List<Review> spaceReviews = find(user.id, null, SPACE, "vote");
        answer.addProperty("total_reviews", spaceReviews.size());
        answer.add("reviews", profileReviews(spaceReviews, false));
        List<Review> references = find(user.id, null, GUEST, "vote");
        answer.addProperty("total_references", references.size());
        answer.add("references", profileReviews(references, true));
        return answer;
    }

    /** api_profile POST: the session user's about-me text and phone number. */
    synchronized JsonObject editProfile(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        String phone = call.param(PHONE_NUMBER);
        String code = call.param(COUNTRY_CODE);
        JsonObject answer = new JsonObject();
        if (phone == null || !phone.matches("[0-9]{5,15}")) {
            answer.addProperty("update_status", false);
            answer.addProperty("message", "Please enter a phone number of 5 to 15 digits.");
            return answer;
        }
        if (code == null || country(code) == null) {
            answer.addProperty("update_status", false);
            answer.addProperty("message", "Please choose the country of your phone number.");
            return answer;
        }
        Profile profile = profileOf(user);
        profile.phoneNumber = phone;
        profile.countryCode = "+" + country(code).code;
        if (call.param(ABOUT_ME) != null) {
            profile.aboutMe = call.param(ABOUT_ME);
        }
        answer.addProperty("update_status", true);
        answer.addProperty("message", "Your profile has been updated.");
        return answer;
    }

    /**
     * api_profile_image: a photo in the multipart field image_file becomes the session user's
     * picture, at a new address for each upload.
     */
    synchronized JsonObject uploadImage(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        String image = HostListings.part(call.text, IMAGE_FILE);
        JsonObject answer = new JsonObject();
        if (image == null || image.isEmpty()) {
            answer.addProperty("upload_status", false);
            answer.addProperty("message", "No photo came with the upload.");
            return answer;
        }
        Profile profile = profileOf(user);
        profile.photos++;
        user.profileImage = IMAGES + user.id + "/" + profile.photos + ".jpg";
        answer.addProperty("upload_status", true);
        answer.addProperty("message", "Your photo has been updated.");
        return answer;
    }

    /** api_country_codes: ["Name (+NN)", "+NN"] pairs by name (PreBookingData.countryCodes). */
    JsonObject countryCodes(Call call) {
        JsonArray list = new JsonArray();
        for (Country country : countries) {
            JsonArray entry = new JsonArray();
            entry.add(country.name + " (+" + country.code + ")");
            entry.add("+" + country.code);
            list.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", true);
        answer.add("country_codes", list);
        return answer;
    }

    /** api_list_review: one page of a user's or a listing's reviews (ReviewsList). */
    synchronized JsonObject reviews(Call call) {
        String uid = call.param(UID);
        String listingId = call.param(LISTING_ID);
        String context = call.param(REVIEW_CONTEXT);
        if (uid == null && listingId == null) {
            call.status = 400;
            return ApiServer.message("Please give a user or a listing id.");
        }
        if (context != null && !context.equals(SPACE) && !context.equals(GUEST)) {
            call.status = 400;
            return ApiServer.message("Unknown review context " + context + ".");
        }
        int page = number(call.param(PAGE), 1);
        int perPage = number(call.param(PER_PAGE), DEFAULT_PER_PAGE);
        if (page < 1 || perPage < 1) {
            call.status = 400;
            return ApiServer.message("Pages and page sizes start at 1.");
        }
        List<Review> found = find(uid, listingId, context, call.param(SORT));
        int totalPages = (found.size() + perPage - 1) / perPage;
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
            Review review = found.get(i);
            Accounts.User reviewer = accounts.user(review.reviewerId);
            JsonObject item = new JsonObject();
            JsonObject ratings = new JsonObject();
            ratings.addProperty("overall", String.valueOf(review.overall));
            item.add("ratings", ratings);
            item.addProperty("body", review.body);
            item.addProperty("reviewer", review.reviewerId);
            item.addProperty("created_at", review.createdAt);
            item.addProperty("ctx", review.context);
            item.addProperty("ctx_id", review.listingId);
            item.addProperty("ctx_owner", review.subjectId);
            item.addProperty("reviewer_name", reviewer.name());
            item.addProperty("reviewer_first_name", reviewer.firstName);
            item.addProperty("reviewer_last_name", reviewer.lastName);
            item.addProperty("reviewer_profile_image", imageOf(reviewer));
            items.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total_count", found.size());
        answer.addProperty("page", page);
        answer.addProperty("count", items.size());
        answer.addProperty("per_page", perPage);
        answer.addProperty("total_pages", totalPages);
        answer.addProperty("prev_page", page > 1 ? page - 1 : 0);
        answer.addProperty("next_page", page < totalPages ? page + 1 : 0);
        answer.add("items", items);
        return answer;
    }

    /**
     * api_notifications: without switches, the session user's switches; with "1"/"0" switches,
     * their change. SMS alerts need a phone number on the profile.
     */
    synchronized JsonObject notifications(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        Profile profile = profileOf(user);
        String push = call.param(NOTIFY_SWITCH);
        String sms = call.param(SMS_SWITCH);
        JsonObject answer = new JsonObject();
        String error = null;
        if ((push != null && !push.matches("[01]")) || (sms != null && !sms.matches("[01]"))) {
            error = "Notification switches are 1 or 0.";
        } else if ("1".equals(sms) && !profile.smsSwitch && profile.phoneNumber == null) {
            error = "Add a phone number to your profile to get SMS alerts.";
        }
        if (error == null) {
            if (push != null) {
                profile.appNotifySwitch = push.equals("1");
            }
            if (sms != null) {
                profile.smsSwitch = sms.equals("1");
            }
        }
        answer.addProperty("status", error == null);
        answer.addProperty("message", error != null ? error
                : push == null && sms == null ? null : "Your notification settings have been saved.");
        answer.addProperty("app_notify_switch", profile.appNotifySwitch);
        answer.addProperty("sms_switch", profile.smsSwitch);
        return answer;
    }

    /** api_set_currency: the session user's currency, also set as the "currency" cookie. */
    synchronized JsonObject setCurrency(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        if (user == null) {
            return Accounts.unauthorized(call);
        }
        String who = call.param(EMAIL_ID);
        if (who != null && !who.equals(user.id) && !who.equalsIgnoreCase(String.valueOf(user.email))) {
            call.status = 403;
            return ApiServer.message("You can only change your own currency.");
        }
        String currency = call.param(CURRENCY);
        if (currency == null || !currencies.contains(currency.toUpperCase())) {
            call.status = 400;
            return ApiServer.message("The currency " + currency + " is not supported.");
        }
        user.currency = currency.toUpperCase();
        call.setCookie("currency", user.currency);
        JsonObject answer = new JsonObject();
        answer.addProperty("update_status", "true");
        answer.addProperty("message", "Prices are now shown in " + user.currency + ".");
        return answer;
    }

    /** The user's profile; a user without one (a new account) gets an empty one. */
    /** The user's profile; one is made for a user that has none yet. */
    synchronized Profile profileOf(Accounts.User user) {
        Profile profile = profiles.get(user.id);
        if (profile == null) {
            profile = new Profile();
            profile.userId = user.id;
            profile.languages = new ArrayList<>();
            profile.memberSince = String.valueOf(Year.now().getValue());
            profile.appNotifySwitch = true;
            profiles.put(user.id, profile);
        }
        return profile;
    }

    /** The listing's most voted reviews, as many as a profile shows, in the shape of Review. */
    synchronized JsonArray listingReviews(String listingId) {
        List<Review> found = find(null, listingId, SPACE, "vote");
        return profileReviews(found.subList(0, Math.min(found.size(), LISTING_REVIEWS)), false);
    }

    synchronized int reviewCount(String listingId) {
        return find(null, listingId, SPACE, null).size();
    }

    /**
     * A review written after a stay: the guest's of the host's space (context "space", subject the
     * host) or the host's reference for the guest ("guest", subject the guest).
     */
    synchronized void addReview(String context, String subjectId, String listingId, String reviewerId, String body, int overall) {
        Review review = new Review();
        int last = 0;
        for (Review other : reviews) {
            last = Math.max(last, Integer.parseInt(other.id.substring(1)));
        }
        review.id = "r" + (last + 1);
        review.context = context;
        review.subjectId = subjectId;
        review.listingId = listingId;
        review.reviewerId = reviewerId;
        review.body = body;
        review.overall = overall;
        review.createdAt = LocalDate.now().toString();
        reviews.add(review);
        if (SPACE.equals(context)) {
            listings.anyById(listingId).reviewsCount = reviewCount(listingId);
        }
    }

    /** A listing in the shape of the app's ProfileListing (counts as text). */
    private JsonObject listingRow(Call call, Listings.Listing listing) {
        JsonObject row = new JsonObject();
        row.addProperty("listing_id", listing.id);
        row.addProperty("title", listing.title);
        row.addProperty("city", listing.city);
        row.addProperty("country", listing.country);
        row.addProperty("room_type", listing.roomType);
        row.addProperty("bedrooms", String.valueOf(listing.bedrooms));
        row.addProperty("accommodates", String.valueOf(listing.accommodates));
        row.add("pricing", listings.pricing(listing, listings.currencyOf(call, listing)));
        row.addProperty("total_review", listing.reviewsCount);
        row.addProperty("image", listing.images.get(0));
        row.addProperty("rating", listing.rating);
        return row;
    }

    /** Reviews of the user (or of the listing) in the context, by votes or else newest first. */
    private List<Review> find(String subjectId, String listingId, String context, String sort) {
        List<Review> found = new ArrayList<>();
        for (Review review : reviews) {
            if ((subjectId == null || subjectId.equals(review.subjectId))
                    && (listingId == null || listingId.equals(review.listingId))
                    && (context == null || context.equals(review.context))) {
                found.add(review);
            }
        }
        Comparator<Review> newest = Comparator.comparing((Review r) -> r.createdAt).reversed();
        found.sort("vote".equals(sort) ? Comparator.comparingInt((Review r) -> -r.votes).thenComparing(newest) : newest);
        return found;
    }

    /** Reviews in the profile's shape (Review, and References with the guest's id). */
    private JsonArray profileReviews(List<Review> list, boolean references) {
        JsonArray array = new JsonArray();
        for (Review review : list.subList(0, Math.min(list.size(), DEFAULT_PER_PAGE))) {
            Accounts.User reviewer = accounts.user(review.reviewerId);
            JsonObject item = new JsonObject();
            item.addProperty("review_id", review.id);
            item.addProperty("reviewer_id", review.reviewerId);
            item.addProperty("review_text", review.body);
            item.addProperty("ratings", String.valueOf(review.overall));
            item.addProperty("updated_at", review.createdAt);
            item.addProperty("reviewer_image", imageOf(reviewer));
            item.addProperty("reviewer_name", reviewer.name());
            item.addProperty("reviewer_first_name", reviewer.firstName);
            item.addProperty("reviewer_last_name", reviewer.lastName);
            item.addProperty("listing_id", review.listingId);
            if (references) {
                item.addProperty("guest_id", review.subjectId);
            }
            array.add(item);
        }
        return array;
    }

    /** The country of a dialling code given as "+NN" or "NN", or null. */
    private Country country(String code) {
        String digits = code.startsWith("+") ? code.substring(1) : code;
        for (Country country : countries) {
            if (country.code.equals(digits)) {
                return country;
            }
        }
        return null;
    }

    /** Users without a picture have an empty image address. */
    private static String imageOf(Accounts.User user) {
        return user.profileImage == null ? "" : user.profileImage;
    }

    static String responseTimeText(int hours) {
        if (hours <= 0) {
            return "Not available";
        }
        if (hours <= 1) {
            return "Within an hour";
        }
        return hours <= 24 ? "Within a day" : "A few days or more";
    }

    private static int number(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
