/*
 * Part of the stand-in for the Firebase Realtime Database client (com.google.firebase.database).
 * It is a stand-in because firebase-database is not served and Google's servers are out of reach
 * here. This class is the "server": one in-memory tree shared by every client in the process,
 * plus the listeners attached to it.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the shared tree and every attached listener. Nodes are TreeMaps in key order; leaves are
 * Boolean, Long, Double or String. An empty node is dropped, the same as a removed one. Listener
 * callbacks always go through the main looper.
 */
final class LocalTree {

    static final Object LOCK = new Object();

    /**
     * Keys that read as 32-bit integers come first in numeric order, then the other keys in
     * string order. This is also the order of orderByKey().
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInteger(a);
            Integer ib = asInteger(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private static Object root = null;
    private static final List<Registration> registrations = new ArrayList<>();

    private LocalTree() {}

    private static Integer asInteger(String key) {
        if (key.length() == 0 || key.length() > 11) return null;
        int start = key.charAt(0) == '-' ? 1 : 0;
        if (start == key.length()) return null;
        // "0" is a number, but "007" and "-0" stay strings.
        if (key.charAt(start) == '0' && (key.length() > start + 1 || start == 1)) return null;
        for (int i = start; i < key.length(); i++) {
            if (key.charAt(i) < '0' || key.charAt(i) > '9') return null;
        }
        long value = Long.parseLong(key);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) return null;
        return (int) value;
    }

    /**
     * "users//abc/" and "/users/abc" both give [users, abc]; empty segments are dropped.
     */
    static List<String> parsePath(String path) {
        List<String> segments = new ArrayList<>();
        if (path == null) return segments;
        for (String segment : path.split("/")) {
            if (segment.length() > 0) segments.add(segment);
        }
        return segments;
    }

