/*
 * Holds fixed SDK settings: a version tag, a server base URL ending in a slash, four API paths
 * written without a leading slash, a conversion endpoint, a JSON format version and four component
 * name strings.
 */
package com.bravotra.android.core;

/**
 * Wrapper class for SDK configuration values.
 */
public class Constants {
    /**
     * MFXStorage.setBasicParams hard-codes the same 4.0.12 number instead of reading this
     * constant.
     */
    public static final String BRAVOTRA_SDK_VERSION = "Core_4.0.12";
    public static final String SERVER_URL = "https://server.example/";
    public static final String LOGS_AND_ERRORS_PATH = "api/logs/errors/native";
    public static final String CONFIG_PATH = "api/init";
    public static final String PUBLICATIONS_PATH = "api/publications";
    public static final String SCRIPTS_PATH = "api/scripts";
    public static final double DMP_JSON_VERSION = 1.006;
    public static final String BRAVOTRA_CONVERSION_URL = "https://conversions.example/tracker/conversion";
    public static final String BRAVOTRA_DMP = "BravoTraDMP";
    public static final String BRAVOTRA_ANALYTICS = "BravoTraAnalytics";
    public static final String BRAVOTRA_GRAYLOG = "BravoTraGraylog";
    public static final String BRAVOTRA_NETWORK = "BravoTraNetwork";
}
