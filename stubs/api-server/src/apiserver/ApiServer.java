// Stand-in for the app's REST API: an HTTP server on 127.0.0.1 that serves the paths of the app's
// api_* string resources under /api/apps/v2/ (and the place services under /maps/api/), with
// answers computed from its data files and the state it keeps in memory.
package apiserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Started and stopped by the tests and by the app's start class in the same JVM. Each start reads
 * the data files afresh, so accounts made and sessions opened live until stop.
 */
public final class ApiServer {

    public static final int DEFAULT_PORT = 8089;
    /** The data folder, relative to the project root. */
    public static final String DEFAULT_DATA_DIR = "stubs/api-server/data";

    static final String BASE_PATH = "/api/apps/v2/";
    /** Data files use snake_case names for the camelCase fields of the data classes. */
    static final Gson GSON = new GsonBuilder().serializeNulls()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private static HttpServer server;
    private static ApiServer running;

    /** One endpoint: reads the call, may set its status and cookies, returns the JSON answer (an object or a list). */
    interface Handler {
        JsonElement handle(Call call);
    }

    private final Map<String, Handler> routes = new HashMap<>();
    private final JsonObject initData;
    private final Bookings bookings;
    private final Accounts accounts;

    private ApiServer(File dataDir) throws IOException {
        initData = read(dataDir, "init.json", JsonObject.class);
        Accounts accounts = new Accounts(dataDir, initData.getAsJsonObject("currencies").keySet());
        this.accounts = accounts;

        // Keys are "METHOD path"; the paths are the values of the app's api_* strings.
        routes.put("GET app/init", this::init);                          // api_init
        routes.put("POST users/login", accounts::signIn);                // api_auth
        routes.put("POST users/signup", accounts::signUp);               // api_email_signup
        routes.put("POST users/login/social", accounts::socialSignIn);   // api_doorkeeper
        routes.put("POST users/signup/facebook", accounts::facebookSignUp); // api_fb_signup
        routes.put("POST users/signup/google", accounts::googleSignUp);  // api_google_signup
        routes.put("POST users/password/reset", accounts::resetPassword); // api_reset_password
        routes.put("GET users/logout", accounts::logout);                // api_logout
        routes.put("GET firebase/token", accounts::firebaseToken);      // api_firebase_token
        Profiles profiles = new Profiles(dataDir, accounts, initData.getAsJsonObject("currencies").keySet());
        routes.put("GET users/profile", profiles::profile);              // api_profile
        routes.put("POST users/profile", profiles::editProfile);         // api_profile
        routes.put("POST users/profile/image", profiles::uploadImage);   // api_profile_image
        routes.put("GET country_codes", profiles::countryCodes);         // api_country_codes
        routes.put("POST reviews", profiles::reviews);                   // api_list_review
        routes.put("POST users/notifications", profiles::notifications); // api_notifications
        routes.put("POST users/currency", profiles::setCurrency);        // api_set_currency

        Listings listings = new Listings(dataDir, accounts, profiles);
        profiles.listings = listings;
        routes.put("POST featured", listings::featured);                 // api_featured
        routes.put("GET listing", listings::listing);                    // api_listing
        Favourites favourites = new Favourites(listings);
        routes.put("POST listings/by_ids", favourites::byIds);           // api_listings_by_id
        Inbox inbox = new Inbox(dataDir, accounts, listings);
        routes.put("POST inbox", inbox::inbox);                          // api_inbox
        routes.put("POST inbox/conversation", inbox::conversation);      // api_conversation
        routes.put("POST inbox/message", inbox::sendMessage);            // api_send_message
        routes.put("POST inbox/message/availability", inbox::sendAvailability); // api_send_message_available
        routes.put("POST inbox/offer/remove", inbox::removeOffer);       // api_remove_special_offer
        Calendars calendars = new Calendars(dataDir, listings, accounts);
        Reservations reservations = new Reservations(dataDir, accounts, profiles, listings, inbox, calendars);
        routes.put("POST trips", reservations::trips);                   // api_trips
        routes.put("POST trips/details", reservations::trip);            // api_trip
        routes.put("POST reservations", reservations::hostReservations); // api_reservations
        routes.put("POST reservations/details", reservations::reservation); // api_reservation
        routes.put("POST bookings/confirm", reservations::confirm);      // api_confirm_reservation
        routes.put("POST reservations/reject", reservations::reject);    // api_reject_reservation
        routes.put("POST reservations/cancel", reservations::cancel);    // api_cancel_reservation
        routes.put("POST reservations/review", reservations::review);    // api_submit_review
        Search search = new Search(listings, calendars);
        routes.put("GET destinations/popular", search::popularDestinations); // search_popular_destinations
        routes.put("POST listings/search", search::search);              // api_search
        routes.put("GET place/autocomplete/json", search::autocomplete); // google_places_search_url, under Search.MAPS_PATH
        routes.put("GET geocode/json", search::geocode);                 // google_gecode_url, under Search.MAPS_PATH
        routes.put("GET listings/similar", search::similar);             // api_similar_listings
        HostListings hostListings = new HostListings(listings, accounts);
        routes.put("POST listings/byhost", hostListings::byHost);        // api_listing_byhost
        routes.put("PUT listing", hostListings::update);                 // api_listing (activate, body)
        routes.put("POST listing/image", hostListings::uploadImage);     // api_listing_image
        routes.put("POST listing/calendar", calendars::months);          // api_calendar_listing
        routes.put("PUT listing/calendar", calendars::update);           // api_calendar_listing
        routes.put("GET listing/pricing", calendars::pricing);           // api_listing_pricing
        SpecialOffers offers = new SpecialOffers(listings, calendars, accounts, inbox);
        routes.put("POST messages/special_offer", offers::send);         // api_send_offer
        bookings = new Bookings(accounts, profiles, listings, calendars, inbox, reservations);
        routes.put("POST bookings/prebooking_info", bookings::prebookingInfo); // api_bookings_prebooking_info
        routes.put("POST bookings/reserve", bookings::reserve);          // api_bookings_reserve
        routes.put("POST messages/contact_host", bookings::contactHost); // api_contact_host
    }

