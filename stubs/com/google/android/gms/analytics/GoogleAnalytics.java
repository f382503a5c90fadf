// Stand-in for Google Analytics' GoogleAnalytics: makes trackers and follows the app's activities
// (the real one sends hits to Google's servers through the Play services app, which aren't reachable
// here). Here every hit, install referrer and activity start/stop is kept in memory, in lists a test
// can read.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton.
 */
public class GoogleAnalytics {

    private static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics instance = null;

    private final Context context;
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<String> campaignReferrers = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> activityReports = Collections.synchronizedList(new ArrayList<String>());

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * A tracker configured by the XML resource: each element with a name attribute is one setting,
     * and "ga_trackingId" becomes the tracking id sent with every hit. A missing resource leaves the
     * tracker without settings.
     */
    public Tracker newTracker(int configResId) {
        Map<String, String> config = new HashMap<>();
        try {
            XmlResourceParser parser = context.getResources().getXml(configResId);
            try {
                String name = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        name = parser.getAttributeValue(null, "name");
                    } else if (event == XmlPullParser.TEXT && name != null) {
                        config.put(name, parser.getText().trim());
                    } else if (event == XmlPullParser.END_TAG) {
                        name = null;
                    }
                }
            } finally {
                parser.close();
            }
        } catch (Resources.NotFoundException | XmlPullParserException | IOException e) {
            Log.w(TAG, "tracker configuration not read: " + e);
        }
        return new Tracker(this, config.get("ga_trackingId"));
    }

    public void reportActivityStart(Activity activity) {
        activityReports.add("start " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        activityReports.add("stop " + activity.getClass().getName());
    }

    /**
     * The hits sent by every tracker, oldest first; each is the parameter map of one hit.
     */
    public List<Map<String, String>> getHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    /**
     * The install referrers handed to CampaignTrackingReceiver, oldest first.
     */
    public List<String> getCampaignReferrers() {
        synchronized (campaignReferrers) {
            return new ArrayList<>(campaignReferrers);
        }
    }

    /**
     * "start &lt;activity class&gt;" and "stop &lt;activity class&gt;" entries, oldest first.
     */
    public List<String> getActivityReports() {
        synchronized (activityReports) {
            return new ArrayList<>(activityReports);
        }
    }

    void recordHit(Map<String, String> hit) {
        hits.add(hit);
    }

    void recordCampaignReferrer(String referrer) {
        campaignReferrers.add(referrer);
    }
}
