/*
 * Keeps at most one camera backend open and remembers the settings that must outlive it: selection
 * rule, brightness, preview surface, service mode and notification details. open closes any
 * current backend, builds a new one from the service flag and the rule, hands it the logger,
 * preview surface, state listener, context and brightness, and then starts it. Each backend
 * reports readiness through stateListener, which sets the open flag and forwards the report to the
 * client's listener. Callers pull frames with getByteBuffer and turn them into bitmaps through a
 * YuvConverter cached per preview size. In service mode, RemoteCamera binds CameraService and
 * routes every call over ICameraRemote, falling back to defaults until the connection exists.
 */
package com.welrarex.middleware.camera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Surface;

import com.welrarex.middleware.core.LogcatManager;

/**
 * Opens one camera at a time by its SelectionRule (in this process, or in CameraService when the
 * camera service is enabled) and hands out its frames, snapshots and preview display.
 */
public class CameraManager {

    /**
     * The code of each rule is the int that RemoteCamera sends to CameraService as selectType.
     */
    public enum SelectionRule {
        AUTO(0), USB(1), ANDROID(2);

        public final int code;

        SelectionRule(int code) {
            this.code = code;
        }

        /**
         * null for an unknown code.
         */
        public static SelectionRule from(int code) {
            // Linear scan over the three rules: from(2) returns ANDROID, and from(3) finds no
            // match.
            for (SelectionRule rule : values()) {
                if (rule.code == code) {
                    return rule;
                }
            }
            return null;
        }
    }

    private static CameraManager instance;

    /**
     * Lazy singleton; synchronized so that two threads calling at once cannot each create an
     * instance.
     */
    public static synchronized CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    private SelectionRule rule = SelectionRule.AUTO;
    /**
     * Starts at 50 and is applied to every backend in open; in service mode it is sent to the
     * service when the connection comes up.
     */
    private int brightness = 50;
    private boolean cameraService;
    private boolean serviceForeground;
    private int notificationIcon;
    private String notificationTitle;
    private Context context;
    /**
     * vid and pid stay at -1 until open stores them; RemoteCamera reads these fields when the
     * service connects, not when open runs.
     */
    private int vid = -1;
    private int pid = -1;
    private int face;
    private CameraBase camera;
    /**
     * Volatile because isOpen reads it without the manager's lock, while stateListener writes it.
     */
    private volatile boolean open;
    private Surface previewDisplay;
    private final Object textureLock = new Object();
    private SurfaceTexture surfaceTexture;
    private CameraChangeListener changeListener;
    private YuvConverter converter;
    private int converterWidth;
    private int converterHeight;

    /**
     * Given to every backend. The client listener is copied to a local first, so a concurrent
     * setCameraChangeListener(null) cannot clear it between the null check and the call.
     */
    private final CameraChangeListener stateListener = new CameraChangeListener() {
        @Override
        public void onCameraChange(boolean ready) {
            LogcatManager.printLogcat("camera ready %s", ready);
            open = ready;
            CameraChangeListener listener = changeListener;
            if (listener != null) {
                listener.onCameraChange(ready);
            }
        }
    };

    /**
     * A binder stub, so one logger object can go both to local backends and, through setLogger,
     * across to CameraService.
     */
    private final LogcatCallback logger = new LogcatCallback.Stub() {
        @Override
        public void log(String text) {
            LogcatManager.printLogcat(text);
        }
    };

    private CameraManager() {
    }

    /**
     * Used by the next open; null (an unknown code) keeps the rule.
     */
    public synchronized void setRule(SelectionRule rule) {
        if (rule != null) {
            this.rule = rule;
        }
    }

    public synchronized void setBrightness(int brightness) {
        this.brightness = brightness;
        if (camera != null) {
            camera.setBrightness(brightness);
        }
    }

    /**
     * Later opens run the camera in CameraService, with a notification when foreground is set.
     */
    public synchronized void enableCameraService(boolean foreground, int notificationIcon, String notificationTitle) {
        this.cameraService = true;
        this.serviceForeground = foreground;
        this.notificationIcon = notificationIcon;
        this.notificationTitle = notificationTitle;
    }

