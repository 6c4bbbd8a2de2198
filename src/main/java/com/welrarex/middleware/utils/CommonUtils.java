package com.welrarex.middleware.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonUtils {

    /**
     * Lower-case hex MD5 of the file, or "" when it cannot be read.
     */
    public static String getFileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            return toHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * The device serial: vid followed by 16 upper-case hex digits derived from the Android id and
     * the hardware serial, so it stays the same across installs on one device.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getSerialNumber(Context context, String vid) {
        String serial;
        try {
            serial = Build.getSerial();
        } catch (Exception e) {
            serial = Build.SERIAL;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest((androidId + "|" + serial).getBytes(StandardCharsets.UTF_8));
            return vid + toHex(hash).substring(0, 16).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            return vid + serial;
        }
    }

    /**
     * The MAC of eth0 as "AA:BB:..", or null when there is none.
     */
    public static String getEthMac() {
        return getMac("eth0");
    }

    static String getMac(String name) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : mac) {
                if (builder.length() > 0) {
                    builder.append(':');
                }
                builder.append(String.format("%02X", b & 0xFF));
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A stored feature is its floats separated by commas, optionally in brackets. Null when empty
     * or malformed.
     */
    public static float[] parseFeature(String feature) {
        if (TextUtils.isEmpty(feature)) {
            return null;
        }
        String[] parts = feature.replace("[", "").replace("]", "").split(",");
        float[] values = new float[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                values[i] = Float.parseFloat(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }
}
