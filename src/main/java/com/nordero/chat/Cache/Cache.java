/*
 * Keeps JSON values under string keys in two in-memory tables: entries in tableDisk can be written
 * to and read back from a file named by the subclass, while tableHeap lives only in memory. Each
 * entry is wrapped as an object with key, time and value, and insert clears the key from both
 * tables first, so a key sits in at most one table. Reading through get re-inserts the entry and
 * refreshes its time. getOldItems and readFromDisk compare that time against the subclass
 * time-to-live to find and drop stale disk entries. The file changes only when saveToDisk runs.
 */
package com.nordero.chat.Cache;

import com.nordero.chat.Activities.ChatMahal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Cache {

    /**
     * Entries kept only in memory; saveToDisk never writes them.
     */
    private JSONObject tableHeap = new JSONObject();
    /**
     * Serialized whole by saveToDisk as one JSON object keyed by key, and replaced whole by
     * readFromDisk.
     */
    private JSONObject tableDisk = new JSONObject();

    public Cache() {

    }

    /**
     * Stamps the entry with the current time in milliseconds, and the flag picks the table. A
     * later saveToDisk call is still needed to reach the file. A JSONException is printed and the
     * entry is not stored.
     */
    public synchronized void insert(String key, JSONObject value, boolean isSaveToDisk) {
        try {
            JSONObject item = new JSONObject();
            item.put("key", key);
            item.put("time", System.currentTimeMillis());
            item.put("value", value);

            // Clearing both tables keeps a key in one table only, so moving an entry between heap
            // and disk leaves no stale copy behind.
            delete(key);//important!

            if (isSaveToDisk) {
                tableDisk.put(key, item);//insert
            } else {
                tableHeap.put(key, item);//insert
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the whole wrapper, including time, without refreshing it, unlike get.
     */
    private synchronized JSONObject getItem(String key) {
        JSONObject item = tableDisk.optJSONObject(key);
        if (item == null) {
            item = tableHeap.optJSONObject(key);
        }
        return item;
    }

    /**
     * Returns the stored value, not the wrapper, or null for an unknown key. A found entry is
     * re-inserted into the same table, so every read resets its time and postpones expiry.
     */
    public synchronized JSONObject get(String key) {
        JSONObject value = null;
        boolean isSaveToDisk = true;
        JSONObject item = tableDisk.optJSONObject(key);
        if (item == null) {
            item = tableHeap.optJSONObject(key);
            isSaveToDisk = false;
        }
        if (item != null) {
            value = item.optJSONObject("value");

            //update
            update(key, value, isSaveToDisk);
        }
        return value;
    }

    /**
     * Collects values, disk entries before heap entries, and refreshes the time of each one
     * through get.
     */
    public synchronized JSONArray getAll() {
        JSONArray jsonArrayItems = new JSONArray();
        //disk (keys are copied first, get() re-inserts items into the table)
        List<String> diskKeys = new ArrayList<>();
        Iterator<String> diskIterator = tableDisk.keys();
        while (diskIterator.hasNext()) {
            diskKeys.add(diskIterator.next());
        }
        for (String key : diskKeys) {
            JSONObject item = get(key);
            jsonArrayItems.put(item);
        }

        //heap
        List<String> heapKeys = new ArrayList<>();
        Iterator<String> heapIterator = tableHeap.keys();
        while (heapIterator.hasNext()) {
            heapKeys.add(heapIterator.next());
        }
        for (String key : heapKeys) {
            JSONObject item = get(key);
            jsonArrayItems.put(item);
        }

        return jsonArrayItems;
    }

    public synchronized int getSize() {
        return tableDisk.length() + tableHeap.length();
    }

    /**
     * Same as insert; get uses it to restamp an entry in place.
     */
    public void update(String key, JSONObject value, boolean isSaveToDisk) {
        insert(key, value, isSaveToDisk);
    }

    public synchronized void delete(String key) {
        tableDisk.remove(key);
        tableHeap.remove(key);
    }

    /**
     * Swaps in empty tables; the file keeps its contents until saveToDisk runs.
     */
    public synchronized void deleteAll() {
        tableDisk = new JSONObject();
        tableHeap = new JSONObject();
    }

    /**
     * Identical to insert, which already replaces any existing entry.
     */
    public void upsert(String key, JSONObject value, boolean isSaveToDisk) {
        insert(key, value, isSaveToDisk);
    }

    /**
     * Returns wrappers whose age exceeds timeToLive, without removing them. Example: with
     * timeToLive 1000 and now 5000, an entry timed 3999 is 1001 old and is returned, while one
     * timed 4000 is exactly 1000 old and is kept.
     */
    public synchronized JSONArray getOldItems(long timeToLive) {
        JSONArray jsonArrayItems = new JSONArray();

        long currentTime = System.currentTimeMillis();

        //disk
        Iterator<String> diskIterator = tableDisk.keys();
        while (diskIterator.hasNext()) {
            String key = diskIterator.next();

            JSONObject item = getItem(key);
            // optLong gives 0 when time is absent, so such an entry counts as very old.
            long time = item.optLong("time");

            if (currentTime - time > timeToLive) {
                jsonArrayItems.put(item);
            }
        }

        //heap
        Iterator<String> heapIterator = tableHeap.keys();
        while (heapIterator.hasNext()) {
            String key = heapIterator.next();
            JSONObject item = getItem(key);

            long time = item.optLong("time");

            if (currentTime - time > timeToLive) {
                jsonArrayItems.put(item);
            }
        }

        return jsonArrayItems;
    }
// *** DISK *
    @Override
    public synchronized String toString() {
        return "tableDisk: " + tableDisk.toString() + ", tableHeap: " + tableHeap.toString();
    }

    /**
     * Creates the directory and an empty file when absent, so that readFromDisk normally finds a
     * file to open.
     */
    private synchronized File getFile() {
        String dirName = ChatMahal.getInstance().getApplicationContext().getFilesDir() + "/dbf_ver_1/db/";
        String fileName = getFileName();

        File dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dirName, fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    /**
     * Loads tableDisk from the file, removes entries older than getTimeToLive and rewrites the
     * file only if something was removed. Any exception is printed. If parsing fails, the previous
     * tableDisk stays in place.
     */
    public synchronized void readFromDisk() {
        BufferedReader reader = null;
        try {
            File fileDb = getFile();

            reader = new BufferedReader(new FileReader(fileDb));
            StringBuilder stringBuilder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            // A newly created file is empty, and parsing an empty string as a JSONObject throws.
            if (stringBuilder.length() == 0) {
                //add string
                stringBuilder.append("{}");
            }
            tableDisk = new JSONObject(stringBuilder.toString());

            // getOldItems also scans the heap, but only keys removed from tableDisk are affected
            // here.
            JSONArray oldItems = getOldItems(getTimeToLive());
            if (oldItems.length() > 0) {
                for (int i = 0; i < oldItems.length(); i++) {
                    JSONObject item = oldItems.optJSONObject(i);
                    String key = item.optString("key");

                    tableDisk.remove(key);
                }
                saveToDisk();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //nothing
                }
            }
        }

        if (tableDisk == null) {
            tableDisk = new JSONObject();
        }
    }

    /**
     * Overwrites the file, since append is false, with tableDisk only.
     */
    public synchronized void saveToDisk() {
        if (tableDisk == null) {
            tableDisk = new JSONObject();
        }

        BufferedWriter writer = null;

        try {
            File fileDb = getFile();
            writer = new BufferedWriter(new FileWriter(fileDb, false));

            writer.write(tableDisk.toString());
            writer.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    //nothing
                }
            }
        }
    }

    /**
     * Empties both tables and writes an empty object to the file.
     */
    public synchronized void clearDisk() {
        deleteAll();
        saveToDisk();
    }

    /**
     * Maximum entry age in milliseconds, applied when readFromDisk loads the file.
     */
    public abstract long getTimeToLive();
    protected abstract String getFileName();

}
