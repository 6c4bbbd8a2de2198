// Stand-in for the UVC camera library's IFrameCallback (receives each preview frame); the library
// is Android-only with a native part and no registry serves it.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
