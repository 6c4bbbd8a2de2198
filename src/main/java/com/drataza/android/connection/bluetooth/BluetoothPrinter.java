package com.drataza.android.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A Bluetooth printer reached over an RFCOMM serial-port (SPP) socket.
 */
public class BluetoothPrinter {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream outputStream;
    // Encoding, data receiving and repair are for text printing, printer replies and reconnects,
    // which this layer's callers do not use or do themselves; they are kept as set.
    private String encoding;
    private boolean autoReceiveData;
    private boolean autoRepair;
    private boolean needVerify;

    public BluetoothPrinter(BluetoothDevice device) {
        this.device = device;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /** When set, openConnection keeps the socket only if it reports itself connected. */
    public void setNeedVerify(boolean needVerify) {
        this.needVerify = needVerify;
    }

    public void setAutoRepair(boolean autoRepair) {
        this.autoRepair = autoRepair;
    }

    public void setAutoReceiveData(boolean autoReceiveData) {
        this.autoReceiveData = autoReceiveData;
    }

    public synchronized boolean openConnection(Context context) {
        closeConnection();
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            if (needVerify && !socket.isConnected()) {
                closeConnection();
                return false;
            }
            outputStream = socket.getOutputStream();
            return true;
        } catch (IOException | SecurityException e) {
            closeConnection();
            return false;
        }
    }

    public boolean isConnected() {
        return socket != null && outputStream != null && socket.isConnected();
    }

    /** The number of bytes written, negative on failure. */
    public synchronized int printByteData(byte[] data) {
        if (!isConnected()) {
            return -1;
        }
        try {
            outputStream.write(data);
            outputStream.flush();
            return data.length;
        } catch (IOException e) {
            return -1;
        }
    }

    public synchronized void closeConnection() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        outputStream = null;
    }
}
