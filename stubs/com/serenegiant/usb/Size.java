// Stand-in for the UVC camera library's Size (a frame size the camera offers); the library is
// Android-only with a native part and no registry serves it.
package com.serenegiant.usb;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
