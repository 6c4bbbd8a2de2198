/*
 * Drives a device camera through the legacy android.hardware.Camera API: it picks a lens from
 * lensFacing, chooses a preview size, and copies each preview frame into one shared buffer. start
 * opens the device, applies the size and allocates frameBuffer, then calls setPreviewSurface,
 * which routes preview to a surface and starts it; a surface given before start is only stored
 * until then. PreviewHolder passes the current surface field to the camera. onPreviewFrame fills
 * frameBuffer under bufferLock and getFrame hands out its array. stop notifies the listener and
 * releases the device.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.welrarex.middleware.base.PreferenceConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class CameraPreview extends CameraBase implements android.hardware.Camera.PreviewCallback {
  /**
   * Shared between the camera's preview callback and getFrame callers, so a frame copy and a frame
   * read do not overlap.
   */
  private ReentrantLock bufferLock = new ReentrantLock();
  private ByteBuffer frameBuffer;
  private Camera camera;
  private PreviewHolder holder = new PreviewHolder();
  /**
   * Set once a preview display is attached, so a later setPreviewSurface stops the running preview
   * before switching surfaces.
   */
  private boolean previewing = false;
  private final int lensFacing;

  public CameraPreview(int lensFacing) {
    this.lensFacing = lensFacing;
  }

  @Override public void initContext(Context context) {
    // nothing here
  }

  @Override
  public void start() {
    // If Camera.open throws, the exception is only logged and camera stays as it was, so the null
    // branch below reports it.
    try {
      // A lensFacing of 0 opens the default camera.
      if (lensFacing != 0) {
        // -1 and -2 ask for the back camera, other values for the front camera
        final int facing = lensFacing != -1 && lensFacing != -2
            ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        boolean hit = false;
        int n = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < n; i++) {
          Camera.getCameraInfo(i, info);
          if (info.facing == facing) {
            camera = Camera.open(i);
            hit = true;
            break;
          }
        }
        // fall back to the default camera unless the facing was required strictly
        if (!hit && lensFacing != -2 && lensFacing != 2) {
          camera = Camera.open();
        }
      } else {
        camera = Camera.open();
      }
    } catch (Exception e) {
      logException(e);
    }

    if(camera != null) {
      logToCallback("set camera parameters");
      Camera.Parameters param = camera.getParameters();
      android.hardware.Camera.Size psize = choosePreviewSize(param);
      if (psize != null) {
        logToCallback("use preview size %d * %d", psize.width, psize.height);
        setPreviewSize(psize.width, psize.height);
        // The size goes through the base class setter and is read back from it, so the device and
        // getPreviewWidth/Height report the same values.
        param.setPreviewSize(getPreviewWidth(), getPreviewHeight());
      } else {
        logToCallback("get preview size null");
      }

      // Sized from the size now in param: width * height * 3 / 2 bytes, matching a
      // 12-bit-per-pixel YUV frame such as the default NV21 preview format; 640x480 gives 460800.
      // When no size was chosen, the device's current size is used.
      frameBuffer = ByteBuffer.allocate(
          (param.getPreviewSize().width * param.getPreviewSize().height * 3) / 2);
      camera.setParameters(param);

      // A null surface selects the shared SurfaceTexture and replaces any surface stored before
      // start.
      setPreviewSurface(null, false);

      if (cameraChangeListener != null) {
        cameraChangeListener.onCameraChange(true);
      }
    } else {
      logToCallback("camera is null");
    }
  }

  /**
   * Returns the exact DEFAULT_WIDTH x DEFAULT_HEIGHT size if supported, otherwise the first size
   * whose width + height is closest to 1120; null only when the device lists no sizes.
   */
  private Camera.Size choosePreviewSize(Camera.Parameters parameters) {
    Camera.Size result = null;
    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

    if (sizes != null && !sizes.isEmpty()) {
      int minSizeIndex = 0;
      int minSizeOffset = Integer.MAX_VALUE;
      for (int i = 0; i < sizes.size(); i++) {
        Camera.Size size = sizes.get(i);
        if (size.width == DEFAULT_WIDTH && size.height == DEFAULT_HEIGHT) {
          result = size;
          break;
        } else {
          // For example, 640x480 sums to 1120 (offset 0) and 1280x720 to 2000 (offset 880), so
          // 640x480 wins; a tie keeps the earlier index because the comparison is strict.
          int offset = Math.abs((size.width + size.height) - 1120);
          if (offset < minSizeOffset) {
            minSizeIndex = i;
            minSizeOffset = offset;
          }
        }
      }

      if(result == null) {
        result = sizes.get(minSizeIndex);
      }
    }

    return result;
  }

  /**
   * Returns false only for a non-null invalid surface; otherwise true, even when the camera is not
   * open or attaching the display fails.
   */
  @Override public boolean setPreviewSurface(Surface surface, boolean orientationChanged) {
    if(surface != null && !surface.isValid()) {
      logToCallback("surface invalid");
      return false;
    }
    super.setPreviewSurface(surface, orientationChanged);
    if (camera != null) {
      if (surface == null) {
        // fall back to the shared camera surface texture
        this.surface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
      } else {
        this.surface = surface;
      }
      if (previewing) {
        camera.stopPreview();
      }
      try {
        // The camera reads the target through PreviewHolder.getSurface, so this.surface must be
        // set before this call.
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(this);
        previewing = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
      // Runs even if setPreviewDisplay threw, in which case previewing stays false.
      camera.startPreview();
    } else {
      this.surface = surface;
    }
    return true;
  }

  @Override public void stop() {
    if (camera != null) {
      if(cameraChangeListener != null) {
        cameraChangeListener.onCameraChange(false);
        // Cleared after notifying, so a later start reports readiness only if a new listener is
        // set.
        cameraChangeListener = null;
      }
      camera.stopPreview();
      // The frame callback is detached before release; frameBuffer is kept, so getFrame still
      // returns the last frame's array after stop.
      camera.setPreviewCallback(null);
      camera.release();
      camera = null;
    }
  }

  /**
   * The result is null until start allocates the buffer. Otherwise the caller gets the live
   * backing array, which later frames overwrite.
   */
  @Override public byte[] getFrame() {
    if(frameBuffer == null) {
      return null;
    }

    byte[] frame = null;
    bufferLock.lock();
    frame = frameBuffer.array();
    bufferLock.unlock();
    return frame;
  }

  @Override public boolean isRunning() {
    return camera != null;
  }

  /**
   * Only 0, 90, 180 and 270 are applied, and only while the camera is open; the value is then also
   * saved under CAMERA_ROTATION. The result is true for every input.
   */
  @Override public boolean applyRotation(int rotation) {
    switch (rotation) {
       case 0:
       case 90:
       case 180:
       case 270:
        if(camera != null) {
          Camera.Parameters param = camera.getParameters();
          param.setRotation(rotation);
          PreferenceConfig.encode("CAMERA_ROTATION", rotation);
          camera.setParameters(param);
        }
        break;
      default:
        break;
    }
    return true;
  }

  @Override public void onPreviewFrame(byte[] data, Camera camera) {
    try {
      // A zero timeout means a frame arriving while a reader holds the lock is dropped instead of
      // blocking the camera thread.
      if(bufferLock.tryLock(0, TimeUnit.SECONDS)) {
        // clear resets the position so each frame is written from index 0 over the previous one.
        frameBuffer.clear();
        frameBuffer.put(data);
        bufferLock.unlock();
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * A minimal SurfaceHolder whose only real job is returning the outer surface field; every other
   * method does nothing or returns null or false.
   */
  class PreviewHolder implements SurfaceHolder {

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public Surface getSurface() {
      return surface;
    }

    @Override
    public Rect getSurfaceFrame() {
      return null;
    }

    @Override
    public boolean isCreating() {
      return false;
    }

    @Override
    public Canvas lockCanvas() {
      return null;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
      return null;
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }
  }

  /**
   * Brightness is not supported by this backend; the value is ignored and getBrightness always
   * reports 0.
   */
  @Override
  public void setBrightness(int brightness) {

  }

  @Override
  public int getBrightness() {
    return 0;
  }
}
