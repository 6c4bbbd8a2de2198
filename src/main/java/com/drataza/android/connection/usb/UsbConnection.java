package com.drataza.android.connection.usb;

import android.hardware.usb.UsbDevice;

/**
 * One attached USB device as UsbConnections lists it.
 */
public class UsbConnection {
    private final UsbDevice device;

    UsbConnection(UsbDevice device) {
        this.device = device;
    }

    public UsbDevice getDevice() {
        return device;
    }
}
