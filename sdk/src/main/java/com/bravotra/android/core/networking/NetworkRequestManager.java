package com.bravotra.android.core.networking;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

public class NetworkRequestManager {
    /**
     * The Volley cache entry the response's own cache headers allow, or null when they forbid
     * caching.
     */
    public static Cache.Entry HandleCachingInRequest(NetworkResponse response) {
        return HttpHeaderParser.parseCacheHeaders(response);
    }
}
