/*
 * Builds and queues Volley requests against the app's versioned API, and holds the shared state
 * those requests read: query parameters, JSON body fields, the auth token and cookies. Callers set
 * state through setParam, setBody and setAuthHeader, then call a fetch or upload method. Those
 * methods go through getRequest or getMultipartRequest, which append _params to the URL via
 * parametrizeUrl and, for GsonRequest, pull the body from _body when Volley asks for it. Cookies
 * that connections store through the default CookieHandler land in _cookieManager. setCookie
 * copies them into _cookies and parses the known values, and getCookie writes them back out as a
 * Cookie header. getInstance lazily creates one shared instance, and clearAll resets its state.
 */
package com.obravan.models.api;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.obravan.main.BuildConfig;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.models.GsonMultipartRequest;
import com.obravan.models.GsonRequest;
import com.obravan.models.RequestManager;
import com.obravan.models.UserCredentials;
import com.obravan.utility.StringUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class ApiManager {

    private final String TAG = getClass().getSimpleName();

    private static ApiManager tmInstance;

    private String _authToken;
    private String _language;
    private String _currency;
    /**
     * The search range bounds start at 0. They become 10 and 1000 after clearCrumbs, and the
     * min_search_range and max_search_range cookies overwrite them in setCookie.
     */
    private int _maxSearchRange;
    private int _minSearchRange;

    /**
     * _params are the query parameters appended to each URL built while they are set, and each
     * built request's getParams returns this same live map. _body holds the fields that
     * getRequestBody serializes. _cookies is the name-to-value view sent as the Cookie header.
     */
    private Map<String, String> _params;
    private Map<String, Object> _body;
    private Map<String, String> _cookies;
    private CookieManager _cookieManager;

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static ApiManager getInstance() {
        if (tmInstance == null) {
            tmInstance = new ApiManager();
        }
        return tmInstance;
    }

    public ApiManager() {
        _authToken = "";
        _language = "";
        _currency = "";
        _maxSearchRange = 0;
        _minSearchRange = 0;

        _params = new HashMap<>();
        _body = new HashMap<>();
        _cookies = new HashMap<>();
        // ACCEPT_ALL with a null store keeps every received cookie in an in-memory store.
        // Registering it as the default CookieHandler lets connections that consult that handler
        // record Set-Cookie responses where setCookie can read them. Each new instance replaces
        // the process-wide default handler.
        _cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(_cookieManager);
    }

    /**
     * Relative apiPath values given to fetchData, uploadImage, conversationFetchDataSynchronous
     * and clearCache are appended to this prefix.
     */
    private static final String BASE_URL = BuildConfig.SERVER_URL + "api/apps/v2/";

    /**
     * These are initial timeouts in milliseconds. With Volley's default of one retry and a backoff
     * multiplier of 1, a normal request waits 10 s and then 20 s on its retry, while an image
     * upload waits 30 s and then 60 s.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int IMAGE_CONNECTION_TIMEOUT = 30000;

    private static final String MIN_SEARCH_RANGE = "min_search_range";
    private static final String MAX_SEARCH_RANGE = "max_search_range";
    private static final String LANGUAGE = "lang";
    private static final String CURRENCY = "currency";
    private static final String REGION = "region";
    /**
     * clearParams always re-adds region=aa, so a cleared parameter set still yields ?region=aa in
     * built URLs.
     */
    private static final String REGION_DEFAULT_VALUE = "aa";
    private static final String ISOCODE = "ll";

    private static final String AUTHORIZATION = "Authorization";
    private static final String COOKIE_KEY = "Cookie";
    private static final String SET_COOKIE_KEY = "Set-Cookie";

    /**
     * Maps a Volley error to a user-facing string resource. NoConnectionError must be tested
     * before NetworkError because it is a subclass of it. A null error and any other type, such as
     * a server or parse error, fall through to the generic server-call message.
     */
    public static int getNetworkErrorMessage(VolleyError error) {
        if(error != null) {
            if (error instanceof TimeoutError) {
                return R.string.ERROR_NETWORK_CONNECTION;
            } else if (error instanceof NoConnectionError) {
                return R.string.ERROR_LAUNCH_INTERNET_LOST;
            } else if (error instanceof NetworkError) {
                return R.string.ERROR_NETWORK_CONNECTION;
            }
        }
        return R.string.ERROR_SERVER_CALL;
    }

    /**
     * Resets the currency and token but not the language, and sets the search range to 10–1000
     * rather than back to the constructor's zeros.
     */
    public void clearCrumbs() {
        _currency = "";
        _authToken = "";
        _minSearchRange = 10;
        _maxSearchRange = 1000;
    }

    /**
     * Empties both the sent-cookie map and the underlying store, so the next setCookie finds
     * nothing to copy.
     */
    public void clearCookies() {
        _cookies.clear();
        _cookieManager.getCookieStore().removeAll();
    }

    /**
     * Rebuilds _cookies from scratch out of the cookie store, so entries getCookie added earlier
     * (lang, currency, ll) are gone until getCookie runs again. The four tracked cookie names are
     * matched case-insensitively.
     */
    public void setCookie() {
        _cookies.clear();
        List<HttpCookie> cookies = _cookieManager.getCookieStore().getCookies();
        if(cookies.size() > 0) {
            for(int itr = 0; itr < cookies.size(); itr++) {
                _cookies.put(cookies.get(itr).getName(), cookies.get(itr).getValue());
                if (cookies.get(itr).getName().equalsIgnoreCase(MAX_SEARCH_RANGE)) {
                    // Integer.parseInt throws NumberFormatException if a range cookie's value is
                    // not a whole number.
                    _maxSearchRange = Integer.parseInt(cookies.get(itr).getValue());
                }
                if (cookies.get(itr).getName().equalsIgnoreCase(MIN_SEARCH_RANGE)) {
                    _minSearchRange = Integer.parseInt(cookies.get(itr).getValue());
                }
                if (cookies.get(itr).getName().equalsIgnoreCase(CURRENCY)) {
                    _currency = cookies.get(itr).getValue();
                }
                if (cookies.get(itr).getName().equalsIgnoreCase(LANGUAGE)) {
                    _language = cookies.get(itr).getValue();
                }
            }
        }
        Log.v("Cookies Recvd", _cookies.toString());
    }

    /**
     * Returns the live map rather than a copy, so changes the caller makes show up in the next
     * Cookie header.
     */
    public Map<String, String> getCookieJar() {
        return _cookies;
    }

    public String getCurrency() {
        return _currency;
    }

    public String getLanguage() {
        return _language;
    }

    /**
     * An empty string leaves the current language unchanged, and a null argument throws
     * NullPointerException at isEmpty.
     */
    public void setLanguage(String lang) {
        if(!lang.isEmpty())
            _language = lang;
    }

    public int getMaxSearchRange() {
        return _maxSearchRange;
    }

    public int getMinSearchRange() {
        return _minSearchRange;
    }

    /**
     * Fills the supplied headers map. It first merges the language, a fallback currency and the
     * ISO code into _cookies, where they stay for later calls. It then joins every entry as
     * URL-encoded key=value pairs separated by ';'. For example, {lang=es, ll=MX} yields Cookie:
     * lang=es;ll=MX, in HashMap iteration order. If _cookies ends up empty, nothing is added to
     * headers.
     */
    public void getCookie(Map<String, String> headers) {

        StringBuilder cookieStr = new StringBuilder();
        if(!_language.isEmpty())
            _cookies.put(LANGUAGE, _language);
        // The currency from UserCredentials is used only when _currency is null or empty and the
        // user is logged in.
        if(_currency == null || _currency.isEmpty())
        {
            if(UserCredentials.getInstance().isLoggedIn(MainApplication.getInstance()))
                _cookies.put(CURRENCY, UserCredentials.getInstance().getCurrency(MainApplication.getInstance()));
        }

        String iso_code = UserCredentials.getInstance().getISOCode(MainApplication.getInstance());
        if(iso_code != null && !iso_code.isEmpty()) {
            _cookies.put(ISOCODE, iso_code);
        }

        if(_cookies.isEmpty())
            return;

        for(String key : _cookies.keySet()) {
            if(cookieStr.length() > 0) { cookieStr.append(";"); }

            String value = _cookies.get(key);

            try {
                // URLEncoder turns spaces into '+' and escapes ';' and '=', so a key or value
                // cannot break the pair separators.
                cookieStr.append( (key == null) ? "" : URLEncoder.encode(key, "UTF-8") );
                cookieStr.append("=");
                cookieStr.append( (value == null) ? "" : URLEncoder.encode(value, "UTF-8") );
            } catch (UnsupportedEncodingException e) {
                Log.v(TAG, "Unsupported Cookie String - " + cookieStr.toString());
            }
        }

        headers.put(COOKIE_KEY, cookieStr.toString());
        Log.v(TAG, "Cookies Send - " + cookieStr.toString());
    }

    /**
     * Clearing always leaves the region default in place; call setParam afterwards to override it.
     */
    public void clearParams() {
        _params.clear();
        setParam(REGION, REGION_DEFAULT_VALUE);
    }

    /**
     * A null key is ignored, and an existing key's value is replaced.
     */
    public void setParam(String key, String value) {
        if(key != null) {
            _params.put(key, value);
        }
    }

    /**
     * Both setBody overloads store into _body, so a later call with the same key replaces the
     * earlier value, whether it was a string or a list.
     */
    public void setBody(String key, String value) {
        setBodyObject(key, value);
    }

    public void setBody(String key, List<String> value) {
        setBodyObject(key, value);
    }

    private void setBodyObject(String key, Object value) {
        if(key != null) {
            _body.put(key, value);
        }
    }

    /**
     * Merges into the existing params and overwrites keys already present; a null or empty map
     * does nothing.
     */
    public void setParam(Map<String, String> params) {
        if(params != null && params.size() > 0) {
            _params.putAll(params);
        }
    }

    public Map<String, String> getParam() {
        return _params;
    }

    /**
     * Adds "Authorization: bearer <token>" only when a non-empty token is set; otherwise the map
     * is left unchanged.
     */
    public void getAuthHeader(Map<String, String> headers) {
        if (_authToken != null && _authToken.length() > 0) {
            Log.v("Auth Header", "token present");
            headers.put(AUTHORIZATION, "bearer " + _authToken);
        }
    }

    public void setAuthHeader(String authToken) {
        _authToken = authToken;
    }

    /**
     * Uses apiPath as a complete URL without BASE_URL, but still appends the current _params as a
     * query string. isExternal is set to true for GsonRequest, and no retry policy is set here.
     */
    public <T> void fetchExternalData(final Response.Listener<T> listener,
                                      final Response.ErrorListener errorListener,
                                      final Class<T> retClass,
                                      final String apiPath, int method) {
        GsonRequest requestObject = getRequest(listener, errorListener, retClass, apiPath, method);
        requestObject.isExternal = true;
        RequestManager.getRequestQueue().add(requestObject);
    }

    public <T> void uploadImage(final Response.Listener<T> listener,
                                final Response.ErrorListener errorListener,
                                final Class<T> retClass, final String apiPath,
                                int method, File file) {

        UserCredentials credentials = UserCredentials.getInstance();
        if (credentials != null) {
            credentials.changeLanguage(MainApplication.getInstance());
        }
        // The multipart request receives the live _params map along with the file, and the longer
        // image timeout is applied on top.
        GsonMultipartRequest requestObject = getMultipartRequest(listener, errorListener, retClass, BASE_URL + apiPath, method, file);
        requestObject.setRetryPolicy(new DefaultRetryPolicy(IMAGE_CONNECTION_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestObject.isExternal = false;
        RequestManager.getRequestQueue().add(requestObject);
    }

    /**
     * Returns the queued request so the caller can keep a handle to it, for example to cancel it.
     */
    public <T> GsonRequest fetchData(final Response.Listener<T> listener,
                                          final Response.ErrorListener errorListener,
                                          final Class<T> retClass,
                                          final String apiPath, int method) {
        UserCredentials credentials = UserCredentials.getInstance();
        if (credentials != null) {
            credentials.changeLanguage(MainApplication.getInstance());
        }
        // The URL is BASE_URL + apiPath plus the query string built from _params at this moment.
        GsonRequest requestObject = getRequest(listener, errorListener, retClass, BASE_URL + apiPath, method);
        requestObject.setRetryPolicy(new DefaultRetryPolicy(CONNECTION_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestObject.isExternal = false;
        RequestManager.getRequestQueue().add(requestObject);
        return requestObject;
    }

	/* if clearCacheFirst true, cache entry is removed
    * */
    public <T> GsonRequest fetchData(final Response.Listener<T> listener,
                                     final Response.ErrorListener errorListener,
                                     final Class<T> retClass,
                                     final String apiPath, int method, boolean clearCacheFirst) {
        // The entry is removed before the request is queued, so this call cannot be answered from
        // that cached response.
        if(clearCacheFirst) {
            clearCache(apiPath);
        }
        return fetchData(listener, errorListener, retClass, apiPath, method);
    }

    /**
     * Works like the five-argument fetchData but passes body to the GsonRequest constructor, and
     * it sets no retry policy.
     */
    public <T> GsonRequest fetchData(final Response.Listener<T> listener,
                                          final Response.ErrorListener errorListener,
                                          final Class<T> retClass,
                                          final String apiPath, int method, Object body) {
        UserCredentials credentials = UserCredentials.getInstance();
        if(credentials != null)
        {
            credentials.changeLanguage(MainApplication.getInstance());
        }
        GsonRequest requestObject = getRequest(listener, errorListener, retClass, BASE_URL + apiPath, method, body);
        requestObject.isExternal = false;
        RequestManager.getRequestQueue().add(requestObject);
        return requestObject;
    }

    /**
     * Blocks the calling thread until the queue finishes the request, then calls listener or
     * errorListener on that same thread. RequestFuture acts as both the success and error
     * listener. A Volley failure comes out of future.get() as an ExecutionException and is wrapped
     * in a new plain VolleyError, so getNetworkErrorMessage returns the generic server message for
     * it.
     */
    public <T> void conversationFetchDataSynchronous(final Response.Listener<T> listener,
                                                     final Response.ErrorListener errorListener,
                                                     final Class<T> retClass,
                                                     final String apiPath, int method) {
        final String url = parametrizeUrl(BASE_URL + apiPath);
        RequestFuture<T> future = RequestFuture.newFuture();
        GsonRequest requestObject = new GsonRequest<T>(method, url, retClass, future, future){
            @Override
            protected Map<String, String> getParams() {
                return _params;
            }
        };
        Log.v(TAG, requestObject.toString());
        // Caching is turned off, so each synchronous call goes to the network instead of reading
        // or filling the cache.
        requestObject.setShouldCache(false);
        requestObject.setRetryPolicy(new DefaultRetryPolicy(CONNECTION_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getRequestQueue().add(requestObject);
        try {
            // future.get() has no timeout; it returns once the retry policy has either delivered a
            // response or given up.
            T response = future.get();
            listener.onResponse(response);
        } catch (InterruptedException e) {
            Log.e(TAG, "Retrieve cards api call interrupted: ", e);
            errorListener.onErrorResponse(new VolleyError(e));
        } catch (ExecutionException e) {
            Log.e(TAG, "Retrieve cards api call failed: ", e);
            errorListener.onErrorResponse(new VolleyError(e));
        }
    }

    /**
     * Removes only the entry under the exact parametrized URL, so the same _params that were
     * present when the request was made must be set now.
     */
    public void clearCache(String apiPath) {
        String param = parametrizeUrl(BASE_URL + apiPath);
        RequestManager.getRequestQueue().getCache().remove(param);
    }

    /**
     * Drops every cached response in the shared queue's cache.
     */
    public void clearCache() {
        RequestManager.getRequestQueue().getCache().clear();
    }

    private <T> GsonMultipartRequest getMultipartRequest(final Response.Listener<T> listener,
                                                         final Response.ErrorListener errorListener,
                                                         final Class<T> retClass,
                                                         String url, int method, File file) {
        url = parametrizeUrl(url);
        GsonMultipartRequest requestObject = new GsonMultipartRequest<T>(method, url, retClass, listener,
                errorListener, file, _params) {
                };
        Log.v(TAG, requestObject.toString());
        return requestObject;
    }

    /**
     * Both getRequest overloads return a GsonRequest whose getParams, getBody and
     * getBodyContentType read ApiManager's state when Volley calls them, not when the request is
     * built. Changing _params or _body before the request is sent therefore changes what it
     * carries, but the URL's query string is already fixed here.
     */
    private <T> GsonRequest getRequest(final Response.Listener<T> listener,
                                               final Response.ErrorListener errorListener,
                                               final Class<T> retClass,
                                               String url, int method) {
        Log.v("Method: ", Integer.toString(method));

        url = parametrizeUrl(url);
        GsonRequest requestObject = new GsonRequest<T>(method, url, retClass, listener,
                errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return _params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return ApiManager.this.getRequestBody();
            }

            @Override
            public String getBodyContentType() {
                return ApiManager.this.getRequestBodyContentType();
            }
        };
        Log.v(TAG, requestObject.toString());
        return requestObject;
    }

    private <T> GsonRequest getRequest(final Response.Listener<T> listener,
                                               final Response.ErrorListener errorListener,
                                               final Class<T> retClass,
                                               String url, int method, Object body) {
        url = parametrizeUrl(url);
        GsonRequest requestObject = new GsonRequest<T>(method, url, retClass, listener,
                errorListener, body) {
            @Override
            protected Map<String, String> getParams() {
                return _params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return ApiManager.this.getRequestBody();
            }

            @Override
            public String getBodyContentType() {
                return ApiManager.this.getRequestBodyContentType();
            }
        };
        Log.v(TAG, requestObject.toString());
        return requestObject;
    }

    /**
     * Resets the cache, the params (back to region=aa), the token, currency and search range, and
     * the cookies; the language is kept.
     */
    public void clearAll() {
        clearCache();
        clearParams();
        clearCrumbs();
        clearCookies();
    }

    /**
     * Appends _params as a query string and skips any pair where either side fails
     * StringUtils.isValid. For example, {region=aa, q=a b} becomes url?region=aa&q=a+b, with the
     * order following HashMap iteration. If every pair is skipped, the result ends in a bare '?'.
     * An encoding failure returns the URL without any parameters.
     */
    private String parametrizeUrl(String url) {

        if(_params.isEmpty()) {
            return url;
        } else {
            StringBuilder encodedParams = new StringBuilder();
            Iterator<Map.Entry<String, String>> it = _params.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, String> param = it.next();
                try {
                    String paramKey = param.getKey();
                    String paramValue = param.getValue();
                    if (StringUtils.isValid(paramKey) && StringUtils.isValid(paramValue)) {
                        // IF length > 0 && pair is valid.
                        if (encodedParams.length() > 0) {
                            encodedParams.append('&');
                        }
                        encodedParams.append(URLEncoder.encode(paramKey, "UTF-8"));
                        encodedParams.append('=');
                        encodedParams.append(URLEncoder.encode(paramValue, "UTF-8"));
                    }
                } catch (UnsupportedEncodingException uee) {
                    System.err.println("Error in get method call param");
                    return url;
                }
            }
            return url + "?" + encodedParams.toString();
        }
    }

    /**
     * Builds a flat JSON object by hand, e.g. {"ids":["a","b"],"note":"x"}. Keys and values are
     * quoted as JSON strings by JSONObject.quote. List items failing
     * StringUtils.isValid are dropped. An empty map returns null, so no body is sent.
     */
    private byte[] getRequestBody() {
        String body = "";
        Iterator<Map.Entry<String, Object>> iterator = _body.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> pair = iterator.next();
            String key = pair.getKey();
            Object value = pair.getValue();

            if(body.length() > 0) {
                body += ",";
            }

            // Each list becomes a JSON array of its valid items, so a list whose items all fail
            // the check becomes [].
            if (value instanceof List) {
                body += JSONObject.quote(key) + ":";

                String list = "";

                for (String listItem : (List<String>)value) {
                    if(StringUtils.isValid(listItem)) {
                        if(list.length() > 0) {
                            list += ",";
                        }
                        list += JSONObject.quote(listItem);
                    }
                }

                body += "[" + list + "]";
            } else if (value instanceof String) {
                body += JSONObject.quote(key) + ":" + JSONObject.quote((String) value);
            }
        }

        // getBytes uses the platform default charset, which is UTF-8 on Android, matching the
        // application/json content type.
        if(body.length() > 0) {
            body = "{" + body + "}";
            return body.getBytes();
        }
        return null;
    }

    public String getRequestBodyContentType() {
        return "application/json";
    }
}
