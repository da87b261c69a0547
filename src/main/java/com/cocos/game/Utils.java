/*
 * Static helpers that read and write single typed values in named SharedPreferences files, and
 * gather a JSON snapshot of device, OS, app and locale details. NOTIFICATION_PREFS_NAME is a file
 * name callers can pass as the preferences argument.
 */
package com.cocos.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

public class Utils {
    public static final String NOTIFICATION_PREFS_NAME = "Notification";

    /**
     * Getters open the named file in private mode; a missing key reads as false here, 0 for ints
     * and an empty string for strings.
     */
    public static boolean getSharedPreferencesBoolean(Context context,String preferences, String key) {
        SharedPreferences preference = context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
        return preference.getBoolean(key, false);
    }

    public static int getSharedPreferencesInt(Context context,String preferences, String key) {
        SharedPreferences preference = context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
        return preference.getInt(key, 0);
    }

    public static String getSharedPreferencesString(Context context,String preferences, String key) {
        SharedPreferences preference = context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
        return preference.getString(key, "");
    }

    /**
     * Setters write one key each; apply updates memory at once, writes to disk in the background
     * and reports no failure.
     */
    public static void setSharedPreferencesBoolean(Context context, String preferences, String key, boolean value) {
        SharedPreferences preference = context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setSharedPreferencesInt(Context context, String preferences, String key, int value) {
        SharedPreferences preference = context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setSharedPreferencesString(Context context, String preferences, String key, String value) {
        SharedPreferences preference = context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Fills the JSON step by step. Any exception, such as a failed package lookup, is printed and
     * the partly filled object is returned, so later keys are absent.
     */
    public static JSONObject mobileInfo(Context context) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("deviceBrand", Build.BRAND);
            jsonObject.put("deviceHardware", Build.HARDWARE);
            jsonObject.put("deviceModel", Build.MODEL);
            jsonObject.put("deviceManufacturer", Build.MANUFACTURER);

            // Get Android version and SDK version
            jsonObject.put("osVersion", Build.VERSION.RELEASE);
            jsonObject.put("sdkVersion", Build.VERSION.SDK_INT);

            // Get Android ID
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            jsonObject.put("androidId", androidId);

            // Get application package name and version info
            String packageName = context.getPackageName();
            jsonObject.put("packageName", packageName);


            // Flag 0 requests no extra package data; only the version name and code are read.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);


            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            jsonObject.put("appVersion", versionName);
            jsonObject.put("codeVersion", versionCode);

            // language
            String languageCode = Locale.getDefault().getLanguage();
            String countryCode = Locale.getDefault().getCountry();
            jsonObject.put("language", languageCode);
            jsonObject.put("country", countryCode);

            // Log the collected device info
            Log.d("DeviceInfo", jsonObject.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