    /**
     * Closes the camera that is open and opens one by the rule: AUTO picks a UVC device when one
     * is attached and else a built-in camera, USB the UVC device vid/pid (-1 for any), ANDROID the
     * built-in camera facing face.
     */
    public synchronized void open(Context context, int vid, int pid, int face) {
        // Closing first keeps at most one backend alive and resets open to false before the new
        // camera reports.
        close();
        this.context = context.getApplicationContext();
        this.vid = vid;
        this.pid = pid;
        this.face = face;
        LogcatManager.printLogcat("open camera rule = %s vid = %d pid = %d", rule, vid, pid);
        // Service mode takes precedence over the rule; the rule then travels to the service only
        // as its code.
        if (cameraService) {
            camera = new RemoteCamera();
        } else if (rule == SelectionRule.AUTO) {
            // With AUTO and no supported camera, the method returns leaving camera null, so isOpen
            // stays false and getByteBuffer returns null.
            if (!CameraSelector.isSupported(this.context)) {
                LogcatManager.printLogcat("no camera");
                return;
            }
            // CameraSelector and UvcCameraController both take pid before vid, the reverse of this
            // method's parameters.
            camera = new CameraSelector(pid, vid, 0, face, null);
        } else if (rule == SelectionRule.ANDROID) {
            // Camera2Source from API 21 (Lollipop) upward, CameraPreview below that.
            camera = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new Camera2Source(face) : new CameraPreview(face);
        } else {
            // Reached only by USB, since AUTO and ANDROID are handled above.
            camera = new UvcCameraController(pid, vid, null);
        }
        // Every setting is applied before start. For RemoteCamera, start binds the service, and
        // its connection callback then reads the surface, vid, pid, rule, brightness and face.
        camera.setLogcatCallback(logger);
        // The flag is true only when a display has been set, so a backend opened without a display
        // gets null and false.
        camera.setPreviewSurface(previewDisplay, previewDisplay != null);
        camera.setCameraChangeListener(stateListener);
        camera.initContext(this.context);
        camera.setBrightness(brightness);
        camera.start();
    }

    /**
     * Needs both a ready report and a live backend; close clears both.
     */
    public boolean isOpen() {
        return open && camera != null;
    }

    public CameraBase getCamera() {
        return camera;
    }

    /**
     * The latest NV21 frame of the open camera, or null.
     */
    public byte[] getByteBuffer() {
        // Copied to a local because close can set camera to null from another thread, since this
        // method holds no lock.
        CameraBase current = camera;
        return current == null ? null : current.getFrame();
    }

    /**
     * The latest frame as a new ARGB bitmap, or null with no frame.
     */
    public Bitmap snapshot() {
        return convert(null);
    }

    /**
     * Draws the latest frame into bitmap, which must be of the preview size.
     */
    public boolean snapshot(Bitmap bitmap) {
        return convert(bitmap) != null;
    }

    /**
     * Synchronized so the converter and its remembered size change together. A bitmap of another
     * size is refused: a 640x480 bitmap against a 1280x720 preview returns null without drawing
     * anything.
     */
    private synchronized Bitmap convert(Bitmap bitmap) {
        byte[] frame = getByteBuffer();
        if (frame == null || frame.length == 0) {
            return null;
        }
        int w = camera.getPreviewWidth();
        int h = camera.getPreviewHeight();
        if (bitmap != null && (bitmap.getWidth() != w || bitmap.getHeight() != h)) {
            return null;
        }
        // YuvConverter keeps the sizes of its first frame.
        if (converter == null || converterWidth != w || converterHeight != h) {
            // A size change rebuilds the converter: a preview going from 640x480 to 1280x720
            // discards the old one.
            converter = new YuvConverter(context);
            converterWidth = w;
            converterHeight = h;
        }
        return converter.convert(frame, w, h, bitmap);
    }

    /**
     * Shows the preview on surface; it is kept for cameras opened later.
     */
    public synchronized boolean setPreviewDisplay(Surface surface) {
        // Stored even when no backend exists, so the next open passes it on.
        previewDisplay = surface;
        if (camera != null) {
            return camera.setPreviewSurface(surface, surface != null);
        }
        // With no backend the call succeeds trivially; the surface is applied on the next open.
        return true;
    }

    public synchronized void removePreviewDisplay(Surface surface) {
        // Compared by reference, so destroying an older surface does not drop a newer display set
        // since.
        if (surface == previewDisplay) {
            previewDisplay = null;
        }
        if (camera != null) {
            // The backend is told about any destroyed surface, even one that was not the stored
            // display.
            camera.onSurfaceDestroyed(surface);
        }
    }

    /**
     * The preview goes on without a display.
     */
    public synchronized void releasePreviewDisplay() {
        previewDisplay = null;
        if (camera != null) {
            camera.setPreviewSurface(null, false);
        }
    }

    /**
     * Where frames go while no display is set; one for all cameras.
     */
    public SurfaceTexture getCameraSurfaceTexture() {
        // Guarded by its own lock rather than the manager's, so a backend can fetch it while open
        // or close holds the manager lock.
        synchronized (textureLock) {
            if (surfaceTexture == null) {
                surfaceTexture = new SurfaceTexture(0);
            }
            return surfaceTexture;
        }
    }

    public void setCameraChangeListener(CameraChangeListener listener) {
        changeListener = listener;
    }

    /**
     * For RemoteCamera, stop also reports false to the listener and unbinds; open is reset here
     * whatever the backend does.
     */
    public synchronized void close() {
        if (camera != null) {
            camera.stop();
            camera = null;
        }
        open = false;
    }

    /**
     * After release the next getCameraSurfaceTexture creates a fresh texture and the next snapshot
     * a fresh converter.
     */
    public synchronized void release() {
        close();
        previewDisplay = null;
        converter = null;
        synchronized (textureLock) {
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }
    }

