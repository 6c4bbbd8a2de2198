/*
 * Holds the state that every camera backend shares: the log callback, the change listener, the
 * preview size, the preview surface and whether the caller turned preview off. Subclasses supply
 * start, stop, frame access and brightness. They call the base setPreviewSurface so that
 * getPreviewSurface and release know whether the surface belongs to the caller.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.os.RemoteException;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public abstract class CameraBase {
    protected LogcatCallback logcatCallback;
    protected CameraChangeListener cameraChangeListener;
    protected int previewWidth = DEFAULT_WIDTH;
    protected int previewHeight = DEFAULT_HEIGHT;
    /**
     * These are public and not final, so any change alters the starting size of every backend
     * built afterwards.
     */
    public static int DEFAULT_WIDTH = 640;
    public static int DEFAULT_HEIGHT = 480;
    protected Surface surface;
    protected boolean previewDisabled;

    /**
     * text is a String.format pattern, so a literal % in it must be doubled; a RemoteException
     * from the callback is printed and not rethrown.
     */
    protected void logToCallback(String text, Object... args) {
        if (logcatCallback != null) {
            try {
                logcatCallback.log(String.format(text, args));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    protected void logException(Throwable e) {
        if (logcatCallback != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(stream);
            e.printStackTrace(ps);
            // The trace goes through "%s" so that % signs inside it are not parsed as format
            // codes.
            logToCallback("%s", stream.toString());
            ps.close();
        }
    }

    public boolean setPreviewSurface(Surface previewSurface, boolean backnormal) {
        // Records only whether preview is off and always returns false; subclasses report their
        // own result.
        previewDisabled = previewSurface == null;
        return false;
    }

    public void setCameraChangeListener(CameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setLogcatCallback(LogcatCallback callback) {
        this.logcatCallback = callback;
    }

    public abstract void start();

    public final Surface getPreviewSurface() {
        if (previewDisabled) {
            return null;
        }
        return surface;
    }

    public abstract void stop();

    public void release() {
        // When previewDisabled is set, the surface is left unreleased here.
        if (surface != null && surface.isValid() && !previewDisabled) {
            surface.release();
        }
    }

    public abstract void setBrightness(int brightness);

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public boolean applyRotation(int rotation) {
        return false;
    }

    public void onSurfaceDestroyed(Surface surface) {
        // Only the current surface counts; switching to null lets a subclass fall back to a
        // surface of its own.
        if (surface == this.surface) {
            setPreviewSurface(null, false);
        }
    }

    public void setZoom(int level) {
    }

    public abstract void initContext(Context context);

    public abstract int getBrightness();

    public int getMaxFps() {
        return 0;
    }

    public int getZoomLevel() {
        return 0;
    }

    public abstract byte[] getFrame();

    public abstract boolean isRunning();

    public int getMaxZoom() {
        return 0;
    }
}
