package com.obravan.models;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * RequestManager.java
 * A static singleton that hosts the Volley RequestQueue
 */
public class RequestManager {
    private static RequestQueue tmRequestQueue;

    private RequestManager() {

    }

    /**
     * Must run before getRequestQueue. Calling it again replaces the queue, and requests already
     * on the old one stay there.
     */
    public static void init(Context context) {
        tmRequestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Returns a Request queue
     * @return RequestQueue
     */
    public static RequestQueue getRequestQueue() {
        // Throws until init has been called.
        if (tmRequestQueue != null) {
            return tmRequestQueue;
        } else {
            throw new IllegalStateException("Queue uninitialized");
        }
    }
}
