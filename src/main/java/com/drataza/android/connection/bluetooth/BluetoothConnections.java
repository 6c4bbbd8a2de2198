/*
 * Lists the devices bonded with the default Bluetooth adapter, each wrapped in a
 * BluetoothConnection; a device without an adapter gets an empty array.
 */
package com.drataza.android.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

/**
 * The Bluetooth devices bonded with this machine's default adapter.
 */
public class BluetoothConnections {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public BluetoothConnection[] getList() {
        // A missing adapter and a null bonded set both lead to the empty array below, so callers
        // never get null.
        Set<BluetoothDevice> devices = adapter == null ? null : adapter.getBondedDevices();
        if (devices == null) {
            return new BluetoothConnection[0];
        }
        BluetoothConnection[] list = new BluetoothConnection[devices.size()];
        int i = 0;
        for (BluetoothDevice device : devices) {
            list[i++] = new BluetoothConnection(device);
        }
        return list;
    }
}
