/*
 * Stand-in for com.pushwoosh.tags.TagsBundle (Pushwoosh push SDK 5).
 * It is a stand-in because the 5.x API used here is not served and the Pushwoosh servers are out
 * of reach.
 */
package com.pushwoosh.tags;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of tags by name. Values are strings, booleans, numbers or lists.
 */
public class TagsBundle {

    private final Map<String, Object> tags;

    /**
     * The map is copied; lists in it should already be List objects.
     */
    public TagsBundle(Map<String, Object> tags) {
        this.tags = Collections.unmodifiableMap(new HashMap<>(tags));
    }

    /**
     * Null when the tag is missing; other values give their text.
     */
    public String getString(String key) {
        Object value = tags.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * A new, changeable list of the tag's items as text, or null when the tag is missing or not
     * a list.
     */
    public List<String> getList(String key) {
        Object value = tags.get(key);
        if (!(value instanceof List)) return null;
        List<String> list = new ArrayList<>();
        for (Object item : (List<?>) value) list.add(item == null ? null : item.toString());
        return list;
    }

    public Map<String, Object> getMap() {
        return tags;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : tags.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof List) value = new JSONArray((List<?>) value);
                json.put(entry.getKey(), value == null ? JSONObject.NULL : value);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
