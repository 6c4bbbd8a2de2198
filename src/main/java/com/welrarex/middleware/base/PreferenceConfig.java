package com.welrarex.middleware.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value settings of the middleware (camera type, brightness, camera vid/pid, token, store
 * info...), kept in the application's SharedPreferences. init must run before any other call.
 */
public final class PreferenceConfig {
    private static SharedPreferences preferences;

    private PreferenceConfig() {
    }

    /**
     * The storage path is not used: SharedPreferences keep their own folder.
     */
    public static void init(Context context, String path) {
        preferences = context.getApplicationContext().getSharedPreferences("middleware_config", Context.MODE_PRIVATE);
    }

    public static void encode(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void encode(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static void encode(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static void encode(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static String decodeString(String key) {
        return decodeString(key, null);
    }

    public static String decodeString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static int decodeInt(String key) {
        return decodeInt(key, 0);
    }

    public static int decodeInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static long decodeLong(String key) {
        return preferences.getLong(key, 0L);
    }

    /**
     * A double is held as the bits of a long.
     */
    public static double decodeDouble(String key, double defaultValue) {
        return Double.longBitsToDouble(preferences.getLong(key, Double.doubleToLongBits(defaultValue)));
    }

    public static boolean decodeBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
