/*
 * Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of a location's data
 * in the in-process tree (see FirebaseDatabase), read the way the real SDK hands it out.
 */
package com.google.firebase.database;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data at one location as of one moment.
 */
public class DataSnapshot {

    private static final Gson gson = new Gson();

    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public DataSnapshot child(String path) {
        List<String> keys = Query.parsePath(path);
        Object child = node;
        for (String childKey : keys) {
            child = child instanceof Map ? ((Map) child).get(childKey) : null;
        }
        return new DataSnapshot(keys.isEmpty() ? key : keys.get(keys.size() - 1), child);
    }

    /**
     * Objects as HashMap, children keyed 0..n (with no more than half missing) as ArrayList,
     * whole numbers as Long, other numbers as Double, String, Boolean, or null when absent.
     */
    public Object getValue() {
        return plain(node);
    }

    /**
     * The value converted to the given class: as it is when it already has that type, otherwise
     * mapped onto the class's fields by name (through Gson).
     */
    public <T> T getValue(Class<T> valueType) {
        Object value = getValue();
        if (value == null || valueType.isInstance(value)) {
            return valueType.cast(value);
        }
        return gson.fromJson(gson.toJsonTree(value), valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        int maxIndex = -1;
        for (Object childKey : map.keySet()) {
            if (!((String) childKey).matches("0|[1-9][0-9]{0,8}")) {
                maxIndex = Integer.MAX_VALUE;
                break;
            }
            maxIndex = Math.max(maxIndex, Integer.parseInt((String) childKey));
        }
        if (maxIndex < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= maxIndex; i++) {
                list.add(plain(map.get(String.valueOf(i))));
            }
            return list;
        }
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put((String) entry.getKey(), plain(entry.getValue()));
        }
        return result;
    }
}
