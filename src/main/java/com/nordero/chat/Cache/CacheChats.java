/*
 * Singleton Cache backed by dbChats.txt. init loads it from disk and drops expired entries, and it
 * must run before stored entries are visible through get.
 */
package com.nordero.chat.Cache;

import android.content.Context;

public class CacheChats extends Cache {

    private CacheChats() {
        super();
    }

    public static Cache getInstance() {
        return Holder.instance;
    }

    public static void init(Context context) {
        getInstance().readFromDisk();
    }

    private static class Holder {
        static final CacheChats instance = new CacheChats();
    }

    @Override
    protected String getFileName() {
        return "dbChats.txt";
    }

    @Override
    public long getTimeToLive() {
        return 1471228928L;
    }

}
