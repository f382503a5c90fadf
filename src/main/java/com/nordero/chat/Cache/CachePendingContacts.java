/*
 * Cache subclass that supplies a file name and a time to live and is held as one instance created
 * on first use; init calls readFromDisk on that shared instance.
 */
package com.nordero.chat.Cache;

import android.content.Context;

public class CachePendingContacts extends Cache {
    public long getTimeToLive() {
        return 1471228928L;
    }

    protected String getFileName() {
        return "dbPendingContacts.txt";
    }

    private static class Holder {
        static final CachePendingContacts instance = new CachePendingContacts();
    }

    private CachePendingContacts() {
    }

    public static Cache getInstance() {
        return Holder.instance;
    }

    public static void init(Context context) {
        getInstance().readFromDisk();
    }
}
