/*
 * Lists every USB device the UsbManager reports as attached, each wrapped in a UsbConnection;
 * without a UsbManager the list is empty.
 */
package com.drataza.android.connection.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Collection;

/**
 * The USB devices attached to this machine, read from the UsbManager.
 */
public class UsbConnections {
    private final UsbManager usbManager;

    public UsbConnections(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public UsbConnection[] getList() {
        if (usbManager == null) {
            return new UsbConnection[0];
        }
        Collection<UsbDevice> devices = usbManager.getDeviceList().values();
        // The array is sized from the map's values and filled in the map's iteration order, not in
        // any device order.
        UsbConnection[] list = new UsbConnection[devices.size()];
        int i = 0;
        for (UsbDevice device : devices) {
            list[i++] = new UsbConnection(device);
        }
        return list;
    }
}
