// Stand-in for the UVC camera library's ICameraHelper (one USB camera: open, sizes, preview,
// frames); the library is Android-only with a native part and no registry serves it.
package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCParam;

import java.util.List;

public interface ICameraHelper {

    interface StateCallback {
        void onAttach(UsbDevice device);
        void onDeviceOpen(UsbDevice device, boolean isFirstOpen);
        void onCameraOpen(UsbDevice device);
        void onCameraClose(UsbDevice device);
        void onDeviceClose(UsbDevice device);
        void onDetach(UsbDevice device);
        void onCancel(UsbDevice device);
    }

    void setStateCallback(StateCallback callback);
    void selectDevice(UsbDevice device);
    void openCamera(UVCParam param);
    void closeCamera();
    List<Size> getSupportedSizeList();
    void setPreviewSize(Size size);
    void addSurface(Surface surface, boolean isRecordable);
    void removeSurface(Surface surface);
    void startPreview();
    void stopPreview();
    void setFrameCallback(IFrameCallback callback, int pixelFormat);
}
