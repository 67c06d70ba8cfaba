// Stand-in for the app's REST API: one request as the handlers see it, and the parts of the answer
// besides its JSON (status code, cookies).
package apiserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app sends every parameter in the query string (ApiManager.parametrizeUrl, form encoded),
 * a JSON body only where it calls setBody, the cookies "lang", "currency" and "ll", and
 * "Authorization: bearer TOKEN" while it holds a session.
 */
final class Call {

    final String method;
    /** Path below /api/apps/v2/, e.g. "users/login". */
    final String path;
    final Map<String, String> params;
    final Map<String, String> cookies;
    /** The bearer token, or null when the request has none. */
    final String token;
    /** The JSON body; empty when there is none or it is not a JSON object. */
    final JsonObject body;
    /** The body as text (a multipart upload, say); empty when there is none. */
    final String text;

    int status = 200;
    final List<String> setCookies = new ArrayList<>();

    Call(String method, String path, String query, String cookieHeader, String authorization, String body) {
        this.method = method;
        this.path = path;
        this.params = parsePairs(query, "&");
        this.cookies = parsePairs(cookieHeader, ";");
        this.token = bearer(authorization);
        this.body = parseBody(body);
        this.text = body;
    }

    /** A parameter's value, trimmed; null when absent or blank. */
    String param(String name) {
        String value = params.get(name);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }

    String cookie(String name) {
        return cookies.get(name);
    }

    void setCookie(String name, String value) {
        setCookies.add(name + "=" + value + "; Path=/");
    }

    private static Map<String, String> parsePairs(String text, String separator) {
        Map<String, String> pairs = new HashMap<>();
        if (text == null) {
            return pairs;
        }
        for (String pair : text.split(separator)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                pairs.put(decode(pair.substring(0, eq).trim()), decode(pair.substring(eq + 1).trim()));
            }
        }
        return pairs;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    private static String bearer(String authorization) {
        if (authorization == null) {
            return null;
        }
        String[] parts = authorization.trim().split("\\s+", 2);
        if (parts.length == 2 && parts[0].equalsIgnoreCase("bearer") && !parts[1].isEmpty()) {
            return parts[1];
        }
        return null;
    }

    private static JsonObject parseBody(String body) {
        try {
            if (body != null && !body.trim().isEmpty()) {
                return JsonParser.parseString(body).getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // Not a JSON object: treated as no body.
        }
        return new JsonObject();
    }
}
