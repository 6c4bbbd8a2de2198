/*
 * Streams camera frames through the Camera2 API and hands them out as NV21 byte arrays.
 * initContext sets up the camera service and a handler thread, and start opens a camera
 * asynchronously. All device, session and image callbacks then run on that thread. onOpened picks
 * a YUV size, builds the ImageReader and asks for a session, and onConfigured starts the repeating
 * request and sets running. The reader callback keeps only the newest Image, which getFrame
 * converts and closes; both hold the shared lock, which also guards session replacement in
 * setPreviewSurface.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.welrarex.middleware.core.LogcatManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Camera2Source extends CameraBase {
    private Handler handler;
    private HandlerThread handlerThread;
    private android.hardware.camera2.CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;
    /**
     * An empty array used only as a monitor. It serialises the latestImage handoff between the
     * handler thread and getFrame callers, and it keeps session swaps in setPreviewSurface apart
     * from onConfigured.
     */
    private final byte[] lock = new byte[0];
    private volatile Image latestImage;
    /**
     * A copy of the last converted frame, returned while no newer image is waiting or the camera
     * is not running; it is null until the first conversion.
     */
    private byte[] lastFrame;
    private boolean running = false;
    private final int lensFacing;

    public Camera2Source(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    @Override
    public void initContext(Context context) {
        // initContext must run before start, which uses cameraManager and handler.
        cameraManager = (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        handlerThread = new HandlerThread("AndroidCamera2");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void start() {
        try {
            // running stays false until a capture session is configured and its repeating request
            // is accepted.
            running = false;
            String[] ids = cameraManager.getCameraIdList();
            if (ids != null && ids.length > 0) {
                // -1 and -2 select a front lens; any other value selects a back lens.
                boolean front = lensFacing == -1 || lensFacing == -2;
                int facing = front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
                boolean opened = false;
                for (String id : ids) {
                    CameraCharacteristics ch = cameraManager.getCameraCharacteristics(id);
                    Integer f = ch.get(CameraCharacteristics.LENS_FACING);
                    if (f != null && f == facing) {
                        cameraManager.openCamera(id, deviceCallback, handler);
                        opened = true;
                        break;
                    }
                }
                // When no lens matches, the first listed camera is opened instead, except for
                // lensFacing -2 or 2, where nothing is opened and running stays false.
                if (!opened && lensFacing != -2 && lensFacing != 2) {
                    cameraManager.openCamera(ids[0], deviceCallback, handler);
                }
            } else {
                logToCallback("no android camera2");
            }
        } catch (Exception e) {
            logException(e);
        }
    }


    /**
     * Returns an exact DEFAULT_WIDTH x DEFAULT_HEIGHT match at once; otherwise it returns the size
     * whose width plus height is nearest 1120, and the earliest one wins ties. From 1280x720 (diff
     * 880), 720x480 (diff 80) and 320x240 (diff 560) it picks 720x480; with no sizes at all it
     * makes a default-sized Size.
     */
    private Size chooseSize(Size[] outputSizes) {
        if (outputSizes == null || outputSizes.length == 0) {
            return new Size(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        }
        int bestIndex = 0;
        int minDiff = Integer.MAX_VALUE;
        for (int i = 0; i < outputSizes.length; i++) {
            Size size = outputSizes[i];
            if (size.getWidth() == DEFAULT_WIDTH && size.getHeight() == DEFAULT_HEIGHT) {
                return size;
            }
            // closest to 640 + 480
            int diff = Math.abs(size.getWidth() + size.getHeight() - 1120);
            if (diff < minDiff) {
                minDiff = diff;
                bestIndex = i;
            }
        }
        return outputSizes[bestIndex];
    }

    @Override
    public void setBrightness(int brightness) {

    }

    @Override
    public void stop() {
        running = false;
        // The listener gets a final false and is then dropped, so a later start reports to no one
        // until setCameraChangeListener is called again.
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(false);
            cameraChangeListener = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }

        // The thread's looper stops, so running the camera again needs initContext to make a new
        // thread and handler before start.
        handlerThread.quitSafely();
    }

    @Override
    public byte[] getFrame() {
        // Returns lastFrame unchanged when no new image is waiting, so callers can get the same
        // frame twice, or null before the first frame.
        synchronized (lock) {
            if (!running || latestImage == null) return lastFrame;
            byte[] data = imageToNv21(latestImage);
            // Closing hands the buffer back to the ImageReader, which allows at most three
            // acquired images.
            latestImage.close();
            latestImage = null;
            if (lastFrame == null) lastFrame = new byte[data.length];
            // data goes to the caller while lastFrame keeps its own copy, so changes the caller
            // makes to the returned array do not reach later repeats; lastFrame is sized from the
            // first frame.
            System.arraycopy(data, 0, lastFrame, 0, data.length);
            return data;
        }
    }

    @Override
    public int getBrightness() {
        return 0;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * These callbacks run on the handler thread passed to openCamera.
     */
    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            logToCallback("Camera onOpened");
            cameraDevice = camera;
            try {

                CameraCharacteristics ch = cameraManager.getCameraCharacteristics(camera.getId());
                StreamConfigurationMap map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                // The chosen size also becomes the preview size. The reader is made before the
                // session because getOutputSurfaces reads its surface.
                Size size = chooseSize(sizes);
                setPreviewSize(size.getWidth(), size.getHeight());
                logToCallback("user preview size %s", size);
                imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 3);
                imageReader.setOnImageAvailableListener(imageCallback, handler);
                camera.createCaptureSession(getOutputSurfaces(), sessionCallback, handler);
                // The listener hears true as soon as the session is requested, before onConfigured
                // sets running.
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(true);
                }
            } catch (Exception e) {
                logException(e);
                // The device is closed and the reference cleared, so setPreviewSurface will not
                // try to rebuild a session.
                camera.close();
                cameraDevice = null;
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(false);
            }
            // Here and in onError the device is closed and cleared, so setPreviewSurface stops
            // rebuilding sessions until the camera opens again.
            camera.close();
            cameraDevice = null;
            running = false;
            logToCallback("Camera onDisconnected");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            logToCallback("Camera onError %d", error);
            running = false;
            camera.close();
            cameraDevice = null;
        }
    };

    /**
     * Needs cameraDevice and imageReader, both set by onOpened; setPreviewSurface calls it only
     * with a non-null device and while holding the lock. Failures are only logged.
     */
    private void createSession() {
        logToCallback("configSurface");
        try {
            cameraDevice.createCaptureSession(getOutputSurfaces(), sessionCallback, handler);
        } catch (Exception e) {
            logException(e);

        }
    }


    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            // Holding the lock keeps the session stored here from interleaving with
            // setPreviewSurface closing and replacing it.
            synchronized (lock) {
                captureSession = session;
                logToCallback("onConfigured");
                try {
                    // The request targets the same surfaces the session was built with, because
                    // both come from getOutputSurfaces reading the current fields; running turns
                    // true only if the request is accepted.
                    session.setRepeatingRequest(buildCaptureRequest(), null, handler);
                    running = true;
                } catch (Exception e) {
                    running = false;
                    logException(e);
                }
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            logToCallback("onConfigureFailed");
            running = false;
        }
    };

    private final ImageReader.OnImageAvailableListener imageCallback = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (lock) {
                Log.e("AndroidCamera2", "onImageAvailable callback " + System.currentTimeMillis());
                // An image that getFrame has not yet taken is closed first, so this class never
                // holds more than one reader image.
                if (latestImage != null) {
                    latestImage.close();
                }
                // acquireLatestImage drops any older queued images and may return null, which
                // getFrame treats as no new frame.
                latestImage = imageReader.acquireLatestImage();
            }
        }
    };

    /**
     * The preview surface, when set, comes first and the reader surface always comes last;
     * imageReader must already exist, so this only works after onOpened.
     */
    private List<Surface> getOutputSurfaces() {
        List<Surface> outputs = new ArrayList<>();
        if (surface != null) {
            outputs.add(surface);
        }
        outputs.add(imageReader.getSurface());
        for (Surface s : outputs) {
            LogcatManager.printLogcat("getOutput %s", s.toString());
        }
        return outputs;
    }

    private CaptureRequest buildCaptureRequest() throws CameraAccessException {
        List<Surface> outputs = getOutputSurfaces();
        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        for (Surface s : outputs) {
            builder.addTarget(s);
        }
        CameraCharacteristics ch = cameraManager.getCameraCharacteristics(cameraDevice.getId());
        Range<Integer>[] fpsRanges = ch.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (fpsRanges != null && fpsRanges.length > 0) {
            // first range reaching 25 fps, else the first one
            int idx = 0;
            // For ranges [15,15], [15,30], [30,30] the loop picks [15,30]. For [10,15], [15,20]
            // none reaches 25, so index 0, [10,15], is used.
            for (int i = 0; i < fpsRanges.length; i++) {
                if (fpsRanges[i].getUpper() >= 25) {
                    idx = i;
                    break;
                }
            }
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRanges[idx]);
            logToCallback("支持帧率范围：" + Arrays.toString(fpsRanges) + ", 使用 " + fpsRanges[idx].toString());
        }

        return builder.build();
    }

    /**
     * Output is w*h*3/2 bytes, luma then interleaved chroma. For 640x480 that is 307200 + 153600 =
     * 460800 bytes. Chroma comes from the V plane buffer alone, unless the chroma planes are planar
     * (pixel stride 1), when V and U are interleaved from both planes.
     */
    private byte[] imageToNv21(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int size = w * h;
        int imgSize = size * 3 / 2;
        byte[] nv21 = new byte[imgSize];
        Image.Plane[] planes = image.getPlanes();
        // Each plane's remaining bytes are copied out whole, including row padding, so the offsets
        // below step by row strides rather than by w.
        int yR = planes[0].getBuffer().remaining();
        int uR = planes[1].getBuffer().remaining();
        int vR = planes[2].getBuffer().remaining();
        // The branch is chosen by the V plane's pixel stride. Its row stride steps through V, and
        // in the last branch it also steps through Y.
        int pStride = planes[2].getPixelStride();
        int rStride = planes[2].getRowStride();
        byte[] yBytes = new byte[yR];
        byte[] uBytes = new byte[uR];
        byte[] vBytes = new byte[vR];
        planes[0].getBuffer().get(yBytes);
        planes[1].getBuffer().get(uBytes);
        planes[2].getBuffer().get(vBytes);
        if (pStride == w) {
            // Y is copied as rStride times h bytes, and chroma as half that less one byte taken
            // from the V buffer, with no per-row stepping.
            int pos = rStride * h;
            System.arraycopy(yBytes, 0, nv21, 0, pos);
            System.arraycopy(vBytes, 0, nv21, pos, pos / 2 - 1);
        } else if (pStride == 1) {
            // Planar chroma: each chroma plane holds w/2 bytes a row, so the rows use each
            // plane's own row stride.
            int yStride = planes[0].getRowStride();
            int uStride = planes[1].getRowStride();
            for (int row = 0; row < h; row++) {
                System.arraycopy(yBytes, yStride * row, nv21, w * row, w);
            }
            for (int row = 0; row < h / 2; row++) {
                for (int col = 0; col < w / 2; col++) {
                    // NV21 puts V before U in each pair. For w = 640, chroma row 0, col 1 writes V
                    // to nv21[307202] and U to nv21[307203].
                    nv21[size + row * w + col * 2] = vBytes[rStride * row + col];
                    nv21[size + row * w + col * 2 + 1] = uBytes[uStride * row + col];
                }
            }
        } else {
            // With a V pixel stride other than 1 or w, the V buffer is copied straight into the
            // interleaved chroma area, one w-byte run per chroma row.
            byte[] y0 = new byte[size];
            byte[] uv = new byte[size / 2 - 1];
            // Y PLANE
            for (int row = 0; row < h; row++) {
                System.arraycopy(yBytes, rStride * row, y0, w * row, w);
            }
            // Only even rows copy: row r takes V bytes from rStride*r/2 and writes them at w*r/2,
            // which is chroma row r/2. For 640x480, uv holds 153599 bytes, and row 478 copies 639
            // bytes to offset 152960, filling it exactly; the final nv21 byte stays zero.
            for (int row = 0; row < h; row++) {
                // U V PLANE
                if (row % 2 == 0) {
                    final int pixelsToCopy = (row == h - 2) ? w - 1 : w; // 最后一行 V 缓冲区少一个字节，少拷贝一个
                    System.arraycopy(vBytes, rStride * row / 2, uv, w * row / 2, pixelsToCopy);
                }
            }
            System.arraycopy(y0, 0, nv21, 0, size); // Y
            System.arraycopy(uv, 0, nv21, size, uv.length); // UV
        }

        return nv21;
    }

    @Override
    public boolean setPreviewSurface(Surface previewSurface, boolean backnormal) {
        // Returns false only for a non-null surface that is no longer valid; null means the caller
        // wants no preview.
        if (previewSurface != null && !previewSurface.isValid()) {
            logToCallback("surface invalid");
            return false;
        }
        if (previewSurface == null) {
            // With no caller surface, frames still go to a Surface over the shared SurfaceTexture,
            // sized to the current preview size, which before onOpened is the default size.
            SurfaceTexture texture = CameraManager.getInstance().getCameraSurfaceTexture();
            texture.setDefaultBufferSize(getPreviewWidth(), getPreviewHeight());
            surface = new Surface(texture);
        } else {
            surface = previewSurface;
        }
        // The caller's value, not the built surface, is passed up, so previewDisabled becomes true
        // for null and getPreviewSurface then hides the internal surface.
        super.setPreviewSurface(previewSurface, backnormal);
        Log.e("getOutput", "setPreviewDisplay device " + cameraDevice);
        // With a device open, the old session is closed and a new one is built over the new
        // surface list; otherwise onOpened picks up the surface when the camera opens.
        if (cameraDevice != null) {
            synchronized (lock) {
                if (captureSession != null) {
                    captureSession.close();
                    captureSession = null;
                }
                createSession();
            }
        }

        return true;
    }
}
