package com.bravotra.android.core.networking;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.bravotra.android.core.javascriptengine.JavascriptEngine;

import org.json.JSONObject;

/**
 * A JSON object request that delivers the answer as text, with the response headers added to it
 * under "headers". An answer that is not a JSON object is a ParseError.
 */
public class MetaRequest extends Request<String> {
    private final Response.Listener<String> mListener;

    public MetaRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONObject json = new JSONObject(new String(response.data, HttpHeaderParser.parseCharset(response.headers)));
            json.put("headers", JavascriptEngine.getHeadersObj(response.headers));
            return Response.success(json.toString(), NetworkRequestManager.HandleCachingInRequest(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }
}
