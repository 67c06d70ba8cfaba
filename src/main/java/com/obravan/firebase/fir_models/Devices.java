/*
 * Records which device the current user is on by writing a map of app version, model, OS name and
 * version, and platform to a database node for this device. The node path is built from the
 * database root, then the user id when one is known, then the devices path, and finally the device
 * id. HAFirebaseManager.save performs the write. Update broadcasts for this model use one fixed
 * event key.
 */
package com.obravan.firebase.fir_models;

import android.content.Context;

import com.obravan.firebase.HAFirebaseManager;
import com.obravan.firebase.HAFirebaseModel;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.models.DeviceManager;
import com.obravan.models.UserCredentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Devices extends HAFirebaseModel {
    public Devices(List<String> keys) {
        super(keys);
    }

    @Override
    public String updateBroadcastEventKey() {
        // Unlike Favourites, the key does not vary by instance, so all Devices listeners share one
        // event.
        return Devices.broadcastEventKey();
    }

    public static String broadcastEventKey() {
        return MainApplication.getInstance().getString(R.string.broadcast_firebase_devices_updated);
    }

    // Firebase paths
    public static ArrayList<String> firebasePaths() {
        ArrayList<String> paths = new ArrayList<>();

        Context applicationContext = MainApplication.getInstance();

        String databasePath = applicationContext.getString(R.string.firebase_database_path);
        paths.add(databasePath);

        String username = UserCredentials.getInstance().getUserId(applicationContext);
        // With no user id the segment is skipped, so the path runs from the root directly to the
        // devices path.
        if (username != null) {
            paths.add(username);
        }

        String devicesPath = applicationContext.getString(R.string.firebase_database_devices_path);
        paths.add(devicesPath);

        return paths;
    }

    // Save
    public static void save() {
        // The cast holds because encodeValue always builds a HashMap.
        HashMap<String, Object> values = (HashMap<String, Object>) encodeValue();
        List<String> paths = firebasePaths();
        paths.add(getDeviceId());

        // The false flag is the same argument Favourites passes as shouldIncrement; no completion
        // runnable is given.
        HAFirebaseManager.save(paths, false, values, null);
    }

    // Helpers
    private static Object encodeValue() {
        Context applicationContext = MainApplication.getInstance();

        HashMap<String, Object> value = new HashMap<>();

        // Each value is put only when non-null, so an unknown value is left out of the map rather
        // than written as null.
        String appVersion = DeviceManager.getAppVersion(applicationContext);
        if (appVersion != null) {
            String appVersionKey = applicationContext.getString(R.string.firebase_app_version_key);
            value.put(appVersionKey, appVersion);
        }

        String deviceName = DeviceManager.getDeviceName();
        if (deviceName != null) {
            String modelKey = applicationContext.getString(R.string.firebase_model_key);
            value.put(modelKey, deviceName);
        }

        String os = applicationContext.getString(R.string.firebase_os);
        if (os != null) {
            String osKey = applicationContext.getString(R.string.firebase_os_key);
            value.put(osKey, os);
        }

        String osVersion = DeviceManager.getAndroidVersion();
        if (osVersion != null) {
            String osVersionKey = applicationContext.getString(R.string.firebase_os_version_key);
            value.put(osVersionKey, osVersion);
        }

        String platform = DeviceManager.getPlatform();
        if (platform != null) {
            String platformKey = applicationContext.getString(R.string.firebase_platform_key);
            value.put(platformKey, platform);
        }

        return value;
    }

    private static String getDeviceId() {
        Context applicationContext = MainApplication.getInstance();
        return DeviceManager.getDeviceId(applicationContext);
    }
}
