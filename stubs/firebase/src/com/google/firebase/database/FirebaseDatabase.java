/*
 * Stand-in for Firebase Realtime Database (com.google.firebase.database): one in-process tree
 * for the whole JVM, shared by the app and by the API server stand-in, which writes where the
 * backend would with the same API (getReference().child("a/b").setValue(...)).
 * The tree is kept as nested maps with sorted keys whose leaves are String, Long, Double or
 * Boolean; a write copies the maps along its path, so a snapshot handed out never changes.
 * Listener callbacks and completion listeners run on the main Looper, as the real SDK's do.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Entry point: holds the tree and the value listeners registered on it.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        Object lastValue;
        boolean removed;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * The tree lives in memory for the life of the process, so there is nothing to persist.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    synchronized void addListener(Query query, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(query, listener);
        registration.lastValue = query.select(valueAt(query.path));
        if (!once) {
            registrations.add(registration);
        }
        deliver(registration);
    }

    /**
     * Removes the listener from every registration at the query's location, filtered or not.
     */
    synchronized void removeListener(Query query, ValueEventListener listener) {
        Iterator<Registration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            Registration registration = iterator.next();
            if (registration.listener == listener && registration.query.path.equals(query.path)) {
                registration.removed = true;
                iterator.remove();
            }
        }
    }

    /**
     * Sets each value (already normalized, null deletes) at its path, then tells the listeners
     * whose data changed.
     */
    synchronized void write(List<List<String>> paths, List<Object> values) {
        for (int i = 0; i < paths.size(); i++) {
            root = with(root, paths.get(i), 0, values.get(i));
        }
        for (Registration registration : registrations) {
            Object value = registration.query.select(valueAt(registration.query.path));
            if (value == null ? registration.lastValue != null : !value.equals(registration.lastValue)) {
                registration.lastValue = value;
                deliver(registration);
            }
        }
    }

    private Object valueAt(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = node instanceof Map
                ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        String key = path.get(index);
        Object child = with(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        }
        else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    private void deliver(final Registration registration) {
        final DataSnapshot snapshot = new DataSnapshot(registration.query.getKeyOfPath(),
                registration.lastValue);
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (!registration.removed) {
                    registration.listener.onDataChange(snapshot);
                }
            }
        });
    }

    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
