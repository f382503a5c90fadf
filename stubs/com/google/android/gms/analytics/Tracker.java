// Stand-in for Google Analytics' Tracker: sends hits for one tracking id (the real one sends them to
// Google's servers through the Play services app, which aren't reachable here). Here each hit is
// kept in memory by GoogleAnalytics.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final String trackingId;
    private volatile boolean advertisingIdCollection = false;
    private volatile boolean exceptionReporting = false;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    /**
     * Kept as a setting; uncaught exceptions are not reported as hits by this stand-in.
     */
    public void enableExceptionReporting(boolean enabled) {
        this.exceptionReporting = enabled;
    }

    public boolean isAdvertisingIdCollectionEnabled() {
        return advertisingIdCollection;
    }

    public boolean isExceptionReportingEnabled() {
        return exceptionReporting;
    }

    /**
     * Records the hit, with the tracking id ("&amp;tid") and the time it was sent ("&amp;ht", epoch
     * milliseconds) added.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>();
        if (trackingId != null) {
            hit.put("&tid", trackingId);
        }
        hit.putAll(params);
        hit.put("&ht", Long.toString(System.currentTimeMillis()));
        analytics.recordHit(hit);
    }
}
