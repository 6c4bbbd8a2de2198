/*
 * Checks the PlugDisplay Cordova plugin, which shows images on a second screen, first with only
 * the default display and then with an added one. Replies are JSON with a msg text and, for
 * queries, a data object. The plugin's presentation and its image view are read by reflection to
 * see which images are held and in what order, and the test polls or pauses before looking.
 */
package com.drataza.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.example.shop.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class PlugDisplayTest {

    private static JSONObject json(Host.Result r) throws Exception {
        return new JSONObject(r.message);
    }

    /**
     * Two small base64 PNG images named by colour; the test uses them only as decodable images.
     */
    private static final String RED = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEUlEQVR4nGP4z8DwH4QZYAwAR8oH+WdZbrcAAAAASUVORK5CYII=";
    private static final String BLUE = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEElEQVR4nGNgYPj/H4KhDAA/0gf5tBJPzQAAAABJRU5ErkJggg==";

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field inherited from a
        // superclass is not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void withoutSecondDisplay() throws Exception {
        Host host = new Host();
        assertEquals(1, json(host.call("PlugDisplay", "screenSize", "[]")).getJSONObject("data").getInt("size"));
        Host.Result info = host.call("PlugDisplay", "devInfo", "[]");
        assertEquals("ERROR", info.status);
        assertEquals("没有指定屏幕", json(info).getString("msg"));
        // Without a second screen, open and the image actions all report the same error text.
        assertEquals("未初始化", json(host.call("PlugDisplay", "open", "[]")).getString("msg"));
        assertEquals("未初始化", json(host.call("PlugDisplay", "showImg", "[{}]")).getString("msg"));
        assertEquals("未初始化", json(host.call("PlugDisplay", "cleanImg", "[]")).getString("msg"));
    }

    @Test
    public void showsImagesOnSecondDisplay() throws Exception {
        Host host = new Host();
        // Adds a second display described by the qualifier text; its width then reads as 480.
        host.display("w480dp-h320dp");
        assertEquals(2, json(host.call("PlugDisplay", "screenSize", "[]")).getJSONObject("data").getInt("size"));
        JSONObject second = json(host.call("PlugDisplay", "devInfo", "[]")).getJSONObject("data");
        assertEquals(480, second.getInt("width"));
        // Without an index devInfo picks the added display, whose id is not 0; index 0 selects the
        // default display.
        assertNotEquals(0, second.getInt("displayId"));
        assertEquals(0, json(host.call("PlugDisplay", "devInfo", "[0]")).getJSONObject("data").getInt("displayId"));

        assertEquals("显示成功", json(host.call("PlugDisplay", "open", "[\"#000000\"]")).getString("msg"));
        android.app.Presentation first = (android.app.Presentation) field(plugin(host), "displayTop");
        // a second open with a colour replaces the window, and the first one goes
        assertEquals("显示成功", json(host.call("PlugDisplay", "open", "[\"#000000\"]")).getString("msg"));
        assertTrue(!first.isShowing() && first != field(plugin(host), "displayTop"));
        // Red sits at 0,0 with z_index 2 and blue at 10,10 with z_index 1, both 20 by 20, so they
        // overlap.
        String red = "{\"id\":1,\"show\":true,\"x\":0,\"y\":0,\"width\":20,\"height\":20,\"z_index\":2,\"img_base64\":\"" + RED + "\"}";
        String blue = "{\"id\":2,\"show\":true,\"x\":10,\"y\":10,\"width\":20,\"height\":20,\"z_index\":1,\"img_base64\":\"" + BLUE + "\"}";
        assertEquals("发送成功", json(host.call("PlugDisplay", "showImg", "[" + red + "]")).getString("msg"));
        assertEquals("发送成功", json(host.call("PlugDisplay", "showImg", "[" + blue + "]")).getString("msg"));
        ImgRandomView view = (ImgRandomView) field(field(plugin(host), "displayTop"), "imgRandomView");
        // Drawn in ascending z_index: the red image (z 2) is painted over the blue one (z 1).
        for (int i = 0; i < 100 && ids(view).length() < 6; i++) {
            host.pause(50);
        }
        // "[2, 1]" is six characters, so the loop above waits every 50 ms, up to 100 times (5 s),
        // until both images are held.
        assertEquals("[2, 1]", ids(view));
        assertEquals(20, ((java.util.Map<Integer, Bitmap>) field(view, "bitmapCache")).get(1).getWidth());

        host.call("PlugDisplay", "showImg", "[{\"id\":1,\"show\":false}]");
        host.pause(300);
        assertEquals("[2]", ids(view));

        // a hide that comes while the show of the same id still decodes (a long base64 text)
        byte[] png = java.util.Arrays.copyOf(android.util.Base64.decode(RED, 0), 8 << 20);
        // The copy pads the PNG with zeros to 8 << 20 = 8388608 bytes, so this base64 text is
        // about 11 MB and slow to decode.
        String big = java.util.Base64.getEncoder().encodeToString(png);
        // exec does not wait, so the hide of id 5 is queued while its show may still be decoding;
        // id 5 must never appear later.
        host.exec("PlugDisplay", "showImg", "[" + red.replace("\"id\":1", "\"id\":5").replace(RED, big) + "]");
        host.exec("PlugDisplay", "showImg", "[{\"id\":5,\"show\":false}]");
        // no x and y, a zero size, bad base64: dropped, and no exception leaves the worker
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        java.util.List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Worker exceptions would reach the default handler, so it is swapped for a collector and
        // restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            host.call("PlugDisplay", "showImg", "[" + red.replace("\"id\":1", "\"id\":3").replace("\"x\":0,\"y\":0,", "") + "]");
            host.call("PlugDisplay", "showImg", "[" + red.replace("\"id\":1", "\"id\":4").replace("\"width\":20", "\"width\":0") + "]");
            host.call("PlugDisplay", "showImg", "[" + red.replace("\"id\":1", "\"id\":6").replace(RED, "A") + "]");
            // 1500 ms covers the large decode too, so the checks below also cover id 5.
            host.pause(1500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("[]", uncaught.toString());
        assertEquals("[2]", ids(view));
        // Drawing the remaining state onto a canvas the size of the screen must not throw.
        view.draw(new android.graphics.Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)));

        assertEquals("清除成功", json(host.call("PlugDisplay", "cleanImg", "[]")).getString("msg"));
        assertEquals("[]", ids(view));
        assertEquals("销毁成功", json(host.call("PlugDisplay", "destroy", "[]")).getString("msg"));
        assertEquals("显示成功", json(host.call("PlugDisplay", "open", "[]")).getString("msg"));
        assertEquals("INVALID_ACTION", host.call("PlugDisplay", "nope", "[]").status);
        assertTrue(host.call("PlugDisplay", "devInfo", "[5]").message.contains("没有指定屏幕"));
    }

    private static Object plugin(Host host) {
        // Takes the plugin instance from the web view's plugin manager, so its private fields can
        // be read.
        return host.webView.getPluginManager().getPlugin("PlugDisplay");
    }

    private static String ids(ImgRandomView view) throws Exception {
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        // The held list is read in its stored order, which the earlier check expects to follow
        // ascending z_index.
        for (JSONObject o : (java.util.List<JSONObject>) field(view, "jsonArr")) {
            ids.add(o.getInt("id"));
        }
        return ids.toString();
    }
}
