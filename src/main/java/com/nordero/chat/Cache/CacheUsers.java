/*
 * Singleton Cache backed by dbUsers.txt. init loads it and drops entries not read or written
 * within one day, which is 86,400,000 milliseconds.
 */
package com.nordero.chat.Cache;

import android.content.Context;

public class CacheUsers extends Cache {

    private CacheUsers() {
        super();
    }

    public static Cache getInstance() {
        return Holder.instance;
    }

    public static void init(Context context) {
        getInstance().readFromDisk();
    }

    private static class Holder {
        static final CacheUsers instance = new CacheUsers();
    }

    @Override
    protected String getFileName() {
        return "dbUsers.txt";
    }

    @Override
    public long getTimeToLive() {
        return 1000 * 60 * 60 * 24; //1 day
    }

}
