package com.welrarex.middleware.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.example.shop.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CameraService bound as a client in another process binds it: every call goes through the
 * ICameraRemote proxy and the service's stub as parcels.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraServiceTest {
    private static final int FRAME = 640 * 480 * 3 / 2;
    private final List<Boolean> changes = new CopyOnWriteArrayList<>();

    /** The host's part: CameraService created, its binder reached from "another process". */
    private ICameraRemote bind(Host host) throws RemoteException {
        Application app = Host.app();
        Intent intent = new Intent(app, CameraService.class);
        final IBinder service = Robolectric.buildService(CameraService.class, intent).create().get().onBind(intent);
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, CameraService.class), remote);
        final IBinder[] got = new IBinder[1];
        assertTrue(app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                got[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE));
        host.idle();
        ICameraRemote camera = ICameraRemote.CameraRemoteStub.asInterface(got[0]);
        camera.setRemoteListener(new RemoteCameraListener.Stub() {
            @Override
            public void onCameraChange(boolean ready) {
                changes.add(ready);
            }
        });
        return camera;
    }

    private static byte[] awaitFrame(Host host, ICameraRemote camera) throws RemoteException {
        long end = System.currentTimeMillis() + 3000;
        byte[] frame = camera.getFrameData();
        while ((frame == null || frame.length == 0 || frame[0] == 0) && System.currentTimeMillis() < end) {
            host.pause(20);
            frame = camera.getFrameData();
        }
        return frame;
    }

    @Test
    public void startsReadsAndStopsTheUvcCamera() throws Exception {
        Host host = new Host();
        host.usb(3034, 22136, 239, 2, 14, "USB Camera");
        ICameraRemote camera = bind(host);

        // AUTO finds the UVC camera; width/height carry its vendor/product id, srcWidth the brightness
        camera.startCamera(null, 3034, 22136, CameraManager.SelectionRule.AUTO.code, 60, 0, 0, "USB Camera");
        assertTrue(camera.isRunning());
        byte[] frame = awaitFrame(host, camera);
        assertEquals(FRAME, frame.length);
        // an NV21 frame of the 640x480 preview: light at the brightness set, grey chroma
        assertTrue((frame[0] & 0xff) >= 114);
        assertEquals((byte) 128, frame[640 * 480]);
        assertEquals(640, camera.getPreviewWidth());
        assertEquals(60, camera.getPreviewFormat());
        camera.setFrameRate(20);
        assertEquals(20, camera.getPreviewFormat());
        assertEquals(Boolean.TRUE, changes.get(0));

        camera.stopCamera();
        assertFalse(camera.isRunning());
        assertEquals(0, camera.getFrameData().length);
        assertEquals(Boolean.FALSE, changes.get(changes.size() - 1));
    }

    @Test
    public void noMatchingCameraLeavesTheDefaults() throws Exception {
        Host host = new Host();
        ICameraRemote camera = bind(host);
        // nothing attached: AUTO opens no camera
        camera.startCamera(null, -1, -1, CameraManager.SelectionRule.AUTO.code, 50, 0, 0, null);
        assertFalse(camera.isRunning());
        assertEquals(0, camera.getFrameData().length);
        assertFalse(camera.updateSurface(null, false));

        // USB with another device's ids: the attached camera is passed over
        host.usb(3034, 22136, 239, 2, 14, "USB Camera");
        camera.startCamera(null, 1, 2, CameraManager.SelectionRule.USB.code, 50, 0, 0, null);
        host.pause(200);
        assertFalse(camera.isRunning());
        assertNull(camera.getFrameData());
        camera.stopCamera();

        // the same rule with the camera's ids opens it
        camera.startCamera(null, 3034, 22136, CameraManager.SelectionRule.USB.code, 50, 0, 0, null);
        assertEquals(FRAME, awaitFrame(host, camera).length);
        camera.stopCamera();
        assertTrue(changes.contains(true));
    }
}
