/*
 * Android Service that exposes one camera backend to clients through an ICameraRemote binder.
 * startCamera builds a CameraBase implementation from a selection rule and an API choice, hands it
 * the surface, change listener, context and brightness, and then starts it. Most other binder
 * methods forward to that instance or return a neutral value such as 0, false or an empty array
 * when none exists. Readiness changes flow from the backend through cameraListener to the client's
 * RemoteCameraListener. onBind may post a foreground notification configured by a CONFIG bundle,
 * and onUnbind releases the camera and ends the process.
 */
package com.welrarex.middleware.camera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Surface;

import com.welrarex.middleware.camera.CameraManager.SelectionRule;

public class CameraService extends Service {

  /**
   * The single active backend: null until startCamera and again after stopCamera, which is why
   * every binder method checks it.
   */
  private CameraBase camera;
  private RemoteCameraListener remoteListener;
  private LogcatCallback logger;

  protected final IBinder binder = new ICameraRemote.CameraRemoteStub() {

    @Override public void startCamera(final Surface surface, final int vendorId, final int productId,
        final int selectType, final int brightness, final int cameraApi, final int lensFacing,
        final String name) {
      // A rule code that maps to nothing yields null and is handled like AUTO below.
      SelectionRule rule = SelectionRule.from(selectType);
      // With a backend already running, the call is ignored; stopCamera must run first to switch
      // backends or settings.
      if (camera == null) {
        logMessage("rule = " + rule);
        // Under AUTO, CameraSelector is used only when it reports support; otherwise camera stays
        // null and nothing starts.
        if (rule == SelectionRule.AUTO || rule == null) {
          if (CameraSelector.isSupported(getApplicationContext())) {
            camera = new CameraSelector(productId, vendorId, cameraApi, lensFacing, name);
          } else {
            logMessage("no camera");
            return;
          }
        } else if (rule.code == SelectionRule.ANDROID.code) {
          // cameraApi: 1 = Camera1, 2 = Camera2, otherwise by SDK level
          if (cameraApi == 1) {
            camera = new CameraPreview(lensFacing);
          } else if (cameraApi == 2) {
            camera = new Camera2Source(lensFacing);
          } else {
            // Camera2 needs API 21 (LOLLIPOP), so older devices fall back to the legacy Camera
            // API.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              camera = new Camera2Source(lensFacing);
            } else {
              camera = new CameraPreview(lensFacing);
            }
          }
        } else {
          // Any other rule uses the UVC controller, selected by vendor and product id and name
          // rather than lens facing.
          camera = new UvcCameraController(productId, vendorId, name);
        }
        logMessage("Camera Type " + camera.getClass().getSimpleName());
        // The surface is handed over before start. For CameraPreview the device is not open yet,
        // so the surface is only stored.
        updateSurface(surface, true);
        camera.setCameraChangeListener(cameraListener);
        camera.initContext(getApplicationContext());
        camera.setBrightness(brightness);

        // start runs last so that the listener, context and brightness are already in place when
        // it reports readiness.
        camera.start();
      }
    }

    // The backend's release runs before every surface hand-over, including the first one inside
    // startCamera; without a backend the result is false.
    @Override public boolean updateSurface(Surface surface, boolean orientationChanged) {
      if (camera != null) {
        camera.release();
        return camera.setPreviewSurface(surface, orientationChanged);
      }
      return false;
    }

    @Override public void setRemoteListener(RemoteCameraListener listener) {
      remoteListener = listener;
    }

    @Override public void setLogger(LogcatCallback callback) {
      // startCamera does not give this callback to the backend it creates, so a backend built
      // later gets it only if setLogger is called again.
      logger = callback;
      if (camera != null) {
        camera.setLogcatCallback(callback);
      }
    }

    public Surface getSurface() {
      return camera != null ? camera.getPreviewSurface() : null;
    }

    public void setPreviewSize(int width, int height) {
      if (camera != null) {
        camera.setPreviewSize(width, height);
      }
    }

    @Override public void stopCamera() {
      if (camera != null) {
        camera.stop();
        // Dropping the reference lets the next startCamera build a fresh backend.
        camera = null;
      }
    }

    public int getPreviewWidth() {
      return camera != null ? camera.getPreviewWidth() : 0;
    }

    public int getPreviewHeight() {
      return camera != null ? camera.getPreviewHeight() : 0;
    }

    @Override
    public byte[] getFrameData() {
      if (camera != null) {
        return camera.getFrame();
      }
      // Without a backend the client gets an empty array, while a backend that has no frame yet
      // may return null.
      return new byte[0];
    }

