// Stand-in for the mediation host's AdContext: the extras the host configured for one ad slot.
package com.zensatia.ads.mediation;

import java.util.Map;

public class AdContext {
    private final Map<String, String> extras;

    public AdContext(Map<String, String> extras) {
        this.extras = extras;
    }

    /** The extra named key, or null when the host has none. */
    public String getLocalExtraValue(String key) {
        return extras.get(key);
    }
}
