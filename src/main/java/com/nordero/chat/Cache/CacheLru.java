/*
 * Holds values in an Android LruCache, each wrapped with the time it was stored, within a budget
 * of one eighth of the heap limit counted in kilobytes. Every public method that touches the cache
 * is synchronized, and subclasses set the log tag and supply a time to live. Reads through get
 * also refresh an entry's recency, so timestamp checks and full dumps change which entries are
 * evicted next.
 */
package com.nordero.chat.Cache;

import android.util.LruCache;

import com.nordero.chat.Utils.UtilsDebug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

abstract public class CacheLru {
    /**
     * Subclass constructors overwrite this after this constructor has run, so the cache size log
     * below uses this default while later removal logs use the subclass tag.
     */
    protected String TAG = "CacheLru";
    private LruCache<String, Item> lruCache = null;

    public abstract long getTimeToLive(); // abstract, has to be implemented by child class.

    public CacheLru() {
        // maxMemory is in bytes, so a 256 MB limit gives 262144 KB and a cache of 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        //cache size = 1/8 of available memory.
        int cacheSize = maxMemory / 8;

        lruCache = new LruCache<String, Item>(cacheSize) {
            @Override
            protected int sizeOf(String s, Item item) {
                // Weight is the string form's length in 1024-character steps, so a value under
                // 1024 characters weighs 0 and takes nothing from the budget.
                return item.data.toString().length()/1024; //size in KB
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Item oldItem, Item newItem) {
                // Called on eviction, explicit removal, evictAll and replacement by put, so a
                // replaced item's data is cleared even when its key gets a new item.
                super.entryRemoved(evicted, key, oldItem, newItem);

                //release the oldItem, for garbage collector.
                oldItem.data = null;
                UtilsDebug.logD(TAG, "entry removed: "+key);
            }
        };

        UtilsDebug.logD(TAG, "cache size: "+cacheSize);
    }

    /**
     * @return true on cache limit exceeded.
     */
    synchronized public boolean insert(String key, Object value) {
        if (value == null) {
            return false;
        }

        // Uses the same KB weight as sizeOf and is computed before put: with size 4000, max 4096
        // and a 200 KB value it returns true, and put then evicts least recently used entries to
        // fit.
        boolean isCacheLimitExceeded = lruCache.size() + value.toString().length()/1024 > lruCache.maxSize();

        Item item = new Item(
                System.currentTimeMillis(),
                value
        );

        lruCache.put(key, item);

        UtilsDebug.logD(TAG, "insert - cache status: "+getCacheStatus());
        return isCacheLimitExceeded;
    }

    synchronized public void upsert(String key, Object value) {
        insert(key, value);
    }

    synchronized private Item getItem(String key) {
        Item item = lruCache.get(key);
        if (item == null) return null;

        return item;
    }

    synchronized public Object get(String key) {
        Item item = lruCache.get(key);
        if (item == null) return null;
        return item.data;
    }

    synchronized public JSONObject getAll() {
        JSONObject obj = new JSONObject();

        // The loop walks a snapshot because each get below reorders the live cache.
        Map<String, Item> map = lruCache.snapshot();
        for (String key : map.keySet()) {
            Item item = lruCache.get(key);
            try {
                obj.put(key, item.data);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    synchronized public void delete(String key) {
        lruCache.remove(key);

        UtilsDebug.logD(TAG, "delete - cache status: "+getCacheStatus());
    }

    synchronized public void delete(JSONArray arrKeys) {
        for (int i=0; i<arrKeys.length(); i++) {
            delete(arrKeys.optString(i));
        }
    }

    synchronized public void clear() {
        lruCache.evictAll();

        UtilsDebug.logD(TAG, "clear - cache status: "+getCacheStatus()); //equals to 0%.
    }

    synchronized public JSONArray getOldItems(long timeToLive) {
        JSONArray arrItems = new JSONArray();
        long currentTime = System.currentTimeMillis();

        Map<String, Item> map = lruCache.snapshot();
        for (String key : map.keySet()) {
            Item item = lruCache.get(key);
            if (currentTime - item.time > timeToLive) {
                arrItems.put(item);
            }
        }
        return arrItems;
    }

    synchronized public boolean isItemOld(String messageId, long maxTime) {
        Item item = lruCache.get(messageId);
        // A missing key counts as old, and an age equal to maxTime counts as well.
        return item == null ? true : (System.currentTimeMillis() - item.time) >= maxTime;
    }

    private String getCacheStatus() { //export as percentage.
        // With size 512 and max 4096 the float division gives 12.5, shown as 12%.
        return "" + (int) (Float.valueOf(lruCache.size()) / lruCache.maxSize() * 100) + "%";
    }

    public class Item {
        public long time;
        public Object data;

        public Item(long time, Object data) {
            this.time = time;
            this.data = data;
        }
    }
}
