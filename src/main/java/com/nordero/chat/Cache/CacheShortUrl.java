/*
 * Singleton Cache stored in dbShortUrl.txt. With a time-to-live of 0, readFromDisk would drop
 * every entry stamped before the current millisecond.
 */
package com.nordero.chat.Cache;

public class CacheShortUrl extends Cache {

    private CacheShortUrl() {
        super();
    }

    public static Cache getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        static final CacheShortUrl instance = new CacheShortUrl();
    }

    @Override
    protected String getFileName() {
        return "dbShortUrl.txt";
    }

    @Override
    public long getTimeToLive() {
        return 0;
    }
}
