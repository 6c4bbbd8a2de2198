package com.welrarex.middleware.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class DeviceUtils {

    /**
     * True while the expiry time (see TimeUtil.toMillis) is still ahead.
     */
    public static boolean checkExpireTime(Context context, String expire) {
        return TimeUtil.toMillis(expire) > System.currentTimeMillis();
    }

    /**
     * The Bluetooth adapter's address, or null when there is no adapter or it may not be read.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getBluetoothMac(Context context) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter == null ? null : adapter.getAddress();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getWlan0Mac() {
        return CommonUtils.getMac("wlan0");
    }

    /**
     * A serial made from the wlan0 MAC (digits only, upper case), or null without one.
     */
    public static String mac2SerialNumber(String packageName) {
        String mac = getWlan0Mac();
        return mac == null ? null : mac.replace(":", "");
    }
}
