/*
 * Runs the middleware plugin's actions through Host and checks the answer each gives while the
 * device is unlicensed. Each test builds its own Host, and the @After method destroys the plugins.
 * One test covers licence-bound actions and an upgrade reported through an engine callback.
 * Another covers the gallery, the crop area, export, and import of zips built by zipOfDb. Two
 * cover the camera, with a USB video device attached through Host.usb and snapshots polled by
 * snapshotUntil.
 */
package com.veldetra.osai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.example.shop.Host;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.callback.MiddlewareEventCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The OSAIMiddlewarePlugin actions through the Cordova host, over the engine stand-in whose
 * licence always refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class OSAIMiddlewarePluginTest {
    private static final String F = "OSAIMiddlewarePlugin";
    /**
     * Set at the start of each test; destroy relies on it.
     */
    private Host host;

    /** Destroys the plugins as the activity does, which releases the middleware and its camera. */
    @After
    public void destroy() {
        host.webView.handleDestroy();
    }

    private static Host.Result call(Host host, String action, String args) {
        return host.call(F, action, args);
    }

    private static Host.Result initialize(Host host, String args) throws Exception {
        int call = host.exec(F, "initialize", args);
        // get(0) throws when initialize does not answer within five seconds.
        return host.await(call, 1, 5000).get(0);
    }

    @Test
    public void licenceJobsStopAtTheRefusal() throws Exception {
        host = new Host();
        Host.Result r = initialize(host, "[]");
        JSONObject init = new JSONObject(r.message);
        // The refusal comes inside an OK result, as success false with code 1, not as an ERROR
        // status.
        assertTrue(r.ok());
        assertFalse(init.getBoolean("success"));
        assertEquals(1, init.getInt("code"));
        assertEquals("设备未激活,请激活", init.getString("message"));
        assertFalse(init.getBoolean("isReady"));
        String serial = init.getString("deviceSerial");
        // Kept to check that getDeviceInfo reports the same serial.
        assertTrue(serial, serial.startsWith("037sK3"));

        // The activation code is refused with ERROR status.
        r = call(host, "activateDevice", "[\"ABCD-1234\"]");
        assertEquals("ERROR", r.status);
        assertEquals("无效激活码", r.message);

        // Answers at once with a fixed text, not an expiry value.
        assertEquals("获取设备信息请求已发送", call(host, "getDeviceExpireTime", "[]").message);
        assertEquals("0", call(host, "isReady", "[]").message);
        assertEquals("M1.0", call(host, "getModelVersion", "[]").message);
        JSONObject info = new JSONObject(call(host, "getDeviceInfo", "[]").message);
        assertEquals(serial, info.getString("deviceSerial"));
        assertEquals("M1.0", info.getString("modelVersion"));
        assertFalse(info.getBoolean("isReady"));
        assertFalse(info.getBoolean("isProbation"));

        JSONObject unbind = new JSONObject(call(host, "unbindDevice", "[]").message);
        assertFalse(unbind.getBoolean("success"));
        assertEquals("解绑失败,错误码:0", unbind.getString("message"));

        r = call(host, "getAgentQRCode", "[]");
        assertEquals("ERROR", r.status);
        assertEquals("没有代理二维码", r.message);

        assertEquals("启动服务器成功", call(host, "startServer", "[true]").message);
        // The reply text is fixed; the engine's own flag shows the server did not start.
        assertFalse(Middleware.getInstance().isServerStartup());
        assertEquals("停止服务器成功", call(host, "stopServer", "[]").message);
        r = call(host, "syncData", "[\"http://127.0.0.1:9/\"]");
        assertEquals("ERROR", r.status);
        assertEquals("同步失败", r.message);

        assertEquals("0", call(host, "hasNewModel", "[]").message);
        // hasNewModel reported 0, and the upgrade action answers ERROR.
        r = call(host, "upgradeModel", "[]");
        assertEquals("ERROR", r.status);
        assertEquals("无需更新", r.message);
        // the upgrade itself runs on the engine and is reported
        AtomicReference<Boolean> upgraded = new AtomicReference<>();
        Middleware.getInstance().addMiddlewareEventCallback(new Events() {
            @Override
            public void onUpgradeModel(boolean result) {
                upgraded.set(result);
            }
        });
        Middleware.getInstance().upgradeModel();
        for (int i = 0; i < 100 && upgraded.get() == null; i++) {
            host.pause(10);
        }
        assertEquals(Boolean.FALSE, upgraded.get());
    }

    @Test
    public void galleryAndDataJobs() throws Exception {
        host = new Host();
        // openCamera false leaves the camera shut for these jobs.
        initialize(host, "[{\"openCamera\":false}]");

        assertEquals("[]", call(host, "recognizeProducts", "[]").message);
        int learn = host.exec(F, "learnProduct", "[\"A\"]");
        host.pause(200);
        // learnProduct has not answered within 200 ms.
        assertTrue(host.of(learn).isEmpty());
        assertEquals("删除成功", call(host, "deleteProduct", "[\"A\"]").message);
        // deleteProduct without a SKU answers with the same success text.
        assertEquals("删除成功", call(host, "deleteProduct", "[]").message);
        assertEquals("清空请求已发送", call(host, "clearAllFeatures", "[]").message);
        assertEquals("撤销学习成功", call(host, "revokeLearn", "[\"A\"]").message);
        // pre-learning is answered with the engine's result: -1, as the unlicensed engine is not ready
        JSONObject pre = new JSONObject(call(host, "preLearnProducts", "[[{\"sku\":\"A\",\"name\":\"apple\"}]]").message);
        assertEquals(-1, pre.getInt("result"));
        // An item without sku fails, and its message starts with the failure prefix.
        Host.Result r = host.call(F, "preLearnProducts", "[[{\"name\":\"apple\"}]]");
        assertEquals("ERROR", r.status);
        assertTrue(r.message, r.message.startsWith("预学习失败"));

        String area = "{\"topLeftX\":10,\"topLeftY\":20,\"topRightX\":300,\"topRightY\":21,\"bottomLeftX\":11,"
                + "\"bottomLeftY\":400,\"bottomRightX\":301,\"bottomRightY\":401,\"areaWidth\":640,\"areaHeight\":480}";
        assertEquals("设置识别区域成功", call(host, "setCropArea", "[" + area + "]").message);
        JSONObject got = new JSONObject(call(host, "getCropArea", "[]").message);
        JSONObject want = new JSONObject(area);
        for (java.util.Iterator<String> keys = want.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each corner and size value comes back as sent, compared as ints.
            assertEquals(key, want.getInt(key), got.getInt(key));
        }
        // A partial area, with only topLeftX, is refused.
        assertEquals("ERROR", call(host, "setCropArea", "[{\"topLeftX\":1}]").status);

        File dir = Files.createTempDirectory("osai").toFile();
        r = call(host, "exportData", "[\"" + new File(dir, "out.zip").getPath() + "\"]");
        assertEquals("ERROR", r.status);
        assertEquals("导出失败", r.message);

        File other = zipOfDb(dir, "other.zip", "M0.9");
        // Rows of version M0.9 against model M1.0 give result -4; with M1.0 rows, result 2 matches
        // the two rows zipOfDb writes.
        JSONObject imported = new JSONObject(call(host, "importData", "[\"" + other.getPath() + "\", true]").message);
        assertEquals(-4, imported.getInt("result"));
        assertEquals("版本不一致", imported.getString("message"));
        File own = zipOfDb(dir, "own.zip", "M1.0");
        imported = new JSONObject(call(host, "importData", "[\"" + own.getPath() + "\"]").message);
        assertEquals(2, imported.getInt("result"));
        assertEquals("导入2条", imported.getString("message"));
    }

    /** A zip holding middleware.db with two FRESH rows of the given model version, one with a picture. */
    private static File zipOfDb(File dir, String name, String version) throws Exception {
        // The database file stays beside the zip in dir; only its bytes go into the zip.
        File db = new File(dir, name + ".db");
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        // Row i gets ID fi, CATEGORY skui, FEATURE 0.5,0.25,i and SCORES i-1, so row 2 is f2,
        // sku2, 0.5,0.25,2 and 1.
        sql.execSQL("CREATE TABLE FRESH (ID TEXT, CATEGORY TEXT, FEATURE TEXT, SCORES INTEGER, TYPE INTEGER, VERSION TEXT)");
        sql.execSQL("CREATE TABLE PIC (FID TEXT, PATH TEXT)");
        for (int i = 1; i <= 2; i++) {
            ContentValues row = new ContentValues();
            row.put("ID", "f" + i);
            row.put("CATEGORY", "sku" + i);
            row.put("FEATURE", "0.5,0.25," + i);
            row.put("SCORES", i - 1);
            row.put("TYPE", 0);
            row.put("VERSION", version);
            sql.insert("FRESH", null, row);
        }
        ContentValues pic = new ContentValues();
        pic.put("FID", "f1");
        pic.put("PATH", "/pics/f1.jpg");
        sql.insert("PIC", null, pic);
        // Closed before its bytes are read, so everything written is in the file.
        sql.close();
        File zip = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The database goes in as the zip's single entry, named middleware.db.
            out.putNextEntry(new ZipEntry("middleware.db"));
            out.write(Files.readAllBytes(db.toPath()));
            out.closeEntry();
        }
        return zip;
    }

    @Test
    public void cameraSettingsAndDevices() throws Exception {
        host = new Host();
        // Vendor 3034, product 22136; interface class 14 is the USB video class.
        host.usb(3034, 22136, 239, 2, 14, "USB Camera");
        initialize(host, "[]");

        assertEquals("设置摄像头模式成功: USB", call(host, "setCameraMode", "[\"USB\"]").message);
        // Mode names are case-sensitive: usb is refused.
        Host.Result r = call(host, "setCameraMode", "[\"usb\"]");
        assertEquals("ERROR", r.status);
        assertEquals("不支持的摄像头模式: usb", r.message);

        // Brightness is clamped to 0..100: 150 becomes 100 and -5 becomes 0.
        assertEquals("设置亮度成功: 100", call(host, "setCameraBrightness", "[150]").message);
        assertEquals("100", call(host, "getCameraBrightness", "[]").message);
        assertEquals("设置亮度成功: 0", call(host, "setCameraBrightness", "[-5]").message);
        assertEquals("0", call(host, "getCameraBrightness", "[]").message);

        JSONArray list = new JSONArray(call(host, "getCameraList", "[]").message);
        // An automatic entry comes first, then the attached device.
        assertEquals(2, list.length());
        assertTrue(list.getJSONObject(0).getBoolean("isAuto"));
        assertEquals(22136, list.getJSONObject(1).getInt("productId"));
        assertEquals("USB Camera", list.getJSONObject(1).getString("deviceName"));

        JSONObject current = new JSONObject(call(host, "getCurrentCamera", "[]").message);
        assertTrue(current.getBoolean("isAuto"));
        // The arguments are the product id, then the vendor id.
        assertEquals("摄像头切换成功", call(host, "setCameraDevice", "[22136, 3034]").message);
        current = new JSONObject(call(host, "getCurrentCamera", "[]").message);
        assertEquals(3034, current.getInt("vendorId"));
        assertEquals("USB Camera", current.getString("deviceName"));
        assertFalse(current.getBoolean("isAuto"));
        // An unknown pair fails with ERROR, naming both ids.
        r = call(host, "setCameraDevice", "[1, 2]");
        assertEquals("ERROR", r.status);
        assertEquals("未找到指定的摄像头设备 PID:1 VID:2", r.message);

        // No camera is open, so the snapshot fails.
        r = call(host, "takeSnapshot", "[]");
        assertEquals("ERROR", r.status);
        assertEquals("摄像头未打开，无法拍照", r.message);
    }

    @Test
    public void snapshotOfTheOpenCamera() throws Exception {
        host = new Host();
        host.usb(3034, 22136, 239, 2, 14, "USB Camera");
        initialize(host, "[{\"openCamera\":true}]");
        // Retried until it succeeds, since the camera may not be open yet.
        Host.Result r = snapshotUntil(host, true);
        assertTrue(r.message, r.ok());
        JSONObject shot = new JSONObject(r.message);
        assertEquals("PNG", shot.getString("format"));
        assertEquals(640, shot.getInt("width"));
        // A PNG file starts with byte 0x89, then P.
        byte[] png = android.util.Base64.decode(shot.getString("base64Image"), android.util.Base64.DEFAULT);
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);

        // the open UVC camera is closed and the built-in one tried, which Robolectric lacks
        assertEquals("设置摄像头模式成功: ANDROID", call(host, "setCameraMode", "[\"ANDROID\"]").message);
        assertEquals("摄像头未打开，无法拍照", snapshotUntil(host, false).message);

        // after a failed opening, the rule and the device open a camera again
        assertEquals("设置摄像头模式成功: USB", call(host, "setCameraMode", "[\"USB\"]").message);
        r = snapshotUntil(host, true);
        assertTrue(r.message, r.ok());
        // Interface class 7 is the printer class, so selecting this device leaves no camera open.
        host.usb(1659, 8963, 0, 0, 7, "Label Printer");
        assertEquals("摄像头切换成功", call(host, "setCameraDevice", "[8963, 1659]").message);
        assertEquals("摄像头未打开，无法拍照", snapshotUntil(host, false).message);
        assertEquals("摄像头切换成功", call(host, "setCameraDevice", "[22136, 3034]").message);
        r = snapshotUntil(host, true);
        assertTrue(r.message, r.ok());
    }

    private Host.Result snapshotUntil(Host host, boolean ok) throws Exception {
        Host.Result r = null;
        // Up to 50 tries 100 ms apart; it returns the last result even if it never matched,
        // leaving the caller's assertion to judge.
        for (int i = 0; i < 50 && (r == null || r.ok() != ok); i++) {
            host.pause(100);
            r = call(host, "takeSnapshot", "[]");
        }
        return r;
    }

    /**
     * Empty bodies for the callbacks these tests ignore, so a subclass overrides only what it
     * watches.
     */
    private abstract static class Events implements MiddlewareEventCallback {
        @Override
        public void onInit(int exceptionCode) {
        }

        @Override
        public void onClearFeature() {
        }

        @Override
        public void onLoadProgressChange(int progress, int type) {
        }

        @Override
        public void onUnbindDevice(boolean success, int errorCode) {
        }

        @Override
        public void onPreLearn(int result) {
        }
    }
}
