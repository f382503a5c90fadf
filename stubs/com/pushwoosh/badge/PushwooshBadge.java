/*
 * Stand-in for com.pushwoosh.badge.PushwooshBadge (Pushwoosh push SDK 5).
 * It is a stand-in because the 5.x API used here is not served and the Pushwoosh servers are out
 * of reach.
 * The number is kept in memory for the process.
 */
package com.pushwoosh.badge;

/**
 * The app icon's badge number.
 */
public class PushwooshBadge {

    private static volatile int badgeNumber = 0;

    private PushwooshBadge() {}

    public static void setBadgeNumber(int number) {
        badgeNumber = number;
    }

    /**
     * For a test or host: the number last set.
     */
    public static int getBadgeNumber() {
        return badgeNumber;
    }
}
