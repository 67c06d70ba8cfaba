/*
 * Keeps one process-wide map of tips keyed by tag. The map is saved to a private app file with
 * Java serialization and reloaded when the in-memory copy is null or empty. setTips replaces the
 * map and writes it out. getTipForTag loads from the file first if needed, then returns either a
 * fixed string or a random pick from a list. getInstance creates the single instance lazily on
 * first call.
 */
package com.obravan.models.api;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class Tips {

    private static final String TIPS_FILE = "tmtips";
    private static Tips tipInstance;
    /**
     * Values are either a String or an ArrayList whose elements should be strings. Any other value
     * makes getTipForTag return null.
     */
    private Map<String, Object> _tipEntries;

    public static Tips getInstance() {
        if (tipInstance == null) {
            tipInstance = new Tips();
        }
        return tipInstance;
    }

    /**
     * The caller's map is kept by reference, and a null map throws NullPointerException at
     * isEmpty. An empty map replaces the in-memory tips but is not written, so the previous file
     * stays on disk.
     */
    public void setTips(Context context, Map<String, Object> tips) {
        this._tipEntries = tips;
        if (!_tipEntries.isEmpty()) {
            writeToFile(context);
        }
    }

    @SuppressWarnings("unchecked")
    public String getTipForTag( Context context, String tag) {

        // After a process restart the new instance starts with no map, and this reload brings back
        // the last saved tips.
        if (_tipEntries == null || _tipEntries.isEmpty()) {
            readFromFile(context);
        }

        String tipText = null;
        if (_tipEntries != null && !_tipEntries.isEmpty()) {
            Object obj = _tipEntries.get(tag);
            if (obj != null) {
                // A list tip is picked at random with an index in the range 0 to size minus 1; for
                // example, size 3 gives 0, 1 or 2. A non-String pick yields null.
                if (obj instanceof ArrayList<?>) {
                    ArrayList arrayList = (ArrayList) obj;
                    if (arrayList.size() > 0) {
                        Random random = new Random();
                        Object objText = arrayList.get(random.nextInt(arrayList.size()));
                        if (objText instanceof String) {
                            tipText = (String) objText;
                        }
                    }
                } else if (obj instanceof String) {
                    tipText = (String) obj;
                }
            }
        }
        return tipText;
    }

    private void writeToFile(Context context) {
        try {
            // getDir creates the private directory if it does not exist, and both writeToFile and
            // readFromFile resolve the same file name under it.
            File folder = context.getDir("data", Context.MODE_PRIVATE);
            File localObjFile = new File(folder, TIPS_FILE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                    new FileOutputStream(localObjFile));
            objectOutputStream.writeObject(_tipEntries);
            objectOutputStream.flush();
            objectOutputStream.close();
        } catch (Exception e) {
            // Failures are only logged, and the in-memory map still serves tips for this process.
            Log.v("Tips", "Unable to serialize to file");
        }
    }

    /**
     * A missing file or unreadable content leaves _tipEntries unchanged, and getTipForTag then
     * returns null.
     */
    private void readFromFile(Context context) {
        try {
            File folder = context.getDir("data", Context.MODE_PRIVATE);
            File localObjFile = new File(folder, TIPS_FILE);
            FileInputStream fileInputStream = new FileInputStream(localObjFile);
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(
                        fileInputStream);
                // A stored object that is not a Map throws ClassCastException here, which the
                // outer catch logs.
                _tipEntries = (Map<String, Object>) objectInputStream.readObject();
                objectInputStream.close();
            } finally {
                // The file stream is closed even if building or reading the object stream fails.
                fileInputStream.close();
            }
        } catch (Exception e) {
            Log.v("Tips", "Unable to de-serialize to file");
        }
    }
}
