package com.obravan.models;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.obravan.main.MainActivity;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.models.api.ApiManager;
import com.obravan.utility.SystemUtil;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * GsonRequest.java
 * This is a generic request for the Volley library
 * with a GSON json parser plugged in to automatically convert
 * the result into objects.
 */

public class GsonRequest<T> extends Request<T> {
    protected final Class<T> mClass;
    protected final Response.Listener<T> mListener;
    protected final Gson mGson;
    /**
     * When true, requests carry no cookie or auth header and do not refresh the cookie. Set it
     * before the request is queued.
     */
    public boolean isExternal;
    /** The session's Authorization header, read when the request is made, as logout needs. */
    private final Map<String, String> authHeader = new HashMap<>();
    {
        ApiManager.getInstance().getAuthHeader(authHeader);
    }

    /**
     * Create a new GsonRequest that converts the fetched
     * JSON to an Object.
     *
     * @param method   Request type
     * @param url      URL to make request to
     * @param clazz    Relevant class object
     * @param listener Listener to send the resulting object to
     * @param errorListener Error listener, or null to ignore errors.
     */
    public GsonRequest(int method, String url, Class<T> clazz,
                       Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        mClass = clazz;
        mListener = listener;
        // Responses may be served from Volley's cache, with expiry taken from the response headers
        // below.
        this.setShouldCache(true);
        mGson = new Gson();
    }

    /**
     * Constructor that registers a GSON TypeAdapter
     *
     * @param method Request type
     * @param url URL to make request to
     * @param clazz Class that will be parsed with the TypeAdapter
     * @param listener Listener to send the resulting object to
     * @param errorListener Error Listener, or null to ignore errors
     * @param typeAdapter TypeAdapter
     */
    public GsonRequest(int method, String url, Class<T> clazz,
                       Response.Listener<T> listener,
                       Response.ErrorListener errorListener,
                       Object typeAdapter) {
        super(method, url, errorListener);

        mClass = clazz;
        mListener = listener;
        this.setShouldCache(true);
        mGson = new GsonBuilder()
                .registerTypeAdapter(clazz, typeAdapter)
                .create();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Volley's parseCharset falls back to ISO-8859-1 when Content-Type names no charset.
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            if(!SystemUtil.isReleaseBuild()) {
                Log.v("response", json);
            }
            // Cookie state is updated only for the app's own API. External responses leave it
            // untouched.
            if (!isExternal) {
                    ApiManager.getInstance().setCookie();
                }
            return Response.success(
                    mGson.fromJson(json, mClass),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        if (error.networkResponse != null) {
            // A 401 from the app's own API logs the user out and reopens MainActivity with a
            // failure message. The error listener is not called for that 401.
            if (error.networkResponse.statusCode == 401 && !isExternal) {
                // Show an error message if auth failed (user unauthorized)
                Context context = MainApplication.getInstance();
                UserCredentials.getInstance().logout(context);
                Intent i = new Intent(context, MainActivity.class);
                i.putExtra(context.getString(R.string.key_message), context.getString(R.string.ERROR_AUTH_FAILURE_MSG));
                // NEW_TASK is required because the activity is started from the application
                // context, not an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } else {
                super.deliverError(error);
            }
        } else {
            super.deliverError(error);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // External requests send an empty header map: no defaults, cookie or auth.
        if(isExternal){
           return new HashMap<>();
        }
        Map<String, String> headers = super.getHeaders();
        // Volley's default headers are an immutable empty map. It is swapped for a HashMap so
        // ApiManager can add entries.
        if(headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<>();
        }
        ApiManager.getInstance().getCookie(headers);
        headers.putAll(authHeader);
        return headers;
    }

}
