/*
 * Holds one Volley RequestQueue for the whole process and adds requests to it. The queue is
 * created from the application context on the first sharedInstance call. StartPostRequest wraps a
 * form POST in a StringRequest whose body Volley builds from getParams.
 */
package com.bravotra.android.core;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

/**
 * The SDK's one Volley queue.
 */
public class Networking {
    /**
     * Later sharedInstance calls ignore their context and reuse this instance.
     */
    private static Networking instance;
    private final RequestQueue mQueue;

    /**
     * Using the application context keeps the queue from holding an Activity.
     */
    private Networking(Context ctx) {
        mQueue = Volley.newRequestQueue(ctx.getApplicationContext());
    }

    public static synchronized Networking sharedInstance(Context ctx) {
        if (instance == null) {
            instance = new Networking(ctx);
        }
        return instance;
    }

    /**
     * The ctx argument is unused; the queue made at construction takes the request.
     */
    public void StartVolleyRequest(Context ctx, Request<?> request) {
        mQueue.add(request);
    }

    /**
     * Posts the params form-encoded; the answer is not read, a failure is logged.
     */
    public void StartPostRequest(Context ctx, final String url, final Map<String, String> params) {
        StartVolleyRequest(ctx, new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DLog.e("BravotraSDK", "dbg: ### post to " + url + " failed: " + error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }
}
