/*
 * Base class for a Firebase-backed piece of data that HAFirebaseManager observes. It holds the
 * path segments, an optional key appended to them, the listener and reference the manager stores
 * on it, and the last decoded value. observe hands the model to HAFirebaseManager.observe, and
 * stopObservers detaches it through HAFirebaseManager.stopObserving and then forgets the path and
 * reference.
 */
package com.obravan.firebase;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.obravan.main.MainApplication;
import com.obravan.main.R;

import java.util.HashMap;
import java.util.List;

public class HAFirebaseModel {

    /**
     * Non-null while a listener is attached; HAFirebaseManager.observe returns early for a model
     * that already has one.
     */
    public ValueEventListener valueEventListener;
    public List<String> customPaths;

    protected DatabaseReference reference;
    protected List<String> paths;
    protected String firebaseKey;
    protected Object lastData;

    public HAFirebaseModel(){
        super();
    }

    public HAFirebaseModel(String key){
        super();
        firebaseKey = key;
    }

    public HAFirebaseModel(List<String> customPaths){
        super();
        this.customPaths = customPaths;
    }

    public String getKey(){
        if (firebaseKey != null){
            return firebaseKey;
        }
        return null;
    }

    /**
     * Matches by suffix, comparing backwards from the last segment: a stored [a, b, c] matches [b,
     * c] but not [a, b]. It returns false when no path is stored or the argument is longer.
     */
    public boolean hasSamePath(List<String> path) {
        if (paths == null || paths.size() < path.size()) return false;
        final int total = paths.size();
        final int obTotal = path.size();

        for (int i=0; i<total && i<obTotal; i++){
            String str1 = paths.get(total - i - 1);
            String str2 = path.get(obTotal - i - 1);
            if (str1.compareTo(str2) != 0){
               return false;
            }
        }
        return true;
    }

    public boolean pathContainsKey(String key){
        return paths != null && paths.contains(key);
    }

    public void setLastData(Object data){
        lastData = data;
    }

    public Object getLastData(){
        return lastData;
    }

    /**
     * With custom paths the key joins them with underscores, so [users, 42] gives users_42;
     * otherwise it is the shared value-updated key from resources.
     */
    public String updateBroadcastEventKey() {
        if (customPaths != null) {
            String str = "";
            for (String item : customPaths) {
                if (str.length() > 0) {
                    str += "_";
                }
                str += item;
            }
            return str;
        }
        return broadcastEventKey();
    }

    public static String broadcastEventKey(){
        final Context context = MainApplication.getInstance();
        return context.getString(R.string.broadcast_firebase_value_updated);
    }

    public void observe() {
        if (customPaths != null) {
            observe(customPaths);
        }
        else if (paths != null) {
            observe(paths);
        }
    }

    public void observe(List<String> paths) {
        observe(paths, null);
    }

    /**
     * The key is appended to the very list passed in, which is then stored as this model's path.
     */
    public void observe(List<String> paths, HashMap<String, String> filters) {
        this.paths = paths;
        if (firebaseKey != null) {
            this.paths.add(firebaseKey);
        }

        HAFirebaseManager.observe(this, this.paths, filters, null, null);
    }

    public void stopObservers(){
        HAFirebaseManager.stopObserving(this);

        paths = null;
        reference = null;
    }

    /**
     * Returns the value unchanged; subclasses override it to convert raw snapshot data before it
     * is cached and broadcast.
     */
    public Object decodeValue(Object info){
        return info;
    }
}
