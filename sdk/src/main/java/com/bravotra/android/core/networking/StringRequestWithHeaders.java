/*
 * Volley request whose parseNetworkResponse, on a worker thread, decodes the body with the charset
 * named in the headers and stores those headers in mHeaders. deliverResponse then hands both the
 * text and the headers to the Listener.
 */
package com.bravotra.android.core.networking;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A text request whose listener also gets the response headers. POST parameters come from
 * getParams, which callers override.
 */
public class StringRequestWithHeaders extends Request<String> {

    public interface Listener {
        void onResponse(String response, Map<String, String> headers);
    }

    private final Listener mListener;
    /**
     * Written by parseNetworkResponse and read by deliverResponse; it is null until a response has
     * been parsed.
     */
    private Map<String, String> mHeaders;

    public StringRequestWithHeaders(int method, String url, Listener listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset falls back to the platform default instead of failing the
            // request.
            parsed = new String(response.data);
        }
        mHeaders = response.headers;
        return Response.success(parsed, NetworkRequestManager.HandleCachingInRequest(response));
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response, mHeaders);
    }
}
