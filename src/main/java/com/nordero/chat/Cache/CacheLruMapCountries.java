/*
 * Supplies a single CacheLru instance, created on first use by the holder class, with its own log
 * tag and a fifteen-minute time to live.
 */
package com.nordero.chat.Cache;

public class CacheLruMapCountries extends CacheLru {
    public long getTimeToLive() {
        return 1000*60*15; //15 mins
    }

    private static class Holder {
        static final CacheLruMapCountries instance = new CacheLruMapCountries();
    }

    private CacheLruMapCountries() {
        this.TAG = "CacheLruMapCountries";
    }

    public static CacheLru getInstance() {
        return Holder.instance;
    }
}
