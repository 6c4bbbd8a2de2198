/*
 * Exercises CameraService only through its binder interface, the way a client in another process
 * reaches it. bind creates the service, hands the client a binder that only forwards transactions,
 * and registers a listener whose ready flags collect in changes. Each test then drives startCamera
 * and stopCamera through the proxy and checks isRunning, the frame data and those flags.
 * awaitFrame polls getFrameData until a bright enough frame appears or three seconds pass. Devices
 * come from Host.usb for the UVC cases and from the camera2 shadow for the Android case, where
 * closed reports which opened devices were closed.
 */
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
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.example.shop.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CameraService bound as a client in another process binds it: every call goes through the
 * ICameraRemote proxy and the service's stub as parcels.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraServiceTest {
    /**
     * Bytes in one 640x480 NV21 frame: 307200 luma bytes plus 153600 interleaved chroma bytes,
     * 460800 in all.
     */
    private static final int FRAME = 640 * 480 * 3 / 2;
    /**
     * Ready flags in the order the listener reports them; a copy-on-write list, so the callback
     * can append while the test thread reads.
     */
    private final List<Boolean> changes = new CopyOnWriteArrayList<>();

    /** The host's part: CameraService created, its binder reached from "another process". */
    private ICameraRemote bind(Host host) throws RemoteException {
        Application app = Host.app();
        Intent intent = new Intent(app, CameraService.class);
        // The service's own binder; calls made on it directly would skip the parcel path.
        final IBinder service = Robolectric.buildService(CameraService.class, intent).create().get().onBind(intent);
        // A bare Binder has no local interface attached, so asInterface below builds a proxy, and
        // every call is marshalled into a Parcel and forwarded through transact.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        // Makes bindService for this intent deliver the forwarding binder instead of the service's
        // own.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, CameraService.class), remote);
        // One-element holder, because the anonymous connection cannot assign a local variable.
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
        // onServiceConnected is delivered asynchronously, so got[0] stays null until the host is
        // idled.
        host.idle();
        ICameraRemote camera = ICameraRemote.CameraRemoteStub.asInterface(got[0]);
        // Registered through the proxy, so the service's callbacks also cross a parcel.
        camera.setRemoteListener(new RemoteCameraListener.Stub() {
            @Override
            public void onCameraChange(boolean ready) {
                changes.add(ready);
            }
        });
        return camera;
    }

    private static byte[] awaitFrame(Host host, ICameraRemote camera, int light) throws RemoteException {
        // Deadline of three seconds; on timeout the last frame read is returned as it is, which
        // may be null or empty.
        long end = System.currentTimeMillis() + 3000;
        byte[] frame = camera.getFrameData();
        // The mask reads the first luma byte unsigned: a byte of 0x80 is -128 as a Java byte and
        // would fail against 114, but as 128 it passes.
        while ((frame == null || frame.length == 0 || (frame[0] & 0xff) < light) && System.currentTimeMillis() < end) {
            // Waits 20 ms between polls.
            host.pause(20);
            frame = camera.getFrameData();
        }
        return frame;
    }

    @Test
    public void startsReadsAndStopsTheUvcCamera() throws Exception {
        Host host = new Host();
        // The first two numbers match the ids passed to startCamera below.
        host.usb(3034, 22136, 239, 2, 14, "USB Camera");
        ICameraRemote camera = bind(host);

        // AUTO finds the UVC camera by its vendor/product id; 60 is the brightness
        camera.startCamera(null, 3034, 22136, CameraManager.SelectionRule.AUTO.code, 60, 0, 0, "USB Camera");
        assertTrue(camera.isRunning());
        // Waits until the first byte reaches 114, not merely until any frame exists.
        byte[] frame = awaitFrame(host, camera, 114);
        assertEquals(FRAME, frame.length);
        // an NV21 frame of the 640x480 preview: light at the brightness set, grey chroma
        assertTrue((frame[0] & 0xff) >= 114);
        // Offset 307200 is the first byte after the luma plane, so it is the first chroma byte;
        // 128 is its grey value.
        assertEquals((byte) 128, frame[640 * 480]);
        assertEquals(640, camera.getPreviewWidth());
        assertEquals(60, camera.getBrightness());
        camera.setBrightness(20);
        assertEquals(20, camera.getBrightness());
        // The first listener event, sent by the start, reports ready.
        assertEquals(Boolean.TRUE, changes.get(0));

        camera.stopCamera();
        assertFalse(camera.isRunning());
        // After a stop the frame is an empty array, not null.
        assertEquals(0, camera.getFrameData().length);
        // The last event is the stop's not-ready flag.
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
        // With no running camera, updateSurface reports false.
        assertFalse(camera.updateSurface(null, false));

        // USB with another device's ids: the attached camera is passed over
        host.usb(3034, 22136, 239, 2, 14, "USB Camera");
        // Ids 1 and 2 do not match the attached device's 3034 and 22136.
        camera.startCamera(null, 1, 2, CameraManager.SelectionRule.USB.code, 50, 0, 0, null);
        // Gives an open attempt time to happen before checking that none did.
        host.pause(200);
        assertFalse(camera.isRunning());
        // In this state getFrameData returns null, unlike the empty array seen when nothing was
        // attached.
        assertNull(camera.getFrameData());
        // Ends the unmatched attempt before starting again with the right ids.
        camera.stopCamera();

        // the same rule with the camera's ids opens it
        camera.startCamera(null, 3034, 22136, CameraManager.SelectionRule.USB.code, 50, 0, 0, null);
        // A light of 1 accepts any frame whose first byte is nonzero, so in practice only the size
        // is checked.
        assertEquals(FRAME, awaitFrame(host, camera, 1).length);
        camera.stopCamera();
        assertTrue(changes.contains(true));
    }

    /** The camera2 devices opened so far, and whether each is closed. */
    @SuppressWarnings("unchecked")
    private static List<Boolean> closed() throws Exception {
        // ShadowCameraManager keeps the devices it created in a private static set, read here by
        // reflection.
        Field f = ShadowCameraManager.class.getDeclaredField("createdCameras");
        f.setAccessible(true);
        List<Boolean> closed = new ArrayList<>();
        for (CameraDevice device : (Set<? extends CameraDevice>) f.get(null)) {
            try {
                // Probe: a closed CameraDevice throws IllegalStateException from
                // createCaptureRequest, while an open one returns a request.
                device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                closed.add(false);
            } catch (IllegalStateException e) {
                closed.add(true);
            }
        }
        return closed;
    }

    @Test
    public void theAndroidCameraIsClosedWhenItFailsOrGoesAway() throws Exception {
        Host host = new Host();
        android.hardware.camera2.CameraManager manager =
                (android.hardware.camera2.CameraManager) Host.app().getSystemService(Context.CAMERA_SERVICE);
        // Characteristics with a lens facing but no stream configuration map.
        CameraCharacteristics bare = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(bare)).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(manager).addCamera("0", bare);
        ICameraRemote camera = bind(host);

        // no stream configurations: setting up the session fails once the device is open
        camera.startCamera(null, -1, -1, CameraManager.SelectionRule.ANDROID.code, 50, 2, 0, null);
        host.pause(300);
        // Exactly one device was opened, and it was closed after the session setup failed.
        assertEquals(List.of(true), closed());
        camera.stopCamera();

        // a camera that streams, then goes away
        CameraCharacteristics full = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(full);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Two 640x480 output configurations give the camera something to stream.
        StreamConfiguration[] sizes = {new StreamConfiguration(0x23, 640, 480, false), new StreamConfiguration(0x22, 640, 480, false)};
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        // Only the output configurations are filled; the duration arrays are empty and every other
        // argument is null.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(sizes, none, none,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        // Camera 0 is removed, so the next start can find only camera 1.
        shadowOf(manager).removeCamera("0");
        shadowOf(manager).addCamera("1", full);
        camera.startCamera(null, -1, -1, CameraManager.SelectionRule.ANDROID.code, 50, 2, 0, null);
        host.pause(300);
        assertTrue(camera.isRunning());
        // Simulates the device going away while it streams.
        shadowOf(manager).triggerDisconnect();
        host.pause(300);
        assertFalse(camera.isRunning());
        // Both devices opened in this test are now closed: the one whose setup failed and the
        // disconnected one.
        assertEquals(List.of(true, true), closed());
        camera.stopCamera();
    }
}
