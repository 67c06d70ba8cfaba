// Stand-in for the app's REST API: accounts and sessions. Users come from data/users.json
// (passwords as salted SHA-256); accounts made by sign-up and the sessions it opens are kept in
// memory.
package apiserver;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Answers in the shape of the app's AuthData: a failed sign-in is a 200 answer with
 * signin_status false and the server's message, which LoginFragment shows; a migrated account
 * gets the address to go to in "url". Calls that need a session answer 401 without a valid
 * bearer token.
 */
final class Accounts {

    // Parameter names: the values of the app's key_* strings.
    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String NETWORK_ID = "ssnid";
    private static final String TOKEN = "token";
    private static final String NETWORK_TYPE = "network_type";
    private static final String FB_USER_ID = "fb_user_id";
    private static final String FB_TOKEN = "fb_token";
    private static final String USER_ID = "user_id";
    private static final String DEVICE_TOKEN = "device_token";

    // The app's key_preregistered_state value.
    private static final String PREREGISTERED = "preregistered";
    private static final String ACTIVE = "active";
    private static final int MIN_PASSWORD_LENGTH = 6;

    /** One account, as in data/users.json. */
    static final class User {
        String id;
        String email;
        String firstName;
        String lastName;
        /** "host" or "guest". */
        String type;
        String currency;
        String countryCode;
        String profileImage;
        String passwordSalt;
        String passwordSha256;
        String facebookId;
        String googleId;
        /** "active", or "preregistered" for an account made for the user that has no password yet. */
        String state;
        /** Set for an account moved elsewhere: sign-in answers with this address. */
        String migratedUrl;

        String name() {
            String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
            return name.isEmpty() ? null : name;
        }
    }

    private final SecureRandom random = new SecureRandom();

    private final Map<String, User> users = new LinkedHashMap<>();
    /** Session token → user id. */
    private final Map<String, String> sessions = new HashMap<>();
    /** User id → the push token of the device the user last signed in on. */
    private final Map<String, String> deviceTokens = new HashMap<>();
    private final Set<String> currencies;

    Accounts(File dataDir, Set<String> currencies) throws IOException {
        this.currencies = currencies;
        List<User> list = ApiServer.read(dataDir, "users.json", new TypeToken<List<User>>() { }.getType());
        for (User user : list) {
            users.put(user.id, user);
        }
    }

    /** The user of the call's session, or null without a valid bearer token. */
    synchronized User sessionUser(Call call) {
        String userId = call.token == null ? null : sessions.get(call.token);
        return userId == null ? null : users.get(userId);
    }

    /** The account with the id, or null. */
    synchronized User user(String id) {
        return id == null ? null : users.get(id);
    }

    /** The push token the user's last sign-in carried, or null. */
    synchronized String deviceToken(String userId) {
        return deviceTokens.get(userId);
    }

    /** api_auth: email and password. */
    synchronized JsonObject signIn(Call call) {
        String email = call.param(EMAIL);
        String password = call.param(PASSWORD);
        if (email == null || password == null) {
            return failed("Please enter your email address and password.");
        }
        User user = byEmail(email);
        if (user != null && PREREGISTERED.equals(user.state)) {
            return failed("Your account is not set up yet. Please sign up to choose a password.");
        }
        if (user == null || user.passwordSha256 == null
                || !hash(user.passwordSalt, password).equals(user.passwordSha256)) {
            return failed("The email address or password is incorrect.");
        }
        return signedIn(call, user, false);
    }

    /** api_email_signup: a new account, or the completion of a preregistered one. */
    synchronized JsonObject signUp(Call call) {
        String email = call.param(EMAIL);
        String password = call.param(PASSWORD);
        String firstName = call.param(FIRST_NAME);
        String lastName = call.param(LAST_NAME);
        if (email == null || password == null || firstName == null || lastName == null) {
            return failed("Please fill in your name, email address and password.");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return failed("Please enter a valid email address.");
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            return failed("Your password must be at least " + MIN_PASSWORD_LENGTH + " characters long.");
        }
        User user = byEmail(email);
        if (user != null && !PREREGISTERED.equals(user.state)) {
            if (user.migratedUrl != null) {
                return signedIn(call, user, false);
            }
            return failed("An account with this email address already exists. Please sign in.");
        }
        if (user == null) {
            user = newUser(call);
            user.email = email;
        }
        user.firstName = firstName;
        user.lastName = lastName;
        user.state = ACTIVE;
        user.passwordSalt = newSecret(8);
        user.passwordSha256 = hash(user.passwordSalt, password);
        return signedIn(call, user, true);
    }

    /** api_doorkeeper: sign-in with a Facebook or Google account linked to an existing one. */
    synchronized JsonObject socialSignIn(Call call) {
        String networkId = call.param(NETWORK_ID);
        String networkType = call.param(NETWORK_TYPE);
        if (networkId == null || call.param(TOKEN) == null) {
            return failed("Signing in with this account did not work. Please try again.");
        }
        String network;
        if ("facebook".equals(networkType)) {
            network = "Facebook";
        } else if ("google_plus".equals(networkType)) {
            network = "Google";
        } else {
            return failed("Signing in with this network is not supported.");
        }
        User user = byNetworkId(networkType, networkId);
        if (user == null) {
            return failed("No account is linked to this " + network + " account. Please sign up first.");
        }
        return signedIn(call, user, false);
    }

    /** api_fb_signup: an account linked to the Facebook user, or sign-in if there is one. */
    synchronized JsonObject facebookSignUp(Call call) {
        return socialSignUp(call, "facebook", call.param(FB_USER_ID), call.param(FB_TOKEN));
    }

