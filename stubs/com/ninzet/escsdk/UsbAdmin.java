// Stand-in for the label printer SDK's UsbAdmin (a device no registry serves): opens an attached
// USB printer (interface class 7) through Android's UsbManager, reports its paper status and
// shows each label it receives on standard output.
package com.ninzet.escsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class UsbAdmin {
    /** What the printer reports while open: READY, or PAPEROUT / TAKELABEL as a test sets it. */
    public static volatile String paperStatus = "READY";

    private final UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;

    public UsbAdmin(Activity activity) {
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    /** Opens the first attached printer it has permission for. */
    public void openUsb() {
        if (connection != null) {
            return;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER || !usbManager.hasPermission(device)) {
                    continue;
                }
                UsbDeviceConnection c = usbManager.openDevice(device);
                if (c != null && c.claimInterface(intf, true)) {
                    connection = c;
                    usbInterface = intf;
                    return;
                }
            }
        }
    }

    public boolean getUsbStatus() {
        return connection != null;
    }

    public String receive_Paper_Status() {
        return connection != null ? paperStatus : "ERROR";
    }

    public void addLeftAbsPrtBmpOG(Bitmap bitmap, int x) {
        System.out.println("label printer: " + bitmap.getWidth() + "x" + bitmap.getHeight() + " label at x " + x);
    }

    public void closeUsb() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
            usbInterface = null;
        }
    }
}
