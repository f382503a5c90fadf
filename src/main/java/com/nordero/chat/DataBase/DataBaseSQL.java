/*
 * Runs SQLite storage through a helper whose constructor blocks until it holds a writable
 * database. Every later operation uses that one handle inside a short transaction and is
 * synchronized on the instance. init must supply a Context before any instance is built, because
 * the constructor hands the static context to the super constructor. Each insert or update stamps
 * the row with the current time. getAllOldItems and deleteOldItems compare that stamp against now
 * minus a time-to-live to find or purge stale rows.
 */
package com.nordero.chat.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.nordero.chat.Utils.UtilsJSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Key-value table with a write timestamp per row. Each instance is bound to one table name inside
 * the shared database file. onCreate runs only when that file is first created, so onOpen also
 * creates the table of each instance if it is missing.
 */
public class DataBaseSQL extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "dataBase1";
    private static final int DATABASE_VERSION = 1;
    private static final String COL_KEY = "key";
    private static final String COL_TIME = "time";
    private static final String COL_VALUE = "value";
    private String tableName = null;
    /**
     * Shared by all instances and set only by init. While it is null the super constructor gets no
     * Context.
     */
    private static Context context = null;
    private SQLiteDatabase db = null;



    /**
     * Inner, non-static class, so an Item needs a DataBaseSQL instance to exist. time is the row's
     * last write time in milliseconds.
     */
    public class Item {
        public String key;
        public long time;
        public String value;

        public Item(String key, long time, String value) {
            this.key = key;
            this.time = time;
            this.value = value;
        }
    }


    public static synchronized void init(Context context) {
        DataBaseSQL.context = context;
    }

    /**
     * The table name goes straight into SQL text, so it must be a valid identifier.
     */
    public DataBaseSQL(String tableName) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.tableName = tableName;
        // Retry until the writable database becomes available
        db = getWritableDatabase();
        // Sleeps 50 ms between attempts with no upper limit, so the constructor can block
        // indefinitely.
        while (db == null) {
            SystemClock.sleep(50);
            db = getWritableDatabase();
        }
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.beginTransaction();
        final String CREATE_TABLE = "CREATE TABLE " + tableName + "(" + COL_KEY + " TEXT PRIMARY KEY, " + COL_TIME + " INTEGER, " + COL_VALUE + " TEXT)";
        sqLiteDatabase.execSQL(CREATE_TABLE);
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
    }

    @Override
    public synchronized void onOpen(SQLiteDatabase sqLiteDatabase) {
        super.onOpen(sqLiteDatabase);
        // onCreate runs only for whichever instance first creates the file. This statement gives
        // every later table name its table when the database opens.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + "(" + COL_KEY + " TEXT PRIMARY KEY, " + COL_TIME + " INTEGER, " + COL_VALUE + " TEXT)");
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
        sqLiteDatabase.beginTransaction();
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + tableName);
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
        onCreate(sqLiteDatabase);
    }

    /**
     * SQLiteDatabase.insert returns -1 instead of throwing when the key already exists, so a
     * duplicate key leaves the old row unchanged. upsert exists to cover that case.
     */
    synchronized public void insert(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(COL_KEY, key);
        values.put(COL_TIME, System.currentTimeMillis());
        values.put(COL_VALUE, value);
        db.beginTransaction();
        db.insert(tableName, null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * The transaction ends before the cursor is read, and the cursor is still read afterwards.
     * Returns null when there is no row for the key.
     */
    synchronized public Item get(String key) {
        db.beginTransaction();
        Cursor cursor = db.query(tableName, new String[] { COL_KEY, COL_TIME, COL_VALUE }, COL_KEY + "=?",
                new String[] { key }, null, null, null, null);
        db.setTransactionSuccessful();
        db.endTransaction();
        Item item = null;
        if (cursor == null) {
            item = null;
        } else if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            item = new Item(cursor.getString(0), cursor.getLong(1), cursor.getString(2));
        }
        if (cursor != null) {
            cursor.close();
        }
        return item;
    }

    synchronized public List<Item> getAll(){
        db.beginTransaction();
        String selectQuery = "SELECT  * FROM " + tableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        db.setTransactionSuccessful();
        db.endTransaction();
        List<Item> allItems = new ArrayList<Item>();
        if (cursor.moveToFirst()) {
            do {
                // Columns are read by position in the order the table was created: key, time,
                // value.
                Item item = new Item(cursor.getString(0), cursor.getLong(1), cursor.getString(2));
                allItems.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return allItems;
    }

    /**
     * Counts rows by loading every row into a cursor.
     */
    synchronized public int getSize() {
        db.beginTransaction();
        String countQuery = "SELECT * FROM " + tableName;
        Cursor cursor = db.rawQuery(countQuery, null);
        db.setTransactionSuccessful();
        db.endTransaction();
        int size = cursor.getCount();
        cursor.close();
        return size;
    }

    /**
     * Also refreshes the row's time. A key with no row changes nothing.
     */
    synchronized public void update(String key, String value ) {
        ContentValues values = new ContentValues();
        values.put(COL_KEY, key);
        values.put(COL_TIME, System.currentTimeMillis());
        values.put(COL_VALUE, value);
        db.beginTransaction();
        db.update(tableName, values, COL_KEY + " = ?", new String[]{key});
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    synchronized public void delete(String key) {
        db.beginTransaction();
        db.delete(tableName, COL_KEY + " = ?", new String[]{key});
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    synchronized public void deleteAll() {
        db.beginTransaction();
        db.delete(tableName, null, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * The lookup and the write run under the same instance lock, so another caller on this
     * instance can't slip in between them.
     */
    synchronized public void upsert(String key, String value) {
        if (get(key) == null) {
            insert(key, value);
        } else {
            update(key, value);
        }
    }

    synchronized public JSONArray getAllOldItems(long timeToLive) {
        db.beginTransaction();
        long currentTime = System.currentTimeMillis();
        // Anything written before this cutoff counts as old. For example, with now = 1,000,000 and
        // timeToLive = 60,000, rows stamped before 940,000 are returned.
        long time = currentTime - timeToLive;
        String selectQuery = "SELECT * FROM " + tableName + " WHERE " + COL_TIME + " < " + time;
        Cursor cursor = db.rawQuery(selectQuery, null);
        db.setTransactionSuccessful();
        db.endTransaction();
        JSONArray jsonArrayItems = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                Item item = new Item(cursor.getString(0), cursor.getLong(1), cursor.getString(2));
                // Each row goes in as a JSON object, the only kind of object a JSONArray holds.
                jsonArrayItems.put(UtilsJSON.createJSONObjectFromList("key", item.key, "time", item.time, "value", item.value));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return jsonArrayItems;
    }

    synchronized public void deleteOldItems(long timeToLive) {
        long currentTime = System.currentTimeMillis();
        long time = currentTime - timeToLive;
        db.beginTransaction();
        // Uses the same cutoff as getAllOldItems, passed as a bound string argument.
        db.delete(tableName, COL_TIME + " < ?", new String[] {"" + time});
        db.setTransactionSuccessful();
        db.endTransaction();
    }

}
