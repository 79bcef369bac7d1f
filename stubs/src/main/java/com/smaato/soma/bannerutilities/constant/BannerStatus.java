// Stand-in for Smaato's banner status.
package com.smaato.soma.bannerutilities.constant;

public enum BannerStatus {
    SUCCESS, ERROR
}
