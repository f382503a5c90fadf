package com.lannorex.guggysdk.util;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lannorex.guggysdk.bll.Lannorex;

/**
 * Holds the SDK's one Volley request queue, created by init and stopped by destroy.
 */
public class NetUtils {
    private static RequestQueue requestQueue;

    /**
     * Starts a new queue on the application context, so the queue never holds an activity.
     */
    public static void init(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Cancels every pending request, so none of their listeners is called, then stops the queue.
     */
    public static void destroy() {
        if (requestQueue != null) {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * Queues a request with the SDK timeout. Listeners are called on the main thread. Must follow
     * init, or the queue is null and this throws.
     */
    public static void request(Request<?> request) {
        request.setRetryPolicy(new DefaultRetryPolicy(Lannorex.TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }
}
