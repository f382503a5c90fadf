/*
 * Stand-in for com.google.ads.conversiontracking.InstallReceiver (AdWords conversion tracking
 * SDK). It is a stand-in because it is the client of an ad service that is out of reach here.
 * The install referrers it receives are kept in memory.
 */
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the install referrer broadcast.
 */
public class InstallReceiver extends BroadcastReceiver {

    private static final List<String> referrers = new ArrayList<>();

    /**
     * Keeps the "referrer" extra; a broadcast without one is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) return;
        synchronized (referrers) {
            referrers.add(referrer);
        }
    }

    /**
     * For a test or host: the referrers received so far, oldest first.
     */
    public static List<String> getReceivedReferrers() {
        synchronized (referrers) {
            return new ArrayList<>(referrers);
        }
    }
}
