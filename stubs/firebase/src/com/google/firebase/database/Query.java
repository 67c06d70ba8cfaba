/*
 * Stand-in for Firebase Realtime Database's Query: a location in the in-process tree (see
 * FirebaseDatabase) with an optional order-by child and range. A filtered query's value holds the
 * children whose order-by value lies in the range, compared in Firebase order: null, false,
 * true, numbers, strings, then objects.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A read-only view of a location; each filter call returns a new query.
 */
public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private String orderBy;
    private boolean hasStart;
    private Object start;
    private boolean hasEnd;
    private Object end;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * A second orderByChild replaces the first here, whereas the Firebase SDK throws
     * IllegalArgumentException when orderBy calls are combined.
     */
    public Query orderByChild(String path) {
        Query query = copy();
        query.orderBy = path;
        return query;
    }

    public Query equalTo(String value) {
        return startAt(value).endAt(value);
    }

    public Query startAt(String value) {
        return withStart(value);
    }

    public Query startAt(double value) {
        return withStart(value);
    }

    public Query endAt(String value) {
        return withEnd(value);
    }

    public Query endAt(double value) {
        return withEnd(value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    String getKeyOfPath() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Splits a "/"-separated path, skipping empty segments, and rejects keys holding . # $ [ ].
     */
    static List<String> parsePath(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> keys = new ArrayList<>();
        for (String key : pathString.split("/")) {
            if (key.length() > 0) {
                if (key.matches(".*[.#$\\[\\]].*")) {
                    throw new DatabaseException("Invalid Firebase Database path: " + pathString
                            + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
                }
                keys.add(key);
            }
        }
        return keys;
    }

    static List<String> append(List<String> path, List<String> more) {
        List<String> result = new ArrayList<>(path);
        result.addAll(more);
        return result;
    }

    /**
     * The part of the node at this location that the query keeps.
     */
    @SuppressWarnings("unchecked")
    Object select(Object node) {
        // A range set without orderByChild is ignored here and the whole node is kept, whereas the
        // Firebase SDK orders such a query by priority and filters on that.
        if (orderBy == null || !(node instanceof Map)) {
            return node;
        }
        List<String> orderPath = parsePath(orderBy);
        TreeMap<String, Object> result = new TreeMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            Object value = entry.getValue();
            for (String key : orderPath) {
                value = value instanceof Map ? ((Map) value).get(key) : null;
            }
            if ((!hasStart || compare(value, start) >= 0) && (!hasEnd || compare(value, end) <= 0)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result.isEmpty() ? null : result;
    }

    private static int compare(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        return value instanceof String ? 4 : 5;
    }

    /**
     * A repeated startAt or equalTo replaces the start here, whereas the Firebase SDK throws
     * IllegalArgumentException.
     */
    private Query withStart(Object value) {
        Query query = copy();
        query.hasStart = true;
        query.start = value;
        return query;
    }

    /**
     * A repeated endAt likewise replaces the end instead of throwing.
     */
    private Query withEnd(Object value) {
        Query query = copy();
        query.hasEnd = true;
        query.end = value;
        return query;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.orderBy = orderBy;
        query.hasStart = hasStart;
        query.start = start;
        query.hasEnd = hasEnd;
        query.end = end;
        return query;
    }
}
