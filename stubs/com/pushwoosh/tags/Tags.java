/*
 * Stand-in for com.pushwoosh.tags.Tags (Pushwoosh push SDK 5).
 * It is a stand-in because the 5.x API used here is not served and the Pushwoosh servers are out
 * of reach.
 */
package com.pushwoosh.tags;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds tag sets.
 */
public class Tags {

    private Tags() {}

    /**
     * Every key of the object becomes a tag. JSON arrays and collections become lists, and
     * JSONObject.NULL becomes null, which removes the tag when sent.
     */
    public static TagsBundle fromJson(JSONObject json) {
        Map<String, Object> tags = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            tags.put(key, plain(json.opt(key)));
        }
        return new TagsBundle(tags);
    }

    private static Object plain(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(plain(array.opt(i)));
            return list;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) list.add(plain(item));
            return list;
        }
        return value;
    }
}
