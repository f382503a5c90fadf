package com.nordero.chat.Utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers over org.json. None of them throws a checked exception: JSONException is caught here.
 * Methods that return an array or an object build a new one and leave their arguments as they
 * were, except JSONObjectPut and JSONArrayPut, which write into the given container. A null
 * array or object argument is read as an empty one.
 */
public class UtilsJSON {

    /**
     * Parses the text as a JSON object. Returns null when the text is null or does not parse.
     */
    static public JSONObject createJSONObject(String str) {
        if (str == null) {
            return null;
        }
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Parses the text as a JSON array. Returns null when the text is null or does not parse.
     */
    static public JSONArray createJSONArray(String str) {
        if (str == null) {
            return null;
        }
        try {
            return new JSONArray(str);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Builds an object from alternating keys and values: ("a", 1, "b", true) gives {"a":1,"b":true}.
     * Keys may be of any type and are stored as their String.valueOf text, so 4 becomes "4".
     * Values are stored as given (Class and Drawable objects included). A null value leaves its
     * key out, a value org.json refuses (NaN) is skipped, and a trailing key without a value is
     * ignored.
     */
    static public JSONObject createJSONObjectFromList(Object... keysAndValues) {
        JSONObject result = new JSONObject();
        if (keysAndValues == null) {
            return result;
        }
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            JSONObjectPut(result, String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return result;
    }

    /**
     * Builds an object used as a set: each item becomes a key (its String.valueOf text) mapped to
     * true, so obj.opt(String.valueOf(item)) != null tells whether the item is in the set. No
     * items give an empty set.
     */
    static public JSONObject createJSONObjectSetFromList(Object... items) {
        JSONObject result = new JSONObject();
        if (items == null) {
            return result;
        }
        for (Object item : items) {
            JSONObjectPut(result, String.valueOf(item), true);
        }
        return result;
    }

    /**
     * Builds an array holding the given items in order. A single JSONArray argument becomes one
     * element of the result, not its contents.
     */
    static public JSONArray createJSONArrayFromList(Object... items) {
        JSONArray result = new JSONArray();
        if (items == null) {
            return result;
        }
        for (Object item : items) {
            result.put(item);
        }
        return result;
    }

    /**
     * Puts the value under the key, replacing any earlier value. A null value removes the key. The
     * value is stored as given, without wrapping. Does nothing when the object is null, and a key
     * or value org.json refuses (null key, NaN) is skipped.
     */
    static public void JSONObjectPut(JSONObject obj, String key, Object value) {
        if (obj == null) {
            return;
        }
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the element at the index, replacing what was there. An index past the end pads the
     * array with nulls. Does nothing when the array is null; a negative index or a value org.json
     * refuses is skipped.
     */
    static public void JSONArrayPut(JSONArray arr, int index, Object value) {
        if (arr == null || index < 0) {
            return;
        }
        try {
            arr.put(index, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the keys from the object down through nested objects: (obj, "status", "message")
     * reads obj.status.message. Returns null when the object is null, a step is missing or is not
     * an object, or the value is JSON null.
     */
    static private Object optPath(JSONObject obj, String... keys) {
        Object current = obj;
        for (String key : keys) {
            if (!(current instanceof JSONObject)) {
                return null;
            }
            current = ((JSONObject) current).opt(key);
        }
        if (current == JSONObject.NULL) {
            return null;
        }
        return current;
    }

    /**
     * Reads the string at the nested key path (see optPath): ("status", "message") reads
     * obj.status.message. A non-string value is given as its text, as optString does. Returns the
     * default (which may be null) when the object is null, any step is missing, or the value is
     * JSON null.
     */
    static public String JSONObjectOptString(JSONObject obj, String defaultValue, String... keys) {
        Object value = optPath(obj, keys);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            return (String) value;
        }
        return String.valueOf(value);
    }

    /**
     * Reads the boolean at the nested key path. A Boolean is returned as is and the strings "true"
     * and "false" (any case) are read as booleans, as optBoolean does. Returns the default when the
     * object is null, any step is missing, or the value is anything else.
     */
    static public boolean JSONObjectOptBoolean(JSONObject obj, boolean defaultValue, String... keys) {
        Object value = optPath(obj, keys);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String str = (String) value;
            if (str.equalsIgnoreCase("true")) {
                return true;
            }
            if (str.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * Reads the int at the nested key path. Numbers are truncated to int and numeric strings are
     * parsed, as optInt does. Returns the default when the object is null, any step is missing, or
     * the value is not a number.
     */
    static public int JSONObjectOptInt(JSONObject obj, int defaultValue, String... keys) {
        Object value = optPath(obj, keys);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return (int) Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Reads the value at the nested key path. Returns the default when the object is null, any
     * step is missing, the value is JSON null, or the value is not of the default's class, so a
     * caller casting the result to the default's type (JSONObject, JSONArray) always succeeds.
     */
    static public Object JSONObjectOptObject(JSONObject obj, Object defaultValue, String... keys) {
        Object value = optPath(obj, keys);
        if (value == null) {
            return defaultValue;
        }
        if (defaultValue != null && !defaultValue.getClass().isInstance(value)) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Returns the object's keys as an array of strings, in the object's iteration order. A null
     * object gives an empty array.
     */
    static public JSONArray getKeys(JSONObject obj) {
        JSONArray result = new JSONArray();
        if (obj == null) {
            return result;
        }
        for (Iterator<String> iterator = obj.keys(); iterator.hasNext(); ) {
            result.put(iterator.next());
        }
        return result;
    }

    /**
     * Returns the object's values as an array, in the object's key iteration order. A null object
     * gives an empty array.
     */
    static public JSONArray getValues(JSONObject obj) {
        JSONArray result = new JSONArray();
        if (obj == null) {
            return result;
        }
        for (Iterator<String> iterator = obj.keys(); iterator.hasNext(); ) {
            result.put(obj.opt(iterator.next()));
        }
        return result;
    }

    /**
     * Turns an object keyed by id into an array of its values (the keys are dropped), in key
     * iteration order. Same result as getValues.
     */
    static public JSONArray JSONObjectToJSONArray(JSONObject obj) {
        return getValues(obj);
    }

    /**
     * Returns a new object with the entries of the first object followed by those of the second.
     * A key present in both takes the second object's value. Neither argument is changed.
     */
    static public JSONObject JSONObjectConcatenate(JSONObject obj1, JSONObject obj2) {
        JSONObject result = new JSONObject();
        JSONObject[] sources = new JSONObject[] { obj1, obj2 };
        for (JSONObject source : sources) {
            if (source == null) {
                continue;
            }
            for (Iterator<String> iterator = source.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                JSONObjectPut(result, key, source.opt(key));
            }
        }
        return result;
    }

    /**
     * Turns a map into an object, as for HttpURLConnection.getHeaderFields(). Collection values
     * (the header value lists) become arrays, other values are stored as given. Null keys (the
     * status line of a header map) are left out. A null map gives an empty object.
     */
    static public JSONObject mapToJSONObject(Map<?, ?> map) {
        JSONObject result = new JSONObject();
        if (map == null) {
            return result;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof Collection) {
                JSONArray values = new JSONArray();
                for (Object item : (Collection<?>) value) {
                    values.put(item);
                }
                value = values;
            }
            JSONObjectPut(result, String.valueOf(entry.getKey()), value);
        }
        return result;
    }

    /**
     * Returns a new array with the same elements (a shallow copy: element objects are shared). A
     * null array gives an empty one.
     */
    static public JSONArray JSONArrayCopy(JSONArray arr) {
        JSONArray result = new JSONArray();
        if (arr == null) {
            return result;
        }
        for (int i = 0; i < arr.length(); i++) {
            result.put(arr.opt(i));
        }
        return result;
    }

    /**
     * Returns a new array with the elements of the first array followed by those of the second.
     * Neither argument is changed; a null argument counts as empty.
     */
    static public JSONArray JSONArrayConcatenate(JSONArray arr1, JSONArray arr2) {
        JSONArray result = JSONArrayCopy(arr1);
        if (arr2 != null) {
            for (int i = 0; i < arr2.length(); i++) {
                result.put(arr2.opt(i));
            }
        }
        return result;
    }

    /**
     * True when the two values are equal by equals, or both null.
     */
    static private boolean isEqual(Object value1, Object value2) {
        if (value1 == null) {
            return value2 == null;
        }
        return value1.equals(value2);
    }

    /**
     * Returns the index of the first element equal (by equals) to the value, or -1. With several
     * values they are tried in the given order and the first one present wins:
     * (arr, "popular", "latest", "top") gives the index of "popular" when present, else of
     * "latest", else of "top", else -1. JSON objects match only the same instance. A null array
     * gives -1.
     */
    static public int JSONArrayIndexOf(JSONArray arr, Object... values) {
        if (arr == null || values == null) {
            return -1;
        }
        for (Object value : values) {
            for (int i = 0; i < arr.length(); i++) {
                if (isEqual(arr.opt(i), value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns a new array without the element at the index; an index outside the array gives an
     * unchanged copy. The given array is not changed, so a caller still holding it keeps all its
     * elements.
     */
    static public JSONArray JSONArrayRemove(JSONArray arr, int index) {
        JSONArray result = new JSONArray();
        if (arr == null) {
            return result;
        }
        for (int i = 0; i < arr.length(); i++) {
            if (i != index) {
                result.put(arr.opt(i));
            }
        }
        return result;
    }

    /**
     * Returns a new array without every element equal (by equals) to one of the items, all
     * occurrences included. The given array is not changed.
     */
    static public JSONArray JSONArrayRemoveItems(JSONArray arr, Object... items) {
        JSONArray result = new JSONArray();
        if (arr == null) {
            return result;
        }
        for (int i = 0; i < arr.length(); i++) {
            Object value = arr.opt(i);
            boolean isRemoved = false;
            if (items != null) {
                for (Object item : items) {
                    if (isEqual(value, item)) {
                        isRemoved = true;
                        break;
                    }
                }
            }
            if (!isRemoved) {
                result.put(value);
            }
        }
        return result;
    }

    /**
     * Returns a new array keeping only the first occurrence of each value (by equals), in the
     * original order: ["b", "a", "b"] gives ["b", "a"]. The given array is not changed.
     */
    static public JSONArray JSONArrayRemoveDuplicates(JSONArray arr) {
        JSONArray result = new JSONArray();
        if (arr == null) {
            return result;
        }
        Set<Object> seen = new HashSet<Object>();
        for (int i = 0; i < arr.length(); i++) {
            Object value = arr.opt(i);
            if (seen.add(value)) {
                result.put(value);
            }
        }
        return result;
    }

    /**
     * Returns a new array in reverse order. The given array is not changed.
     */
    static public JSONArray JSONArrayReverse(JSONArray arr) {
        JSONArray result = new JSONArray();
        if (arr == null) {
            return result;
        }
        for (int i = arr.length() - 1; i >= 0; i--) {
            result.put(arr.opt(i));
        }
        return result;
    }

    /**
     * Works like JavaScript's splice but returns the resulting array: a new array where
     * deleteCount elements from start on are replaced by the items. (lines, i, 1, newLine) gives
     * lines with element i swapped for newLine. Start and deleteCount are kept within the array.
     * The given array is not changed.
     */
    static public JSONArray JSONArraySplice(JSONArray arr, int start, int deleteCount, Object... items) {
        JSONArray result = new JSONArray();
        int length = (arr == null) ? 0 : arr.length();
        start = Math.max(0, Math.min(start, length));
        int end = Math.max(start, Math.min(start + Math.max(deleteCount, 0), length));
        for (int i = 0; i < start; i++) {
            result.put(arr.opt(i));
        }
        if (items != null) {
            for (Object item : items) {
                result.put(item);
            }
        }
        for (int i = end; i < length; i++) {
            result.put(arr.opt(i));
        }
        return result;
    }

    /**
     * Returns a new array holding, for each object element, its value under the key:
     * ([{"userId": "a"}, {"userId": "b"}], "userId") gives ["a", "b"]. Elements that are not
     * objects or lack the key (or hold JSON null) are skipped. A null array gives an empty one.
     */
    static public JSONArray JSONArrayToJSONArray(JSONArray arr, String key) {
        JSONArray result = new JSONArray();
        if (arr == null) {
            return result;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null || item.isNull(key)) {
                continue;
            }
            result.put(item.opt(key));
        }
        return result;
    }

    /**
     * Turns an array of ids into an object used as a set: each element (its String.valueOf text)
     * becomes a key mapped to true, so obj.opt(id) != null tells whether the id was in the array.
     * A null array gives an empty object.
     */
    static public JSONObject JSONArrayToJSONObject(JSONArray arr) {
        JSONObject result = new JSONObject();
        if (arr == null) {
            return result;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObjectPut(result, String.valueOf(arr.opt(i)), true);
        }
        return result;
    }

    /**
     * Returns the elements as an ArrayList, in order. A null array gives an empty list.
     */
    static public ArrayList<Object> JSONArrayToArrayList(JSONArray arr) {
        ArrayList<Object> result = new ArrayList<Object>();
        if (arr == null) {
            return result;
        }
        for (int i = 0; i < arr.length(); i++) {
            result.add(arr.opt(i));
        }
        return result;
    }

    /**
     * Copies the elements into a list for sorting.
     */
    static private List<Object> toList(JSONArray arr) {
        return JSONArrayToArrayList(arr);
    }

    /**
     * Builds a new array from a sorted list.
     */
    static private JSONArray fromList(List<Object> list) {
        JSONArray result = new JSONArray();
        for (Object item : list) {
            result.put(item);
        }
        return result;
    }

    /**
     * Returns a new array of objects sorted by the value under the key read as a long (optLong,
     * so numeric strings count and a missing value is 0). isAscending true puts the smallest first,
     * false the largest first. The sort is stable, so equal values keep their order. The given
     * array is not changed.
     */
    static public JSONArray JSONArraySortAsLong(JSONArray arr, final String key, final boolean isAscending) {
        List<Object> list = toList(arr);
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object item1, Object item2) {
                long value1 = (item1 instanceof JSONObject) ? ((JSONObject) item1).optLong(key) : 0;
                long value2 = (item2 instanceof JSONObject) ? ((JSONObject) item2).optLong(key) : 0;
                int result = (value1 < value2) ? -1 : ((value1 == value2) ? 0 : 1);
                return isAscending ? result : -result;
            }
        });
        return fromList(list);
    }

    /**
     * Returns a new array of objects sorted by the value under the key read as a string (optString,
     * so a missing value is ""), compared with String.compareTo. isAscending true gives A to Z,
     * false Z to A. The sort is stable. The given array is not changed.
     */
    static public JSONArray JSONArraySortAsString(JSONArray arr, final String key, final boolean isAscending) {
        List<Object> list = toList(arr);
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object item1, Object item2) {
                String value1 = (item1 instanceof JSONObject) ? ((JSONObject) item1).optString(key) : "";
                String value2 = (item2 instanceof JSONObject) ? ((JSONObject) item2).optString(key) : "";
                int result = value1.compareTo(value2);
                return isAscending ? result : -result;
            }
        });
        return fromList(list);
    }

    /**
     * Returns a new array of plain values (such as keys from getKeys) sorted by their text,
     * compared with String.compareTo. isAscending true gives A to Z, false Z to A. The sort is
     * stable. The given array is not changed.
     */
    static public JSONArray JSONArraySortAsString(JSONArray arr, final boolean isAscending) {
        List<Object> list = toList(arr);
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object item1, Object item2) {
                int result = String.valueOf(item1).compareTo(String.valueOf(item2));
                return isAscending ? result : -result;
            }
        });
        return fromList(list);
    }

    /**
     * Reads a file from the app's assets as UTF-8 text, for parsing as JSON by the caller. Returns
     * null when the file cannot be read.
     */
    static public String loadJSONFromAsset(Context context, String fileName) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }
}
