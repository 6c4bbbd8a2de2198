package com.drataza.android.connection.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * One bonded Bluetooth device as BluetoothConnections lists it.
 */
public class BluetoothConnection {
    private final BluetoothDevice device;

    BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
