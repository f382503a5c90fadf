// Stand-in for Google Analytics' CampaignTrackingReceiver: takes the install referrer broadcast for
// campaign attribution (the real one hands it to the Play services app, which isn't on this
// machine). Here the referrer is kept in memory by GoogleAnalytics.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    /**
     * Records the intent's "referrer" extra; an intent without one is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            GoogleAnalytics.getInstance(context).recordCampaignReferrer(referrer);
        }
    }
}
