/*
 * Drives one USB printer at a time. usbAttached checks that the device is attached and permitted,
 * openUsbDevice opens it and claims an interface with a bulk OUT endpoint, write and readBytes
 * move data over the bulk endpoints, and closeUsbDevice releases it. The device, connection,
 * interface and endpoint fields are set together on open and cleared together on close.
 */
package com.drataza.android.connection.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds one opened USB printer: its connection, the claimed interface and its bulk OUT and IN
 * endpoints.
 */
public class UsbDriver {
    private static final int WRITE_TIMEOUT_MS = 3000;

    private final UsbManager mUsbManager;
    private final ReentrantLock mLock = new ReentrantLock();
    private PendingIntent mPermissionIntent;
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointOut;
    private UsbEndpoint mEndpointIn;

    public UsbDriver(UsbManager usbManager, Context context) {
        mUsbManager = usbManager;
    }

    public void setPermissionIntent(PendingIntent permissionIntent) {
        mPermissionIntent = permissionIntent;
    }

    /** True when the device is attached and permitted; asks for the permission when it is not. */
    public boolean usbAttached(UsbDevice device) {
        // A device counts as attached only if the manager's current list still holds its name, so
        // a device unplugged since it was listed gives false.
        if (device == null || mUsbManager.getDeviceList().get(device.getDeviceName()) == null) {
            return false;
        }
        if (mUsbManager.hasPermission(device)) {
            return true;
        }
        // The answer arrives later through mPermissionIntent, so this call reports false even if
        // the user then grants permission.
        mUsbManager.requestPermission(device, mPermissionIntent);
        return false;
    }

    /** Opens the device and claims the first interface that has a bulk OUT endpoint. */
    public synchronized boolean openUsbDevice(UsbDevice device, Context context) {
        // Any device held before is released first, so a failed open leaves the driver holding
        // none.
        closeUsbDevice(mDevice);
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint out = null;
            UsbEndpoint in = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                // Only bulk endpoints count; within one interface, the last bulk OUT and the last
                // bulk IN seen are the ones kept.
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    out = ep;
                } else {
                    in = ep;
                }
            }
            // An interface with no bulk OUT endpoint, for example one with only interrupt
            // endpoints, is skipped. When no interface qualifies, the result is false.
            if (out == null) {
                continue;
            }
            UsbDeviceConnection connection = mUsbManager.openDevice(device);
            if (connection == null) {
                return false;
            }
            // Passing true lets the interface be taken from a kernel driver bound to it. On
            // refusal the connection is closed, so nothing stays open.
            if (!connection.claimInterface(intf, true)) {
                connection.close();
                return false;
            }
            mDevice = device;
            mConnection = connection;
            mInterface = intf;
            mEndpointOut = out;
            mEndpointIn = in;
            return true;
        }
        return false;
    }

    /** 0 when this driver holds the device, -1 when it does not. */
    public int getUsbDevIndex(UsbDevice device) {
        return mDevice != null && device != null && mDevice.getDeviceName().equals(device.getDeviceName()) ? 0 : -1;
    }

    public boolean isConnected() {
        return mConnection != null && mEndpointOut != null;
    }

    /**
     * No method here takes mLock itself; callers bracket a sequence of writes and reads with lock
     * and unlock.
     */
    public void lock() {
        mLock.lock();
    }

    public void unlock() {
        // Unlocking a lock this thread does not hold would throw IllegalMonitorStateException, so
        // such a call does nothing instead.
        if (mLock.isHeldByCurrentThread()) {
            mLock.unlock();
        }
    }

    /** Bulk OUT; the number of bytes written, negative on failure. */
    public int write(byte[] data, Context context) {
        if (!isConnected()) {
            return -1;
        }
        // bulkTransfer waits at most WRITE_TIMEOUT_MS and returns the bytes sent or a negative
        // value, which is passed on as is.
        return mConnection.bulkTransfer(mEndpointOut, data, data.length, WRITE_TIMEOUT_MS);
    }

    /** Bulk IN into buffer; the number of bytes read, 0 when nothing came within timeoutMs, negative on failure. */
    public int readBytes(byte[] buffer, int timeoutMs) {
        final UsbDeviceConnection connection = mConnection;
        if (connection == null || mEndpointIn == null) {
            return -1;
        }
        final UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, mEndpointIn)) {
            return -1;
        }
        final ByteBuffer data = ByteBuffer.wrap(buffer);
        // The wait runs on its own thread so that get can bound it by timeoutMs; the task is true
        // only when the completed request is this one.
        FutureTask<Boolean> read = new FutureTask<>(() -> request.queue(data, buffer.length) && connection.requestWait() == request);
        new Thread(read, "usb-read").start();
        try {
            // On success, the buffer's position is the number of bytes received, for example 12
            // for a 12-byte reply into a 64-byte buffer.
            return read.get(timeoutMs, TimeUnit.MILLISECONDS) ? data.position() : -1;
        } catch (TimeoutException e) {
            return 0;
        } catch (Exception e) {
            return -1;
        } finally {
            // Ends a request still waiting, so the reading thread returns.
            request.cancel();
            request.close();
        }
    }

    public synchronized void closeUsbDevice(UsbDevice device) {
        if (mConnection == null || getUsbDevIndex(device) < 0) {
            return;
        }
        mConnection.releaseInterface(mInterface);
        mConnection.close();
        mDevice = null;
        mConnection = null;
        mInterface = null;
        mEndpointOut = null;
        mEndpointIn = null;
    }
}
