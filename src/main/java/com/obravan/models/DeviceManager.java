package com.obravan.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.obravan.utility.StringUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * Facts about this device and install: device id, app version, model, OS version and the
 * language code the server expects.
 */
public class DeviceManager {

    private static final String PREF_GENERATED_DEVICE_ID = "generated_device_id";

    /**
     * Release builds whose version code gates data migrations.
     */
    public enum RELEASE_BUILDS {
        BUILD_2_2(22);

        private final int versionCode;

        RELEASE_BUILDS(int versionCode) {
            this.versionCode = versionCode;
        }

        public int getVersionCode() {
            return versionCode;
        }
    }

    /**
     * The platform's ANDROID_ID, or else a random id made once and kept for this install. It is
     * used as a Firebase key, so it holds only letters, digits and dashes.
     */
    public static synchronized String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (StringUtils.isValid(deviceId)) {
            return deviceId;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        deviceId = preferences.getString(PREF_GENERATED_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_GENERATED_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * The installed versionName, or null if the package can't be read.
     */
    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : null;
    }

    /**
     * The installed versionCode, or 0 if the package can't be read.
     */
    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    /**
     * Manufacturer and model, e.g. "Acme Phone 5"; the manufacturer is left out when the model
     * already starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return StringUtils.toCapitalCase(model);
        }
        return StringUtils.toCapitalCase(manufacturer) + " " + model;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPlatform() {
        return "android";
    }

    /**
     * The device language as the server names it: the ISO language code, with Chinese split into
     * "cmn-hant" (Taiwan, Hong Kong, Macau) and "cmn-hans". Never null.
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage() != null ? locale.getLanguage() : "";
        if ("zh".equals(language)) {
            String country = locale.getCountry();
            if ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
                return "cmn-hant";
            }
            return "cmn-hans";
        }
        return language;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
