package com.lannorex.guggysdk.config;

/**
 * Base configurations for SDK.
 */
public class Configuration {

    /**
     * Guggify API endpoint, override this for testing/debugging/qc
     */
    public static String LANNOREX_URL_GUGGIFY = System.getProperty("lannorex.url.guggify", "https://text2gif-v2.example/v2/generate");
}
