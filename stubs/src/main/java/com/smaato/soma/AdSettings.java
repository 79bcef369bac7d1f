// Stand-in for Smaato's ad settings: the publisher and ad space a banner asks ads for.
package com.smaato.soma;

public class AdSettings {
    long publisherId;
    long adspaceId;

    public void setPublisherId(long publisherId) {
        this.publisherId = publisherId;
    }

    public void setAdspaceId(long adspaceId) {
        this.adspaceId = adspaceId;
    }
}