    /** Starts on 127.0.0.1:port with the data in stubs/api-server/data under the working folder. */
    public static void start(int port) throws IOException {
        start(port, new File(DEFAULT_DATA_DIR));
    }

    /** Does nothing when the server is already running. */
    public static synchronized void start(int port, File dataDir) throws IOException {
        if (server != null) {
            return;
        }
        final ApiServer api = new ApiServer(dataDir);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(BASE_PATH, api::serve);
        http.createContext(Pages.PATH, new Pages(dataDir)::serve);
        http.createContext(Search.MAPS_PATH, api::serve);
        http.createContext(Bookings.PAYMENT_PATH, api.bookings::servePayment);
        http.start();
        server = http;
        running = api;
    }

    /** The push token (device_token) that the user's last sign-in carried, or null. */
    public static synchronized String deviceToken(String userId) {
        return running == null ? null : running.accounts.deviceToken(userId);
    }

    /** The server's own address, e.g. "http://127.0.0.1:8089/". */
    static synchronized String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Stops the server and drops what it kept in memory. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            running = null;
        }
    }

    /** api_init: the start-up data the app saves (InitData). */
    private JsonObject init(Call call) {
        JsonObject answer = initData.deepCopy();
        answer.addProperty("init_flag", true);
        return answer;
    }

    private void serve(HttpExchange exchange) throws IOException {
        JsonElement answer;
        Call call;
        try {
            String path = exchange.getRequestURI().getRawPath().substring(exchange.getHttpContext().getPath().length());
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Headers headers = exchange.getRequestHeaders();
            List<String> cookies = headers.get("Cookie");
            call = new Call(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
                    cookies == null ? null : String.join(";", cookies), headers.getFirst("Authorization"),
                    new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            Handler handler = routes.get(call.method + " " + path);
            if (handler != null) {
                answer = handler.handle(call);
            } else if (routes.containsKey("GET " + path) || routes.containsKey("POST " + path)) {
                call.status = 405;
                answer = message("Method not allowed");
            } else {
                call.status = 404;
                answer = message("Not found");
            }
        } catch (RuntimeException e) {
            call = new Call("", "", null, null, null, null);
            call.status = 500;
            answer = message("Server error: " + e);
        }

        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        Headers out = exchange.getResponseHeaders();
        out.set("Content-Type", "application/json; charset=utf-8");
        // Volley caches nothing that says no-cache.
        out.set("Cache-Control", "no-cache");
        for (String cookie : call.setCookies) {
            out.add("Set-Cookie", cookie);
        }
        exchange.sendResponseHeaders(call.status, bytes.length);
        OutputStream body = exchange.getResponseBody();
        body.write(bytes);
        body.close();
    }

    static JsonObject message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", text);
        return answer;
    }

    static <T> T read(File dataDir, String name, Type type) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(dataDir, name)), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
