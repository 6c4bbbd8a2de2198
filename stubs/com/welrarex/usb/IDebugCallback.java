// Stand-in for the UVC library's IDebugCallback (com.welrarex.usb, no registry serves it).
package com.welrarex.usb;

public interface IDebugCallback {
    void onDebug(int index);
}
