/*
 * Stand-in for com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter (AdWords
 * conversion tracking SDK). It is a stand-in because it is the client of an ad service that is
 * out of reach here. The conversion ids it is turned on for are kept in memory.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Turns on usage reporting for a conversion id.
 */
public class AdWordsAutomatedUsageReporter {

    private static final Set<String> conversionIds = new LinkedHashSet<>();

    private AdWordsAutomatedUsageReporter() {}

    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        synchronized (conversionIds) {
            conversionIds.add(conversionId);
        }
    }

    /**
     * For a test or host: the conversion ids reporting was turned on for.
     */
    public static Set<String> getEnabledConversionIds() {
        synchronized (conversionIds) {
            return new LinkedHashSet<>(conversionIds);
        }
    }
}
