// Stand-in for the UVC library's Size (com.welrarex.usb, Android-only with a native part, no
// registry serves it): one frame size a UVC camera offers.
package com.welrarex.usb;

public class Size {
    public final int type;
    public final int frameType;
    public final int index;
    public final int width;
    public final int height;

    public Size(int type, int frameType, int index, int width, int height) {
        this.type = type;
        this.frameType = frameType;
        this.index = index;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
