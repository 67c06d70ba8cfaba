/*
 * Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-process tree
 * (see FirebaseDatabase) that can be written. Values are stored the way the backend keeps them:
 * maps by key, lists as maps keyed "0", "1"...; whole numbers as Long, other numbers as Double;
 * empty maps and nulls as absent; any other object by its fields (through Gson).
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A writable location. Writes apply at once; listeners and completion listeners are then called
 * on the main Looper.
 */
public class DatabaseReference extends Query {

    /**
     * Called on the main Looper once a write has been applied.
     */
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new SecureRandom();
    private static final Gson gson = new Gson();
    private static long lastPushTime;
    private static final int[] lastRandomChars = new int[12];

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, append(path, parsePath(pathString)));
    }

    /**
     * A child with a new key: 8 characters of the time in milliseconds then 12 random ones, so
     * keys sort in creation order; within one millisecond the random part counts up.
     */
    public DatabaseReference push() {
        return child(nextPushKey(System.currentTimeMillis()));
    }

    public String getKey() {
        return getKeyOfPath();
    }

    public Task<Void> setValue(Object value) {
        database.write(Collections.singletonList(path), Collections.singletonList(normalize(value)));
        return Tasks.forResult(null);
    }

    /**
     * Each key is a path below this location; its value replaces what is there (null deletes).
     */
    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        List<List<String>> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            paths.add(append(path, parsePath(entry.getKey())));
            values.add(normalize(entry.getValue()));
        }
        database.write(paths, values);
        complete(listener);
    }

    public void removeValue(CompletionListener listener) {
        database.write(Collections.singletonList(path), Collections.singletonList(null));
        complete(listener);
    }

    private void complete(final CompletionListener listener) {
        if (listener != null) {
            FirebaseDatabase.postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, DatabaseReference.this);
                }
            });
        }
    }

    private static synchronized String nextPushKey(long now) {
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastRandomChars[i] = random.nextInt(64);
            }
        }
        else {
            int i = 11;
            while (i > 0 && lastRandomChars[i] == 63) {
                lastRandomChars[i] = 0;
                i--;
            }
            lastRandomChars[i]++;
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastRandomChars[i]);
        }
        return new String(key);
    }

    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            boolean whole = number == Math.rint(number) && Math.abs(number) < 9.0E18;
            return whole ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map || value instanceof List) {
            TreeMap<String, Object> map = new TreeMap<>();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    String key = String.valueOf(entry.getKey());
                    if (key.matches(".*[/.#$\\[\\]].*")) {
                        throw new DatabaseException("Invalid key: " + key
                                + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
                    }
                    put(map, key, normalize(entry.getValue()));
                }
            }
            else {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    put(map, String.valueOf(i), normalize(list.get(i)));
                }
            }
            return map.isEmpty() ? null : map;
        }
        return normalize(gson.fromJson(gson.toJsonTree(value), Object.class));
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