    /** api_google_signup: an account linked to the Google account, or sign-in if there is one. */
    synchronized JsonObject googleSignUp(Call call) {
        return socialSignUp(call, "google_plus", call.param(USER_ID), call.param(TOKEN));
    }

    private JsonObject socialSignUp(Call call, String networkType, String networkId, String token) {
        if (networkId == null || token == null) {
            return failed("Signing up with this account did not work. Please try again.");
        }
        User user = byNetworkId(networkType, networkId);
        if (user != null) {
            return signedIn(call, user, false);
        }
        // The network shares no name or email with this server, so the account starts without.
        user = newUser(call);
        user.state = ACTIVE;
        if (networkType.equals("facebook")) {
            user.facebookId = networkId;
        } else {
            user.googleId = networkId;
        }
        return signedIn(call, user, true);
    }

    /** api_reset_password: the reset message for a known address (ForgetPasswordResponse). */
    synchronized JsonObject resetPassword(Call call) {
        String email = call.param(EMAIL);
        JsonObject answer = new JsonObject();
        User user = email == null ? null : byEmail(email);
        if (user == null) {
            answer.addProperty("reset_flag", false);
            answer.addProperty("message", email == null ? "Please enter your email address."
                    : "No account uses the email address " + email + ".");
            return answer;
        }
        answer.addProperty("user_state", user.state);
        if (PREREGISTERED.equals(user.state)) {
            JsonObject details = new JsonObject();
            details.addProperty("email", user.email);
            details.addProperty("first_name", user.firstName);
            details.addProperty("last_name", user.lastName);
            answer.addProperty("reset_flag", false);
            answer.addProperty("message", "Your account is not set up yet. Sign up with " + user.email
                    + " to choose a password.");
            answer.add("user_details", details);
            return answer;
        }
        answer.addProperty("reset_flag", true);
        answer.addProperty("message", "We have sent a link to reset your password to " + user.email + ".");
        return answer;
    }

    /** api_logout: ends the session of the bearer token. */
    synchronized JsonObject logout(Call call) {
        if (call.token == null || sessions.remove(call.token) == null) {
            return unauthorized(call);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", true);
        answer.addProperty("message", "You have been logged out.");
        return answer;
    }

    /** api_firebase_token: a custom token for the session's user. */
    synchronized JsonObject firebaseToken(Call call) {
        User user = sessionUser(call);
        if (user == null) {
            return unauthorized(call);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("valid", true);
        answer.addProperty("userid", user.id);
        answer.addProperty("firebase_token_v2", firebaseTokenOf(user));
        return answer;
    }

    static JsonObject unauthorized(Call call) {
        call.status = 401;
        return ApiServer.message("Please sign in again.");
    }

    /** Opens a session and answers with the account (AuthData); a migrated account gets its address. */
    private JsonObject signedIn(Call call, User user, boolean signedUp) {
        JsonObject answer = new JsonObject();
        if (user.migratedUrl != null) {
            answer.addProperty("signin_status", false);
            answer.addProperty("signup_status", false);
            answer.addProperty("url", user.migratedUrl);
            answer.addProperty("message", "Your account has moved.");
            return answer;
        }
        String token = newSecret(24);
        sessions.put(token, user.id);
        if (call.param(DEVICE_TOKEN) != null) {
            deviceTokens.put(user.id, call.param(DEVICE_TOKEN));
        }
        // The app takes the user's currency from this cookie.
        call.setCookie("currency", user.currency);
        answer.addProperty("valid", true);
        answer.addProperty("token", token);
        answer.addProperty("signin_status", true);
        answer.addProperty("signup_status", signedUp);
        answer.addProperty("userid", user.id);
        answer.addProperty("name", user.name());
        answer.addProperty("email", user.email);
        answer.addProperty("profile_image", user.profileImage);
        answer.addProperty("type", user.type);
        answer.addProperty("country_code", user.countryCode);
        answer.addProperty("firebase_token_v2", firebaseTokenOf(user));
        return answer;
    }

    private static JsonObject failed(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("valid", false);
        answer.addProperty("signin_status", false);
        answer.addProperty("signup_status", false);
        answer.addProperty("message", message);
        return answer;
    }

    /** A guest account with the next id, in the currency the app's cookie asks for. */
    private User newUser(Call call) {
        int last = 1000;
        for (String id : users.keySet()) {
            last = Math.max(last, Integer.parseInt(id.substring(1)));
        }
        User user = new User();
        user.id = "u" + (last + 1);
        user.type = "guest";
        String currency = call.cookie("currency");
        user.currency = currency != null && currencies.contains(currency) ? currency : "USD";
        users.put(user.id, user);
        return user;
    }

    private User byEmail(String email) {
        for (User user : users.values()) {
            if (user.email != null && user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private User byNetworkId(String networkType, String networkId) {
        for (User user : users.values()) {
            String id = networkType.equals("facebook") ? user.facebookId : user.googleId;
            if (networkId.equals(id)) {
                return user;
            }
        }
        return null;
    }

    /** The Firebase stand-in's custom token: Base64 of {"uid":"<user id>"}. */
    static String firebaseTokenOf(User user) {
        JsonObject claims = new JsonObject();
        claims.addProperty("uid", user.id);
        return Base64.getEncoder().encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Hex SHA-256 of salt + password. */
    static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newSecret(int bytes) {
        byte[] secret = new byte[bytes];
        random.nextBytes(secret);
        StringBuilder hex = new StringBuilder();
        for (byte b : secret) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }
}
