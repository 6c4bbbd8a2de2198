// Stand-in for the UVC camera library's UVCParam (the parameters a camera is opened with); the
// library is Android-only with a native part and no registry serves it.
package com.serenegiant.usb;

public class UVCParam {
    int quirks;

    public void setQuirks(int quirks) {
        this.quirks = quirks;
    }
}
