package com.bravotra.android.core.javascriptengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bravotra.android.JSInterface.LocalStorageAPI;
import com.bravotra.android.JSInterface.NetworkingAPI;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.networking.MetaRequest;
import com.bravotra.android.core.networking.NetworkRequestManager;
import com.bravotra.android.core.networking.StringRequestWithHeaders;
import com.bravotra.android.core.utils.BravoTraRunnable;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class JavascriptEngine {

    private WebView webView;
    private Context mContext;

    private Map<String, String> responseMap = Collections.synchronizedMap(new HashMap<String, String>());
    OnReadyCallback readyCB;
    boolean ready;
    protected final Handler mainHandler;

    public JavascriptEngine(Context ctx, String htmlToLoad, OnReadyCallback cb) throws JavascriptEngineInitException {
        mContext = ctx;
        readyCB  = cb;
        ready = false;
        final JavascriptEngine self = this;

        mainHandler = new Handler(mContext.getMainLooper());

        try {
            webView = new WebView(mContext);
        } catch (Throwable t) {
            throw new JavascriptEngineInitException("unable to init js engine, webview engine probably too old");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        webView.addJavascriptInterface(new NetworkingAPI(ctx, this), "Android");
        webView.addJavascriptInterface(new LocalStorageAPI(), "mfLocalStorage");

        if (htmlToLoad == null) {
            htmlToLoad = "<html><body></body></html";
        }

        // The engine is ready once the page has loaded, or after a 3 second fallback below
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                if (self.ready) return;
                DLog.d("BravotraSDK", "dbg: ### Controller READY! ###");
                self.ready = true;
                if (null != readyCB) readyCB.onReady(self);
            }
        });

        mainHandler.postDelayed(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                if (self.ready) return;
                DLog.d("BravotraSDK", "dbg: ### Controller READY(1)! ###");
                self.ready = true;
                if (null != readyCB) readyCB.onReady(self);
            }
        }, 3000);

        policy = new DefaultRetryPolicy(5000, 1, 1.0f);

        String plainDataBase64Encoded = Base64.encodeToString(htmlToLoad.getBytes(), Base64.NO_PADDING);
        webView.loadData(plainDataBase64Encoded, "text/html", "base64");
    }

    public class JavascriptEngineInitException extends Exception {
        public JavascriptEngineInitException() {}
        public JavascriptEngineInitException(String message) { super(message); }
    }

    public interface OnReadyCallback {
        void onReady(JavascriptEngine jse);
    }

    RetryPolicy policy;

    /*
     * Synchronous require mechanism based on a Volley StringRequest; blocks until the source is fetched
     * */
    public String require(String sourceURL) {
        RequestQueue queue = getRequestQueue();
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest req = new StringRequest(Request.Method.GET, sourceURL, future, future);
        req.setRetryPolicy(policy);
        queue.add(req);

        String response = "";
        try {
            response = future.get();
        } catch (Throwable t) {
            DLog.e("BravotraSDK","JS require failed" + t.getMessage());
        }

        return response;
    }

    public String getResponse(String key){
        return responseMap.get(key);
    }
    /*
     *This is called by the javascript so it can interact with the Android's HTTP stack and retrieve enriched info (headers)
     * */
    public void request(final String url, final String params, String method, final String cb_id) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls request(" + cb_id + ") ###");
        DLog.release("BravotraSDK", "dbg: ###");
        DLog.release("BravotraSDK", "dbg: ### CONTROLLER calls request(" + url + ", " + method + ") ###");
        DLog.release("BravotraSDK", "dbg: ###");

        RequestQueue queue = getRequestQueue();

        StringRequestWithHeaders strReq;
        if (method != null && method.equalsIgnoreCase("POST")) {
            final Map<String, String> postParamsMap = getPostParamsMap(params);
            if (postParamsMap == null) {
                callCallback(cb_id, jsString((String.format("Error: Unable to build URL %s,%s", url, params))));
                return;
            }
            strReq = new StringRequestWithHeaders(Request.Method.POST, url, new StringRequestWithHeaders.Listener() {
                @Override
                public void onResponse(String response, Map<String, String> headers) {
                    JSONObject headersObj = getHeadersObj(headers);
                    String key = randomString();
                    responseMap.put(key, headersObj.toString());
                    DLog.v("BravotraSDK", "dbg: ### <== ANDROID calls callCallback for request(" + cb_id + ", null, response) ###");
                    DLog.release("BravotraSDK", "dbg: ###");
                    DLog.release("BravotraSDK", "dbg: ### <== RESPONSE: " + response);
                    DLog.release("BravotraSDK", "dbg: ###");
                    callCallback(cb_id, "null", jsString(response),getJSResponse(key));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    String errMsg = MFXUtils.TranslateVolleyError(volleyError);
                    DLog.release("BravotraSDK", "dbg: ###");
                    DLog.release("BravotraSDK", "dbg: ### <== onErrorResponse(1): " + errMsg);
                    DLog.release("BravotraSDK", "dbg: ###");
                    DLog.v("BravotraSDK", "dbg: ### <== ANDROID calls callCallback for request(" + cb_id + ", " + errMsg + ", null) ###");
                    callCallback(cb_id, jsString(errMsg));
                }

            }) {
                @Override
                protected Map<String, String> getParams() {
                    return postParamsMap;
                }
            };
        } else {
            final String fullURL = getFullURL(url, params);
            if (fullURL == null) {
                callCallback(cb_id, jsString((String.format("unable to build URL %s,%s", url, params))));
                return;
            }
            strReq = new StringRequestWithHeaders(Request.Method.GET, fullURL, new StringRequestWithHeaders.Listener() {
                @Override
                public void onResponse(String response, Map<String, String> headers) {
                    JSONObject headersObj = getHeadersObj(headers);
                    String key = randomString();
                    responseMap.put(key, headersObj.toString());
                    DLog.v("BravotraSDK", "dbg: ### <== ANDROID calls callCallback for request(" + cb_id + ", null, response) ###");
                    DLog.release("BravotraSDK", "dbg: ###");
                    DLog.release("BravotraSDK", "dbg: ### <== RESPONSE: " + response);
                    DLog.release("BravotraSDK", "dbg: ###");
                    callCallback(cb_id, "null", jsString(response),getJSResponse(key));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    String errMsg = MFXUtils.TranslateVolleyError(volleyError);
                    DLog.release("BravotraSDK", "dbg: ###");
                    DLog.release("BravotraSDK", "dbg: ### <== onErrorResponse(2): " + errMsg);
                    DLog.release("BravotraSDK", "dbg: ###");
                    DLog.v("BravotraSDK", "dbg: ### <== ANDROID calls callCallback for request(" + cb_id + ", " + errMsg + ", null) ###");
                    callCallback(cb_id, jsString(errMsg));
                }
            });
        }

        strReq.setRetryPolicy(policy);
        queue.add(strReq);

    }

    /*
     *This is called by the javascript so it can interact with the Android's HTTP stack and retrieve JSON responses
     * */
    public void requestJSON(final String url, final String params,final String method, final String cb_id) {
        RequestQueue queue = getRequestQueue();

        MetaRequest jsonObjRequest;
        if (method != null && method.equalsIgnoreCase("POST")) {
            DLog.v("BravotraSDK", "dbg: ###");
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls requestJSON(" + url + ", " + params + ", POST, " + cb_id + ") ###");
            DLog.v("BravotraSDK", "dbg: ###");
            DLog.release("BravotraSDK", "dbg: ###");
            DLog.release("BravotraSDK", "dbg: ### CONTROLLER calls requestJSON(" + url + ", " + params + ", POST) ###");
            DLog.release("BravotraSDK", "dbg: ###");
            final Map<String, String> postParamsMap = getPostParamsMap(params);
            if (postParamsMap == null) {
                callCallback(cb_id, jsString((String.format("Error: Unable to build URL %s,%s", url, params))));
                return;
            }
            jsonObjRequest = new MetaRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String jsonStr) {

                            DLog.v("BravotraSDK", "dbg: ###");
                            DLog.v("BravotraSDK", "dbg: ### <== RESPONSE: " + jsonStr);
                            DLog.v("BravotraSDK", "dbg: ###");
                            DLog.release("BravotraSDK", "dbg: ###");
                            DLog.release("BravotraSDK", "dbg: ### <== RESPONSE: " + jsonStr);
                            DLog.release("BravotraSDK", "dbg: ###");
                            String key = randomString();
                            responseMap.put(key,jsonStr);

                            DLog.v("BravotraSDK", "dbg: ### <== ANDROID calls callCallback for requestJSON(" + cb_id + ", null, response) ###");
                            callCallback(cb_id, "null", getJSResponse(key),getJSResponse(key,"headers"));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            String errMsg = MFXUtils.TranslateVolleyError(volleyError);
                            DLog.release("BravotraSDK", "dbg: ###");
                            DLog.release("BravotraSDK", "dbg: ### <== onErrorResponse(3): " + errMsg);
                            DLog.release("BravotraSDK", "dbg: ###");
                            DLog.v("BravotraSDK", "dbg: ### <== ANDROID calls callCallback for requestJSON(" + cb_id + ", " + errMsg + ", null) ###");
                            callCallback(cb_id, jsString(errMsg));
                        }
                    })
            {
                @Override
                protected Map<String, String> getParams() {
                    return postParamsMap;
                }
            };
        } else {
            DLog.v("BravotraSDK", "dbg: ###");
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls requestJSON(" + url + ", GET, " + cb_id + ") ###");
            DLog.v("BravotraSDK", "dbg: ###");
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls requestJSON with " + params + " ###");
            DLog.v("BravotraSDK", "dbg: ###");
            DLog.release("BravotraSDK", "dbg: ###");
            DLog.release("BravotraSDK", "dbg: ### CONTROLLER calls requestJSON(" + url + ", " + params + ", GET) ###");
            DLog.release("BravotraSDK", "dbg: ###");
            final String fullURL = getFullURL(url, params);
            if (fullURL == null) {
                callCallback(cb_id, jsString((String.format("Error: Unable to build URL %s,%s", url, params))));
                return;
            }

            jsonObjRequest = new MetaRequest(Request.Method.GET, fullURL, new Response.Listener<String>() {

                @Override
                public void onResponse(String jsonStr) {
                    String key = randomString();
                    responseMap.put(key, jsonStr);
                    DLog.v("BravotraSDK", "dbg: ###");
                    DLog.v("BravotraSDK", "dbg: ### <== RESPONSE: " + jsonStr);
                    DLog.v("BravotraSDK", "dbg: ###");
                    DLog.v("BravotraSDK", "dbg: ### <== ANDROID calls callCallback for requestJSON(" + cb_id + ", null, response) ###");
                    DLog.v("BravotraSDK", "dbg: ###");
                    DLog.release("BravotraSDK", "dbg: ###");
                    DLog.release("BravotraSDK", "dbg: ### <== RESPONSE: " + jsonStr);
                    DLog.release("BravotraSDK", "dbg: ###");
                    callCallback(cb_id, "null", getJSResponse(key),getJSResponse(key,"headers"));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    String errMsg = MFXUtils.TranslateVolleyError(volleyError);
                    DLog.release("BravotraSDK", "dbg: ###");
                    DLog.release("BravotraSDK", "dbg: ### <== onErrorResponse(4): " + errMsg);
                    DLog.release("BravotraSDK", "dbg: ###");
                    DLog.v("BravotraSDK", "dbg: ### <== ANDROID calls callCallback for requestJSON(" + cb_id + ", " + errMsg + ", null) ###");
                    callCallback(cb_id, jsString(errMsg));
                }
            });
        }
        jsonObjRequest.setRetryPolicy(policy);
        queue.add(jsonObjRequest);
    }

    public void MFTimeout(final String cb_id, int timeoutInMillisecs) {
        final JavascriptEngine self = this;
        mainHandler.postDelayed(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                self.callCallback(cb_id);
            }
        }, timeoutInMillisecs);
  }

    private String requireCode = "" +
            "if(typeof(bravotraCBMap)===\"undefined\") bravotraCBMap = {};\n\n" +

            "getCallbackId = function(callback){\n" +
            "  var key = \"\";\n" +
            "  var possible = \"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\";\n\n" +

            "  for (var i = 0; i < 16; i++)\n" +
            "    key += possible.charAt(Math.floor(Math.random() * possible.length));\n\n" +

            "  bravotraCBMap[key] = callback;\n" +
            "  return key;\n" +
            "};\n\n" +

            "require = function(str){eval(Android.require(str))};\n" +
            "requestJSON = function(url, params, method,callback){\n" +
            "    Android.requestJSON(url,params,method,callback);\n" +
            "};\n" +
            "request = function(url, params, method, callback){\n" +
            "    Android.request(url,params,method,callback);\n" +
            "};\n" +
            "MFTimeout = function(callback,timeout){\n" +
            "    Android.MFTimeout(getCallbackId(callback),timeout);\n" +
            "};";

    public void evaluate(String code) {
        evaluate(code,null);
    }

    public void evaluate(String code, ValueCallback<String> resultCallback) {
        webView.evaluateJavascript(requireCode + code, resultCallback);
    }

    public void evaluateFromURL(String url) {
        evaluateFromURL(url,null);
    }

    public interface JavascriptEngineCallback {
        void onResponse(Exception ex, String result);
    }
    public void evaluateFromURL(String url, final JavascriptEngineCallback cb) {
        final JavascriptEngine self = this;

        RequestQueue queue = getRequestQueue();
        CacheStringRequest req = new CacheStringRequest(Request.Method.GET, url, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                try {
                    String code = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    self.evaluate(code, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            if (null != cb) {
                                cb.onResponse(null, value);
                            }
                        }
                    });
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (null != cb) {
                    cb.onResponse(error, null);
                }
            }
        });
        req.setRetryPolicy(policy);
        queue.add(req);
    }

    protected void callCallback(String cb_id) {
        if (cb_id == null) return;
        if (cb_id.equalsIgnoreCase("undefined")) return;
        final String cbStr = String.format("bravotraCBMap[\"%s\"]()",cb_id);
        if (Thread.currentThread() == mainHandler.getLooper().getThread()) {
            webView.evaluateJavascript(cbStr, null);
        } else {
            final JavascriptEngine self = this;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    self.webView.evaluateJavascript(cbStr, null);
                }
            });
        }
    }

    protected void callCallback(String cb_id, String... args) {
        if (cb_id == null) return;
        if (cb_id.equalsIgnoreCase("undefined")) return;
        final String argStr = TextUtils.join(",",args);
        final String cbStr = String.format("bravotraCBMap[\"%s\"](%s)",cb_id,argStr);
        if (Thread.currentThread() == mainHandler.getLooper().getThread()) {
            webView.evaluateJavascript(cbStr, null);
        } else {
            final JavascriptEngine self = this;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    self.webView.evaluateJavascript(cbStr, null);
                }
            });
        }
    }


    protected void callCallbackWithTwoStrings(String cb_id, String error, String result) {
        if (cb_id == null) return;
        if (cb_id.equalsIgnoreCase("undefined")) return;
        JSONObject jsParams = new JSONObject();
        try {
            if (error != null) jsParams.put("error", error);
            if (result != null) jsParams.put("result", result);

            final String cbStr = String.format("bravotraCBMap[\"%s\"](%s)", cb_id, jsParams);

            if (Thread.currentThread() == mainHandler.getLooper().getThread()) {
                webView.evaluateJavascript(cbStr, null);
            } else {
                final JavascriptEngine self = this;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        self.webView.evaluateJavascript(cbStr, null);
                    }
                });
            }
        } catch (JSONException e) {
        }
    }

    // Key used to pass header,response,and other data
    protected String getJSResponse(String responseKey) {
        return getJSResponse(responseKey, null);
    }


    protected String getJSResponse(String responseKey, String path) {
        String jsResponse;
        if (path == null) {
            jsResponse = String.format("JSON.parse(Android.getResponse(\"%s\"))",responseKey);
        } else {
            jsResponse = String.format("JSON.parse(Android.getResponse(\"%s\")).%s",responseKey, path);
        }
        return jsResponse;
    }


    protected String jsString(String s) {
        // escaping the HTTP response
        if (s != null && s.length() > 0) {
            s = s.replace("\\", "\\\\");
            s = s.replace("\r", "\\r");
            s = s.replace("\n", "\\n");
            s = s.replace("\"", "\\\"");
        }
        return String.format("\"%s\"", s);
    }

    public boolean isEngineReady() {
        return ready;
    }

    String getFullURL(String url, String params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();

        JSONObject paramsObj = null;
        try {
            paramsObj = new JSONObject(params);
        } catch (JSONException e) {
            return null;
        }

        Iterator<String> keys = paramsObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = "";
            try {
                value = paramsObj.getString(key);
            } catch (JSONException e) {
            }

            builder.appendQueryParameter(key, value);
        }

        return builder.build().toString();
    }

    Map<String, String> getPostParamsMap(String params) {
        JSONObject paramsObj = null;
        try {
            paramsObj = new JSONObject(params);
        } catch (JSONException e) {
            return null;
        }

        Map<String, String> trg_params = new HashMap<String, String>();
        Iterator<String> keys = paramsObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = "";
            try {
                value = paramsObj.getString(key);
            } catch (JSONException e) {
            }
            trg_params.put(key, value);
        }
        return trg_params;
    }

    // Build a response string for headers
    public static JSONObject getHeadersObj(Map<String, String> headers) {
        // Serialize the data into strings and post them back to the
        // JavaScript context.
        JSONObject headersObj = new JSONObject();
        if (headers != null) {
            headersObj = new JSONObject(headers);
        }
        return headersObj;
    }

    @SuppressLint("JavascriptInterface")
    public void addJSInterface(Object js_interface, String name) {
        webView.addJavascriptInterface(js_interface,name);
    }



    /**
     * A Request<NetworkResponse> that stores its response in the Volley cache using the entry built by NetworkRequestManager.
     */
    private class CacheStringRequest extends Request<NetworkResponse> {
        private final Response.Listener<NetworkResponse> mListener;
        private final Response.ErrorListener mErrorListener;

        public CacheStringRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            mListener = listener;
            mErrorListener = errorListener;
        }

        @Override
        protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
            Cache.Entry cacheEntry = NetworkRequestManager.HandleCachingInRequest(response);
            return Response.success(response, cacheEntry);
        }

        @Override
        protected void deliverResponse(NetworkResponse response) {
            mListener.onResponse(response);
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            return super.parseNetworkError(volleyError);
        }

        public void deliverError(VolleyError volleyError) {
            mErrorListener.onErrorResponse(volleyError);
        }
    }



    protected static String randomString() {
        Random generator = new Random();
        StringBuilder randomStringBuilder = new StringBuilder();
        for(int i=0;i<16;i++) {
            char tempChar = (char) (generator.nextInt(27) + 0x61);
            randomStringBuilder.append(tempChar);
        }
        return randomStringBuilder.toString();
    }

    private static RequestQueue mRequestQueue;

    protected synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return mRequestQueue;
    }
}
