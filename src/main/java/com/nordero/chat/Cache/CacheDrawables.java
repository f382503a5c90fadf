/*
 * Holds drawables in one process-wide LruCache whose size is counted in kilobytes of bitmap or GIF
 * memory and capped at one eighth of the VM's maximum heap. Each drawable is wrapped in an Item
 * with its insert time, which isItemOld compares with a caller's time-to-live. Evicted, replaced
 * or removed entries have their drawable cleared. Access goes through the singleton from
 * getInstance, with public methods synchronized on it.
 */
package com.nordero.chat.Cache;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.nordero.chat.Utils.UtilsDebug;

import pl.droidsonroids.gif.GifDrawable;

public class CacheDrawables {
    private static final String TAG = "CacheDrawables";

    /**
     * Static, but assigned in the private constructor, so it stays null until getInstance first
     * creates the singleton.
     */
    private static LruCache<String, CacheDrawables.Item> lruCache = null;

    private CacheDrawables() {
        //cache
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Example: a 256 MB heap gives maxMemory 262144 KB and cacheSize 32768 KB.
        final int cacheSize = maxMemory / 8;//8 - Use 1/8th of the available memory for this memory cache

        lruCache = new LruCache<String, CacheDrawables.Item>(cacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, CacheDrawables.Item oldValue, CacheDrawables.Item newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);

                UtilsDebug.logD(TAG, "image entryRemoved: " + key);
                // Also runs when put replaces a key or remove is called, so a caller still holding
                // the old Item then sees a null drawable.
                oldValue.drawable = null;
            }

            @Override
            protected int sizeOf(String key, CacheDrawables.Item value) {
                // Uses the same KB unit as cacheSize. Drawables other than bitmaps and GIFs weigh
                // 0.
                return (int) (getDrawableBytesCount(value.drawable) / 1024);
            }
        };

        UtilsDebug.logD(TAG, "image cache size: " + cacheSize);
    }

    private long getDrawableBytesCount(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap().getByteCount();//byteSize
        }

        if (drawable instanceof GifDrawable) {
            return (int) ((GifDrawable) drawable).getAllocationByteCount();
        }

        return 0;
    }

    public static CacheDrawables getInstance() {
        return SingletonHolder.INSTANCE;
    }
//public

    public synchronized boolean insert(String key, Drawable value) {
        boolean out = false;

        if (value != null) {
            // A BitmapDrawable without a bitmap is skipped, since measuring it would call
            // getByteCount on null.
            if (!(value instanceof BitmapDrawable) || ((BitmapDrawable) value).getBitmap() != null) {
                // Checked before put, without subtracting an existing entry under the same key.
                // Example: size 32000, max 32768 and a new 1024 KB drawable give 33024, so true is
                // returned, yet put still stores it and evicts least recently used entries.
                if ((lruCache.size() + getDrawableBytesCount(value) / 1024) > lruCache.maxSize()) {
                    out = true;
                }
                lruCache.put(key, new CacheDrawables.Item(System.currentTimeMillis(), value));
                UtilsDebug.logD(TAG, "insert - image cache status: " + getCacheStatus());
            }
        }

        return out;//true if the new item overflows the cache size
    }

    public synchronized void upsert(String key, Drawable value) {
        insert(key, value);
    }

    public synchronized CacheDrawables.Item get(String key) {
        CacheDrawables.Item out = null;
        CacheDrawables.Item item = lruCache.get(key);
        if (item != null) {
            out = item;
        }
        return out;
    }

    public synchronized Drawable getValue(String key) {
        Drawable out = null;
        CacheDrawables.Item item = lruCache.get(key);
        if (item != null) {
            out = item.drawable;
        }
        return out;
    }

    public synchronized void delete(String key) {
        lruCache.remove(key);
        UtilsDebug.logD(TAG, "delete - image cache status: " + getCacheStatus());
    }

    public synchronized void clear() {
        lruCache.evictAll();
        UtilsDebug.logD(TAG, "clear - image cache status: " + getCacheStatus());
    }

    public synchronized boolean isItemOld(String cachedKey, long timeToLive) {
        boolean out = true;

        CacheDrawables.Item value = lruCache.get(cachedKey);
        if (value != null) {
            long currentTime = System.currentTimeMillis();
            // Strict less-than, so an item exactly timeToLive old counts as old. lruCache.get also
            // marks the item as recently used.
            if (currentTime - value.time < timeToLive) {
                out = false;
            }
        }

        return out;//true if the item is missing or older than timeToLive
    }
    private String getCacheStatus() {
        String out = "";
        // Share of the KB budget in use, truncated; 8192 of 32768 gives 25%.
        out += ((int) ((float) lruCache.size() / (float) lruCache.maxSize() * 100) + "%");
        return out;
    }

//private

    private static class SingletonHolder {
        public static final CacheDrawables INSTANCE = new CacheDrawables();
    }

//class

    public class Item {
        public long time;
        public Drawable drawable;

        public Item(long time, Drawable drawable) {
            this.time = time;
            this.drawable = drawable;
        }
    }


}