    @Override public boolean isRunning() {
      if (camera != null) {
        return camera.isRunning();
      }
      return false;
    }

    @Override public void setBrightness(int brightness) {
      if (camera != null) {
        camera.setBrightness(brightness);
      }
    }

    @Override
    public int getBrightness() {
      return camera != null ? camera.getBrightness() : 0;
    }

    public void setZoom(int level) {
      if (camera != null) {
        camera.setZoom(level);
      }
    }

    public int getZoomLevel() {
      return camera != null ? camera.getZoomLevel() : 0;
    }

    public int getMaxZoom() {
      return camera != null ? camera.getMaxZoom() : 0;
    }

    public boolean applyRotation(int rotation) {
      if (camera != null) {
        return camera.applyRotation(rotation);
      }
      return false;
    }

    // The backend's getMaxFps result is not used; the method returns 0 in every case.
    public int resetState() {
      if (camera != null) {
        camera.getMaxFps();
      }
      return 0;
    }

    public void onSurfaceDestroyed(Surface surface) {
      if (camera != null) {
        camera.onSurfaceDestroyed(surface);
      }
    }
  };

  /**
   * Backends report readiness here; the flag is forwarded to the client's listener, and a
   * RemoteException, such as from a client process that has died, is only printed.
   */
  private final CameraChangeListener cameraListener = new CameraChangeListener() {
    @Override public void onCameraChange(boolean ready) {
      if (remoteListener != null) {
        try {
          remoteListener.onCameraChange(ready);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    // The notification is posted before the binder is returned; a missing CONFIG extra passes
    // null, which the base isForeground treats as not foreground.
    startForegroundNotification(intent.getBundleExtra("CONFIG"));
    return binder;
  }

  @Override public boolean onUnbind(Intent intent) {
    logMessage("CameraService onUnbind");
    if (camera != null) {
      camera.release();
    }
    stopSelf();
    // Exiting ends the whole process, so all camera and client state goes with the unbind.
    System.exit(0);
    return true;
  }

  private void logMessage(String message) {
    if (logger != null) {
      try {
        logger.log(message);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * This service does not force a foreground notification in default, subclass can override
   * this to post a notification.
   */
  protected boolean isForeground(Bundle config) {
    // True only when the bundle exists and FOREGROUND is set to true.
    return config != null && config.getBoolean("FOREGROUND");
  }

  protected void startForegroundNotification(Bundle config) {
    if (isForeground(config)) {
      String title = null;
      Icon icon = null;

      if (config != null) {
        title = config.getString("TITLE");
        final int iconRes = config.getInt("ICON");
        // Icon objects need API 23, and a resource id of 0 or less is treated as absent.
        if (iconRes > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          icon = Icon.createWithResource(getApplicationContext(), iconRes);
        }
      }
      if (title == null) {
        title = "摄像头";
      }
      // Below API 26 the icon may stay null, which is harmless because setSmallIcon is only called
      // on API 26 and later.
      if (icon == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        icon = Icon.createWithResource(getApplicationContext(), android.R.drawable.ic_menu_camera);
      }

      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // API 26 and later require a channel; IMPORTANCE_MIN keeps it as unobtrusive as possible.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel channel = new NotificationChannel("991234", "摄像头服务",
            NotificationManager.IMPORTANCE_MIN);
        manager.createNotificationChannel(channel);
      }

      // Vibration, sound, lights and defaults are all turned off so the ongoing notification stays
      // silent.
      Notification.Builder builder = new Notification.Builder(this).setContentTitle(title)
          .setContentText("")
          .setWhen(System.currentTimeMillis())
          .setPriority(Notification.PRIORITY_MAX)
          .setOngoing(true)
          .setVibrate(new long[] { 0 })
          .setSound(null)
          .setLights(Color.TRANSPARENT, 0, 0)
          .setDefaults(0);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder.setChannelId("991234");
        builder.setSmallIcon(icon);
      }

      // The three-argument startForeground exists from API 29, but the camera service type exists
      // only from API 30, so on API 29 the type is 0.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        int fgsType = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          fgsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        }
        startForeground(1, builder.build(), fgsType);
      } else {
        startForeground(1, builder.build());
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The service is meant to be bound; START_NOT_STICKY keeps the system from recreating it after
    // a kill.
    return START_NOT_STICKY;
  }

  /**
   * Always runs in the foreground whatever the bundle says, still taking TITLE and ICON from it
   * when a bundle is present.
   */
  public static class Foreground extends CameraService {
    @Override protected boolean isForeground(Bundle config) {
      return true;
    }
  }
}
