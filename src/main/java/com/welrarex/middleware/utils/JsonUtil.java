/*
 * Turns JSON text into an object of a given class through one shared Gson instance.
 */
package com.welrarex.middleware.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtil {
    private static final Gson GSON = new Gson();

    /**
     * Null for empty or malformed JSON.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            // Malformed text raises a JsonParseException subclass, so callers get null instead of
            // an exception.
            e.printStackTrace();
            return null;
        }
    }
}
