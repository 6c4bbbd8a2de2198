/*
 * Drives every operation of MiddlewareService through binders that only forward transactions, in
 * both directions. The service is built with a config bundle in its intent and reached through
 * bindService. It is given a Callback whose methods each append a line to events, and expect
 * consumes events until the wanted one arrives. The single test walks through initialisation,
 * activation, recognition, gallery, settings, info, export and import, server and unbind. release
 * afterwards tears down the Middleware singleton, so the next test starts without one.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.welrarex.middleware.ActivationCallback;
import com.welrarex.middleware.Callback;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.MiddlewareServiceInterface;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.Product;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * MiddlewareService bound as a client in another process binds it: the service is registered for
 * bindService, and the client reaches it (and it reaches the client's callbacks) through binders
 * that only transact, so every call goes through the interfaces' Proxy and Stub.
 */
@RunWith(RobolectricTestRunner.class)
public class MiddlewareServiceTest {

    /**
     * Callback lines such as "onInit 1", filled by the client callbacks and drained by expect.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** A binder of another process: no local interface, calls arrive as transactions. */
    private static IBinder remote(IBinder local) {
        // With no interface attached, asInterface on this binder yields a proxy, so calls and
        // replies both cross a Parcel.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Discards events until the wanted one arrives. Each poll waits up to five seconds; if one
     * times out, got is null and the assertion fails, showing the expected event.
     */
    private void expect(String event) throws InterruptedException {
        String got;
        do {
            got = events.poll(5, TimeUnit.SECONDS);
        } while (got != null && !got.equals(event));
        assertEquals(event, got);
    }

    /**
     * Releases the singleton so a later test initialises a fresh Middleware.
     */
    @After
    public void release() {
        if (Middleware.getInstance() != null) {
            Middleware.getInstance().release();
        }
    }

    @Test
    public void serviceJobsThroughTheBinder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears any Middleware left by an earlier test before the service creates its own.
        release();
        Bundle bundle = new Bundle();
        // The config travels as a Parcelable under CONFIG, inside a bundle under the MIDDLEWARE
        // extra.
        bundle.putParcelable("CONFIG", new Middleware.ConfigBuilder().setContext(app).setVid("7sK3").setPid("03").build());
        Intent intent = new Intent(app, MiddlewareService.class).putExtra("MIDDLEWARE", bundle);
        // The engine thread waits until the client has set its callback, as a real engine load
        // takes longer than a client's connection.
        CountDownLatch connected = new CountDownLatch(1);
        // Occupies a core executor task until the latch is counted down or five seconds pass.
        ThreadPoolExecutorUtils.executeOnCore(() -> {
            try {
                connected.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        MiddlewareService service = Robolectric.buildService(MiddlewareService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MiddlewareService.class), remote(service.onBind(intent)));
        IBinder[] bound = new IBinder[1];
        assertTrue(app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE));
        // Runs the posted onServiceConnected so that bound[0] is set.
        shadowOf(Looper.getMainLooper()).idle();
        MiddlewareServiceInterface client = MiddlewareServiceInterface.MiddlewareServiceStub.asInterface(bound[0]);

        // The client's callback is wrapped the same way, so the service reaches it through
        // transactions.
        client.setCallback(Callback.Stub.asInterface(remote(new Callback.Stub() {
            public void onInit(int ret) { events.add("onInit " + ret); }
            public void onClearFeature() { events.add("onClearFeature"); }
            // Only the progress is recorded; the state argument is dropped.
            public void onLoadProgressChange(int progress, int state) { events.add("onLoadProgressChange " + progress); }
            public void onUnbindDevice(boolean success, int code) { events.add("onUnbindDevice " + success + " " + code); }
            public void onPreLearn(int count) { events.add("onPreLearn " + count); }
            public void onUpdateStoreInfoResult(boolean success) { events.add("onUpdateStoreInfoResult " + success); }
            public void onRecognition(String[] results) { events.add("onRecognition " + Arrays.toString(results)); }
            public void onUpgradeModel(boolean result) { events.add("onUpgradeModel " + result); }
            public void onCameraChange(boolean c) { events.add("onCameraChange " + c); }
        })));
        // Releases the held executor task now that the callback is in place.
        connected.countDown();
        // initialised, then refused by the licence: 1 (not activated)
        expect("onInit 1");

        // Activation with a code; its result arrives on the separate ActivationCallback, not on
        // Callback.
        client.initialize("", "CODE-1", "", "", ActivationCallback.Stub.asInterface(remote(new ActivationCallback.Stub() {
            public void onActive(int status) { events.add("onActive " + status); }
        })));
        expect("onActive 7");

        // recognition
        assertArrayEquals(new String[0], client.recognize(null));
        assertArrayEquals(new String[0], client.getResults());

        // gallery
        client.preLearn(Arrays.asList(new Product("6901", "水"), new Product("6902", "茶")));
        expect("onPreLearn -1");
        client.delete("6901");
        // Revising a SKU that was just deleted fails.
        assertFalse(client.reviseSku("6901", "6903"));
        client.clearFeature();
        // clearFeature is confirmed through the callback rather than through a return value.
        expect("onClearFeature");

        // settings
        client.setCameraBrightness(70);
        // Brightness round-trips through the binder.
        assertEquals(70, client.getCameraBrightness());
        // Eight corner coordinates, with the area sized 640x480; getBottomRightX reads back 300.
        CropArea area = new CropArea(10, 20, 300, 20, 10, 220, 300, 220);
        area.setAreaWidth(640);
        area.setAreaHeight(480);
        assertTrue(client.setCropArea(area));
        // The returned area is wrapped in a new CropArea to read its fields.
        CropArea region = new CropArea(client.getCropArea());
        assertEquals(300, region.getBottomRightX());
        assertEquals(480, region.getAreaHeight());
        // camera rule: an unknown code is refused, AUTO (0) taken
        assertFalse(client.setCameraSelectionRule(9));
        assertTrue(client.setCameraSelectionRule(0));

        // info
        assertEquals(Middleware.getInstance().getDeviceSerial(), client.getDeviceSerial());
        assertEquals(0, client.getMiddlewareInfo().getExpireTime());
        assertEquals(Middleware.getInstance().getModelVersion(), client.getModelVersion());
        assertEquals("", client.getStoreInfo().storeName);
        // An empty store name is refused with -1.
        assertEquals(-1, client.setStoreInfo("", "张三", "13800000000"));
        // The call returns 0, yet the callback reports false and the stored name stays empty, so
        // the return value alone does not show that the info was saved.
        assertEquals(0, client.setStoreInfo("小店", "张三", "13800000000"));
        expect("onUpdateStoreInfoResult false");
        assertEquals("", client.getStoreInfo().storeName);

        // export / import
        File dir = app.getFilesDir();
        // Exporting returns false here.
        assertFalse(client.packFeature(new File(dir, "export.zip").getPath()));
        // A database written by hand: a FRESH table with one row whose VERSION is 'other-version'.
        File db = new File(dir, "middleware.db");
        SQLiteDatabase fresh = SQLiteDatabase.openOrCreateDatabase(db, null);
        fresh.execSQL("CREATE TABLE FRESH (ID INTEGER, CATEGORY TEXT, FEATURE TEXT, SCORES INTEGER, TYPE INTEGER, VERSION TEXT)");
        fresh.execSQL("INSERT INTO FRESH VALUES (1, '6901', '0.5,0.5', 0, 0, 'other-version')");
        fresh.close();
        // rows of another model version: -4
        assertEquals(-4, client.unpackFeature(db.getPath(), true));

        // server
        client.startServer(true);
        // After both starting and stopping, the server is reported as not started.
        assertFalse(client.isServerStartup());
        client.stopServer();
        assertFalse(client.isServerStartup());

        client.unbind();
        // Unbinding ends with the callback reporting false and code 0.
        expect("onUnbindDevice false 0");
    }
}
