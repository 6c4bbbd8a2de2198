/*
 * Drives the UVCCameraPlugin Cordova plugin inside a Robolectric host with a simulated USB camera
 * and checks its replies action by action. call takes the Result of host.call directly; later
 * sends through exec and waits, within a time limit, for the first result on that callback. camera
 * attaches the device, scans and returns its id, so each test needing a camera goes through it.
 * Listener actions return a callback id whose results are read with host.of and host.await.
 */
package com.dratanor.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.example.shop.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UVCCameraPluginTest {
    private static final String F = "UVCCameraPlugin";
    private final Host host = new Host();

    private Host.Result call(String action, String args) {
        return host.call(F, action, args);
    }

    private Host.Result later(String action, String args, long ms) {
        // Waits for one result on the callback id exec returns, for at most ms milliseconds.
        return host.await(host.exec(F, action, args), 1, ms).get(0);
    }

    private void assertError(String message, Host.Result r) {
        assertEquals("ERROR", r.status);
        assertEquals(message, r.message);
    }

    /** Attaches a camera, scans and connects it; returns its id. */
    private String camera() throws Exception {
        // Attaches a USB device with vendor id 3034, product id 22136 and the name "USB Camera";
        // the other numbers are passed as they stand.
        host.usb(3034, 22136, 239, 2, 14, "USB Camera");
        JSONArray cams = new JSONArray(later("scanDevices", "[]", 5000).message);
        assertEquals(1, cams.length());
        JSONObject cam = cams.getJSONObject(0);
        // The scan leaves the camera connected at a 640x480 preview size, so tests start from a
        // connected camera.
        assertTrue(cam.getBoolean("isConnected"));
        assertEquals(640, cam.getJSONObject("previewSize").getInt("width"));
        assertEquals(480, cam.getJSONObject("previewSize").getInt("height"));
        assertEquals(3034, cam.getJSONObject("usbDevice").getInt("vendorId"));
        return cam.getString("deviceId");
    }

    private static boolean previewing() {
        // Detects a running preview by a live thread named UVC-preview among all threads of the
        // process.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("UVC-preview"));
    }

    private List<String> states(int listener) throws Exception {
        List<String> states = new ArrayList<>();
        for (Host.Result r : host.of(listener)) {
            // Each listener result carries a JSON object whose state field is collected in arrival
            // order.
            states.add(new JSONObject(r.message).getString("state"));
        }
        return states;
    }

    @Test
    public void withoutCameraOrWithWrongId() throws Exception {
        // Without any device the scan returns an empty array, and each action on the unknown id 7
        // fails with its own message.
        assertEquals("[]", later("scanDevices", "[]", 5000).message);
        assertError("摄像头连接失败", later("connectCamera", "[\"7\"]", 5000));
        assertError("摄像头未找到: 7", call("getCameraInfo", "[\"7\"]"));
        assertError("摄像头未连接", call("getSupportedResolutions", "[\"7\"]"));
        assertEquals("[]", call("getSupportedSizes", "[\"7\"]").message);
        assertError("预览尺寸设置失败", call("setPreviewSize", "[\"7\", 640, 480]"));
        assertError("摄像头未连接，无法启动预览", call("startPreview", "[\"7\"]"));
        assertError("拍照失败: 摄像头未找到", later("takePicture", "[\"7\"]", 5000));
        assertError("获取NV21数据失败: 摄像头未找到", later("captureNV21Data", "[\"7\"]", 5000));
        assertEquals("摄像头未找到", call("checkCameraStatus", "[\"7\"]").message);

        String id = camera();
        // Id 7 stays unknown even with a camera attached.
        assertError("摄像头未找到: 7", call("getCameraInfo", "[\"7\"]"));
        // connected but not previewing: a capture is refused at once
        assertError("拍照失败: 预览未开始", later("takePicture", "[\"" + id + "\"]", 5000));
        assertError("获取NV21数据失败: 预览未开始", later("captureNV21Data", "[\"" + id + "\"]", 5000));
        File file = new File(Host.app().getCacheDir(), "none.jpg");
        assertError("保存图片失败: 预览未开始", later("takePictureToFile", "[\"" + id + "\", \"" + file + "\"]", 5000));
        assertFalse(file.exists());
        // A zero width is refused even on a connected camera.
        assertError("预览尺寸设置失败", call("setPreviewSize", "[\"" + id + "\", 0, 480]"));
        assertEquals("摄像头连接成功", later("connectCamera", "[\"" + id + "\"]", 5000).message);
        assertEquals("预览开始成功", call("startPreview", "[\"" + id + "\"]").message);
        host.pause(300);
        assertTrue(previewing());
        // release closes a previewing camera
        assertEquals("资源释放成功", call("release", "[]").message);
        assertFalse(previewing());
        // After release the manager is gone, so even listing and scanning fail.
        assertError("摄像头管理器未初始化", call("getAllCameras", "[]"));
        assertError("摄像头管理器未初始化", call("scanDevices", "[]"));
    }

    @Test
    public void cameraJobs() throws Exception {
        // The listeners are set before the camera appears, so the connected state is among their
        // results.
        int states = host.exec(F, "setStateListener", "[]");
        int errors = host.exec(F, "setErrorListener", "[]");
        String id = camera();
        String arg = "[\"" + id + "\"]";
        assertEquals("摄像头连接成功", later("connectCamera", arg, 5000).message);
        JSONObject info = new JSONObject(call("getCameraInfo", arg).message);
        assertEquals(id, info.getString("deviceId"));
        assertEquals(22136, info.getJSONObject("usbDevice").getInt("productId"));
        assertEquals(1, new JSONArray(call("getAllCameras", "[]").message).length());
        assertEquals(id, new JSONArray(call("getConnectedCameras", "[]").message).getJSONObject(0).getString("deviceId"));
        String sizes = call("getSupportedResolutions", arg).message;
        assertTrue(sizes, sizes.contains("{\"width\":640,\"height\":480}"));
        assertEquals(sizes, call("getSupportedSizes", arg).message);

        assertEquals("预览开始成功", call("startPreview", arg).message);
        // The first two states are connected and previewing, as the final check confirms; the
        // repeated connect adds none.
        assertEquals(2, host.await(states, 2, 3000).size());
        // 1000x1000 is not among the supported sizes, so a start with it is refused.
        assertError("分辨率 1000x1000 不被支持", call("startPreview", "[\"" + id + "\", {\"width\":1000,\"height\":1000}]"));
        JSONObject nv21 = new JSONObject(later("captureNV21Data", arg, 5000).message);
        // NV21 holds a full-size luma plane plus half as many bytes of chroma: 640*480*3/2 =
        // 460800 bytes, both as reported and as decoded from base64.
        assertEquals(640 * 480 * 3 / 2, nv21.getInt("size"));
        assertEquals(640 * 480 * 3 / 2, Base64.decode(nv21.getString("data"), 0).length);
        assertEquals("预览尺寸设置成功", call("setPreviewSize", "[\"" + id + "\", 320, 240]").message);
        host.pause(100);

        JSONObject pic = new JSONObject(later("takePicture", "[\"" + id + "\", {\"quality\":80}]", 5000).message);
        assertTrue(pic.getString("base64").startsWith("data:image/jpeg;base64,/9j/"));
        assertEquals(320, pic.getInt("width"));
        assertEquals(240, pic.getInt("height"));
        assertTrue(new JSONObject(later("getPreviewImage", arg, 5000).message).getString("base64")
                .startsWith("data:image/jpeg;base64,/9j/"));
        File file = new File(Host.app().getCacheDir(), "uvc/photo.jpg");
        assertEquals("图片保存成功: " + file, later("takePictureToFile", "[\"" + id + "\", \"" + file + "\"]", 5000).message);
        // The reply may come before the file is written, so this polls up to 300 times every 10
        // ms, about 3 s, for a non-empty file.
        for (int i = 0; i < 300 && file.length() == 0; i++) {
            host.pause(10);
        }
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        int frames = host.exec(F, "setFrameDataListener", arg);
        List<Host.Result> got = host.await(frames, 3, 3000);
        assertEquals(3, got.size());
        JSONObject f0 = new JSONObject(got.get(0).message);
        // The latest result keeps the callback open for more frames.
        assertTrue(got.get(2).keep);
        // Frames follow the new size: 320*240*3/2 = 115200 bytes.
        assertEquals(320 * 240 * 3 / 2, f0.getInt("dataSize"));
        // Different samples in the first and third frames show the frames are live, not one
        // repeated buffer.
        assertNotEquals(f0.getString("sampleData"), new JSONObject(got.get(2).message).getString("sampleData"));
        assertEquals("帧数据监听器已移除", call("removeFrameDataListener", arg).message);
        // The first pause lets frames already in flight arrive; the count must then stay fixed
        // over the next 300 ms.
        host.pause(100);
        int count = host.of(frames).size();
        host.pause(300);
        assertEquals(count, host.of(frames).size());

        String status = call("checkCameraStatus", arg).message;
        assertTrue(status, status.contains("连接状态: 已连接") && status.contains("预览状态: 已开始")
                && status.contains("预览尺寸: 320x240"));
        assertEquals("预览停止成功", call("stopPreview", arg).message);
        host.pause(200);
        assertEquals("摄像头断开成功", later("disconnectCamera", arg, 5000).message);
        host.pause(200);
        assertEquals("[]", call("getConnectedCameras", "[]").message);
        assertTrue(call("checkCameraStatus", arg).message.contains("连接状态: 未连接"));
        List<String> seen = states(states);
        // Only the first four states are checked, in order, so later ones do not break the test.
        assertEquals(seen.toString(), List.of("connected", "previewing", "stopped", "disconnected"), seen.subList(0, 4));
        assertTrue(host.of(errors).isEmpty());
    }
}