    /**
     * The camera run by CameraService, reached through ICameraRemote.
     */
    private class RemoteCamera extends CameraBase {
        private Context context;
        private volatile ICameraRemote remote;
        private boolean bound;

        private final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface returns null for a null binder; in that case the connection is
                // logged and otherwise ignored.
                ICameraRemote connected = ICameraRemote.CameraRemoteStub.asInterface(service);
                if (connected == null) {
                    logToCallback("camera service gave no binder");
                    return;
                }
                try {
                    // Logger and listener are installed before the camera is started, so the
                    // service has them for its first events.
                    connected.setLogger(logcatCallback);
                    connected.setRemoteListener(new RemoteCameraListener.Stub() {
                        @Override
                        public void onCameraChange(boolean ready) {
                            CameraChangeListener listener = cameraChangeListener;
                            if (listener != null) {
                                listener.onCameraChange(ready);
                            }
                        }
                    });
                    // Published before startCamera, so calls go to the service from this point on;
                    // if startCamera throws, remote stays set.
                    remote = connected;
                    // Reads the manager's fields at connection time. A brightness set between open
                    // and connection is therefore still sent here, although
                    // RemoteCamera.setBrightness dropped it while remote was null. The camera API
                    // is sent as 0 and the name as null.
                    connected.startCamera(surface, vid, pid, rule.code, brightness, 0, face, null);
                } catch (RemoteException e) {
                    logException(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With remote null, the getters fall back to their defaults until a new connection
                // arrives.
                remote = null;
                CameraChangeListener listener = cameraChangeListener;
                if (listener != null) {
                    listener.onCameraChange(false);
                }
            }
        };

        @Override
        public void initContext(Context context) {
            this.context = context;
        }

        @Override
        public void start() {
            // The Foreground subclass is chosen when the flag is set; the notification settings
            // travel in a Bundle under the CONFIG extra.
            Intent intent = new Intent(context, serviceForeground ? CameraService.Foreground.class : CameraService.class);
            Bundle config = new Bundle();
            config.putBoolean("FOREGROUND", serviceForeground);
            config.putInt("ICON", notificationIcon);
            config.putString("TITLE", notificationTitle);
            intent.putExtra("CONFIG", config);
            // Records whether bindService succeeded, so stop unbinds only a connection that
            // exists.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void stop() {
            // Cleared before stopCamera so that other threads stop sending calls to this service.
            ICameraRemote current = remote;
            remote = null;
            if (current != null) {
                try {
                    current.stopCamera();
                } catch (RemoteException e) {
                    logException(e);
                }
            }
            // Reports false once and then drops the listener, so later callbacks from the service
            // are no longer forwarded.
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(false);
                cameraChangeListener = null;
            }
            if (bound) {
                bound = false;
                context.unbindService(connection);
            }
        }

        @Override
        public boolean setPreviewSurface(Surface previewSurface, boolean backnormal) {
            super.setPreviewSurface(previewSurface, backnormal);
            // Kept so that a connection arriving later passes this surface to startCamera.
            surface = previewSurface;
            ICameraRemote current = remote;
            if (current != null) {
                try {
                    return current.updateSurface(previewSurface, backnormal);
                } catch (RemoteException e) {
                    logException(e);
                    return false;
                }
            }
            // Reports success without a connection; the surface is handed over on connect.
            return true;
        }

        @Override
        public void setBrightness(int brightness) {
            // Dropped while not connected; the manager's stored brightness is sent on connect
            // instead.
            ICameraRemote current = remote;
            if (current != null) {
                try {
                    current.setBrightness(brightness);
                } catch (RemoteException e) {
                    logException(e);
                }
            }
        }

        @Override
        public int getBrightness() {
            ICameraRemote current = remote;
            try {
                // Returns 0 when not connected or when the call fails.
                return current == null ? 0 : current.getBrightness();
            } catch (RemoteException e) {
                logException(e);
                return 0;
            }
        }

        @Override
        public byte[] getFrame() {
            ICameraRemote current = remote;
            try {
                return current == null ? null : current.getFrameData();
            } catch (RemoteException e) {
                logException(e);
                return null;
            }
        }

        @Override
        public boolean isRunning() {
            ICameraRemote current = remote;
            try {
                return current != null && current.isRunning();
            } catch (RemoteException e) {
                logException(e);
                return false;
            }
        }

        @Override
        public int getPreviewWidth() {
            ICameraRemote current = remote;
            try {
                // Falls back to the base class's previewWidth when not connected or when the call
                // fails; the height below works the same way.
                return current == null ? previewWidth : current.getPreviewWidth();
            } catch (RemoteException e) {
                logException(e);
                return previewWidth;
            }
        }

        @Override
        public int getPreviewHeight() {
            ICameraRemote current = remote;
            try {
                return current == null ? previewHeight : current.getPreviewHeight();
            } catch (RemoteException e) {
                logException(e);
                return previewHeight;
            }
        }
    }
}