    static String lastKey(List<String> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    static boolean isInfoPath(List<String> path) {
        return !path.isEmpty() && ".info".equals(path.get(0));
    }

    /**
     * Turns a written value into tree form. ServerValue.TIMESTAMP becomes the current time, maps
     * become nodes, whole numbers become Long.
     */
    static Object normalize(Object value) {
        if (value == null) return null;
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.containsKey(ServerValue.SERVER_VALUE_KEY)) {
                if (ServerValue.TIMESTAMP_VALUE.equals(map.get(ServerValue.SERVER_VALUE_KEY))) {
                    return System.currentTimeMillis();
                }
                throw new IllegalArgumentException("Unknown server value: " + map.get(ServerValue.SERVER_VALUE_KEY));
            }
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) node.put(String.valueOf(entry.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Boolean || value instanceof String) return value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0e15) return (long) d;
            return d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        throw new IllegalArgumentException("Cannot store a value of type " + value.getClass().getName());
    }

    /**
     * Snapshots and listeners get their own copy, so later writes never change what they hold.
     */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            node.put(entry.getKey(), copy(entry.getValue()));
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object valueAt(Object node, List<String> path) {
        Object current = node;
        for (String key : path) {
            if (!(current instanceof Map)) return null;
            current = ((Map<String, Object>) current).get(key);
        }
        return current;
    }

    /**
     * ".info" is per client: it holds only "connected", the client's own connection state.
     */
    private static Object currentValue(FirebaseDatabase client, List<String> path) {
        if (isInfoPath(path)) {
            TreeMap<String, Object> info = new TreeMap<>(KEY_ORDER);
            info.put("connected", client.isOnline());
            return copy(valueAt(info, path.subList(1, path.size())));
        }
        return copy(valueAt(root, path));
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> map = node instanceof Map ? (TreeMap<String, Object>) node : new TreeMap<String, Object>(KEY_ORDER);
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * Replaces the value at path (null removes it) and fires the listeners of that path, its
     * ancestors and its descendants whose data changed.
     */
    static void write(List<String> path, Object value) {
        if (isInfoPath(path)) {
            throw new IllegalArgumentException("Paths under .info cannot be written");
        }
        synchronized (LOCK) {
            root = put(root, path, 0, normalize(value));
            for (Registration registration : registrations) {
                if (!isInfoPath(registration.path) && related(registration.path, path)) {
                    registration.update(currentValue(registration.client, registration.path));
                }
            }
        }
    }

    /**
     * Called when a client goes on or offline, so its ".info" listeners see the new state.
     */
    static void connectionChanged(FirebaseDatabase client) {
        synchronized (LOCK) {
            for (Registration registration : registrations) {
                if (registration.client == client && isInfoPath(registration.path)) {
                    registration.update(currentValue(client, registration.path));
                }
            }
        }
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        for (int i = 0; i < n; i++) {
            if (!a.get(i).equals(b.get(i))) return false;
        }
        return true;
    }

    static void addValueListener(FirebaseDatabase client, List<String> path, ValueEventListener listener, boolean once) {
        synchronized (LOCK) {
            Registration registration = new Registration(client, path, listener, null);
            Object now = currentValue(client, path);
            registration.last = now;
            if (!once) registrations.add(registration);
            registration.deliverValue(now, once);
        }
    }

    static void addChildListener(FirebaseDatabase client, List<String> path, ChildEventListener listener) {
        synchronized (LOCK) {
            Registration registration = new Registration(client, path, null, listener);
            registrations.add(registration);
            registration.update(currentValue(client, path));
        }
    }

    /**
     * Detaches every registration of this listener at this path. Events already queued for it
     * are dropped.
     */
    static void removeListener(FirebaseDatabase client, List<String> path, Object listener) {
        synchronized (LOCK) {
            Iterator<Registration> iterator = registrations.iterator();
            while (iterator.hasNext()) {
                Registration registration = iterator.next();
                if (registration.client == client && registration.path.equals(path)
                        && (registration.valueListener == listener || registration.childListener == listener)) {
                    registration.active = false;
                    iterator.remove();
                }
            }
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * One attached listener with the data it was last told about, so each write reports only
     * what changed for it.
     */
    private static final class Registration {
        final FirebaseDatabase client;
        final List<String> path;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        Object last = null;
        volatile boolean active = true;

        Registration(FirebaseDatabase client, List<String> path, ValueEventListener valueListener, ChildEventListener childListener) {
            this.client = client;
            this.path = Collections.unmodifiableList(new ArrayList<>(path));
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        void deliverValue(final Object value, final boolean once) {
            final DataSnapshot snapshot = new DataSnapshot(lastKey(path), value);
            post(new Runnable() {
                @Override
                public void run() {
                    if (active) valueListener.onDataChange(snapshot);
                    if (once) active = false;
                }
            });
        }

        @SuppressWarnings("unchecked")
        void update(Object now) {
            if (valueListener != null) {
                if (!equal(last, now)) deliverValue(now, false);
                last = now;
                return;
            }
            Map<String, Object> before = last instanceof Map ? (Map<String, Object>) last : Collections.<String, Object>emptyMap();
            Map<String, Object> after = now instanceof Map ? (Map<String, Object>) now : Collections.<String, Object>emptyMap();
            last = now;
            for (Map.Entry<String, Object> entry : before.entrySet()) {
                if (!after.containsKey(entry.getKey())) {
                    final DataSnapshot removed = new DataSnapshot(entry.getKey(), entry.getValue());
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (active) childListener.onChildRemoved(removed);
                        }
                    });
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> entry : after.entrySet()) {
                final String previousKey = previous;
                final DataSnapshot child = new DataSnapshot(entry.getKey(), entry.getValue());
                if (!before.containsKey(entry.getKey())) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (active) childListener.onChildAdded(child, previousKey);
                        }
                    });
                } else if (!equal(before.get(entry.getKey()), entry.getValue())) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (active) childListener.onChildChanged(child, previousKey);
                        }
                    });
                }
                previous = entry.getKey();
            }
        }

        private static boolean equal(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }
    }
}
