// Stand-in for the UVC library's UsbMonitor (com.welrarex.usb, Android-only with a native part, no
// registry serves it): watches the USB devices of UsbManager, asks for permission and opens a
// device, reporting each step to its OnDeviceConnectListener. Events run on the calling thread
// (register, requestPermission) or on the main thread (USB broadcasts).
package com.welrarex.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class UsbMonitor {
    private static final String ACTION_USB_PERMISSION = "com.welrarex.usb.USB_PERMISSION";

    /** Permission states handed to onPermission. */
    static final int PERMISSION_HELD = 0;
    static final int PERMISSION_GRANTED = 1;
    static final int PERMISSION_DENIED = -1;

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);

        void onPermission(int state);
    }

    /** An opened device: its connection, closed with the block. */
    public static final class UsbControlBlock {
        private final UsbDevice device;
        private UsbDeviceConnection connection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            this.device = device;
            this.connection = connection;
        }

        UsbDevice getDevice() {
            return device;
        }

        UsbDeviceConnection getConnection() {
            return connection;
        }

        synchronized void close() {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }

    private final Context context;
    private final UsbManager manager;
    private final OnDeviceConnectListener listener;
    private final Map<String, UsbControlBlock> blocks = new HashMap<>();
    private volatile boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null || !registered) {
                return;
            }
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                listener.onDettach(device);
                UsbControlBlock block;
                synchronized (blocks) {
                    block = blocks.remove(device.getDeviceName());
                }
                if (block != null) {
                    listener.onDisconnect(device, block);
                    block.close();
                }
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    listener.onPermission(PERMISSION_GRANTED);
                    connect(device);
                } else {
                    listener.onPermission(PERMISSION_DENIED);
                    listener.onCancel(device);
                }
            }
        }
    };

    public UsbMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    /** Starts watching and reports every device already attached through onAttach. */
    public synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            listener.onAttach(device);
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    public synchronized void unregister() {
        if (registered) {
            registered = false;
            context.unregisterReceiver(receiver);
        }
    }

    /** Opens the device at once when permission is held, else asks the user for it. */
    public void requestPermission(UsbDevice device) {
        if (manager.hasPermission(device)) {
            listener.onPermission(PERMISSION_HELD);
            connect(device);
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        }
    }

    private void connect(UsbDevice device) {
        UsbControlBlock block;
        boolean createNew = false;
        synchronized (blocks) {
            block = blocks.get(device.getDeviceName());
            if (block == null) {
                block = new UsbControlBlock(device, manager.openDevice(device));
                blocks.put(device.getDeviceName(), block);
                createNew = true;
            }
        }
        listener.onConnect(device, block, createNew);
    }

    /** Unregisters and closes every device this monitor opened. */
    public void destroy() {
        unregister();
        synchronized (blocks) {
            for (UsbControlBlock block : blocks.values()) {
                block.close();
            }
            blocks.clear();
        }
    }
}
