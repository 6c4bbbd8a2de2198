// Stand-in for the UVC library's IEventCallback (com.welrarex.usb, no registry serves it): stream
// events of a previewing camera.
package com.welrarex.usb;

public interface IEventCallback {
    void onMaintain();

    void onBadPacket();

    /** The first frame of a preview has arrived. */
    void onFirstPack();
}
