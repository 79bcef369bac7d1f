package com.bravotra.android.core;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one Volley queue.
 */
public class Networking {
    private static Networking instance;
    private final RequestQueue mQueue;

    private Networking(Context ctx) {
        mQueue = Volley.newRequestQueue(ctx.getApplicationContext());
    }

    public static synchronized Networking sharedInstance(Context ctx) {
        if (instance == null) {
            instance = new Networking(ctx);
        }
        return instance;
    }

    public void StartVolleyRequest(Context ctx, Request<?> request) {
        mQueue.add(request);
    }
}
