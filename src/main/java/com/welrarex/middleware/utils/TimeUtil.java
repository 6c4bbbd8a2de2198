/*
 * Converts a time text into epoch milliseconds, trying two date layouts before a plain number.
 */
package com.welrarex.middleware.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeUtil {

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" (local time) or a plain number of ms; 0 for
     * anything else.
     */
    public static long toMillis(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        // The full layout must come first: parse reads only a prefix, so the date-only layout
        // would also accept a date-time text and silently drop its time.
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(time).getTime();
            } catch (ParseException ignored) {
            }
        }
        try {
            return Long.parseLong(time.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
