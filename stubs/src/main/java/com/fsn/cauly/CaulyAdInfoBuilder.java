// Stand-in for Cauly's settings builder; the display options are taken and not used, as the
// stand-in's banner is a plain placeholder.
package com.fsn.cauly;

public class CaulyAdInfoBuilder {
    private final String appCode;

    public CaulyAdInfoBuilder(String appCode) {
        this.appCode = appCode;
    }

    public CaulyAdInfoBuilder effect(String effect) {
        return this;
    }

    public CaulyAdInfoBuilder bannerHeight(String bannerHeight) {
        return this;
    }

    public CaulyAdInfoBuilder dynamicReloadInterval(boolean dynamicReloadInterval) {
        return this;
    }

    public CaulyAdInfo build() {
        return new CaulyAdInfo(appCode);
    }
}
