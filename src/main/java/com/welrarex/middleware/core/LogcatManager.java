/*
 * Sends log text to the native logger through a lazily created singleton. Each printLogcat
 * overload builds a string from a list, a throwable's stack trace or a format, and hands it to
 * logNative. logNative drops null or empty text and forwards the rest only once NativeMiddleware
 * reports its library loaded; earlier messages are discarded.
 */
package com.welrarex.middleware.core;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

public class LogcatManager {

    private static LogcatManager instance;

    public static LogcatManager getInstance() {
        if (instance == null) {
            instance = new LogcatManager();
        }
        return instance;
    }

    private LogcatManager() {

    }

    private void logNative(String info) {
        if (TextUtils.isEmpty(info)) {
            return;
        }

        if (NativeMiddleware.loaded) {
            NativeMiddleware.NativeLogcat(info);
        }
    }

    private void logThrowable(Throwable e) {
        if (e == null) {
            return;
        }

        // Captures the full stack trace as text so it can go through the string path.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(baos);
        e.printStackTrace(printStream);
        printLogcat(baos.toString());
        printStream.close();
    }

    public static void printLogcat(String info) {
        if (info == null) {
            return;
        }
        getInstance().logNative(info);
    }

    /**
     * Each element is followed by " , ", the last one included, and null elements print as "null".
     */
    public static void printLogcat(List list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            if (o == null) {
                sb.append("null");
            } else {
                sb.append(o.toString());
            }
            sb.append(" , ");
        }
        getInstance().logNative(sb.toString());
    }

    public static void printLogcat(Throwable e) {
        getInstance().logThrowable(e);
    }

    public static void printLogcat(String text, Object... args) {
        printLogcat(String.format(text, args));
    }

    /**
     * The first length elements are joined into one bracketed string and passed as a single format
     * argument, so text should hold one placeholder.
     */
    public static void printLogcat(String text, Object[] args, int length) {
        printLogcat(String.format(text, arrayToString(args, length)));
    }

    /**
     * Caps length at the array size. For example, with elements a, b and c and a length of 2, the
     * result is "[a, b]"; a length of 0 or an empty array gives "[]".
     */
    public static String arrayToString(Object[] a, int length) {
        if (a == null) {
            return "null";
        }
        length = Math.min(length, a.length);
        int iMax = length - 1;
        if (iMax == -1) {
            return "[]";
        }
        StringBuilder b = new StringBuilder();
        b.append('[');
        for (int i = 0; ; i++) {
            b.append(a[i]);
            if (i == iMax) {
                return b.append(']').toString();
            }
            b.append(", ");
        }
    }
}
