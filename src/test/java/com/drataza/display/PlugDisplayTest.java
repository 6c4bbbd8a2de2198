package com.drataza.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import com.example.shop.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlugDisplayTest {

    private static JSONObject json(Host.Result r) throws Exception {
        return new JSONObject(r.message);
    }

    private static String png(int color) {
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static Object field(Object o, String name) throws Exception {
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
        assertEquals("未初始化", json(host.call("PlugDisplay", "open", "[]")).getString("msg"));
        assertEquals("未初始化", json(host.call("PlugDisplay", "showImg", "[{}]")).getString("msg"));
        assertEquals("未初始化", json(host.call("PlugDisplay", "cleanImg", "[]")).getString("msg"));
    }

    @Test
    public void showsImagesOnSecondDisplay() throws Exception {
        Host host = new Host();
        host.display("w480dp-h320dp");
        assertEquals(2, json(host.call("PlugDisplay", "screenSize", "[]")).getJSONObject("data").getInt("size"));
        JSONObject second = json(host.call("PlugDisplay", "devInfo", "[]")).getJSONObject("data");
        assertEquals(480, second.getInt("width"));
        assertNotEquals(0, second.getInt("displayId"));
        assertEquals(0, json(host.call("PlugDisplay", "devInfo", "[0]")).getJSONObject("data").getInt("displayId"));

        assertEquals("显示成功", json(host.call("PlugDisplay", "open", "[\"#000000\"]")).getString("msg"));
        String red = "{\"id\":1,\"show\":true,\"x\":0,\"y\":0,\"width\":20,\"height\":20,\"z_index\":2,\"img_base64\":\"" + png(Color.RED) + "\"}";
        String blue = "{\"id\":2,\"show\":true,\"x\":10,\"y\":10,\"width\":20,\"height\":20,\"z_index\":1,\"img_base64\":\"" + png(Color.BLUE) + "\"}";
        assertEquals("发送成功", json(host.call("PlugDisplay", "showImg", "[" + red + "]")).getString("msg"));
        assertEquals("发送成功", json(host.call("PlugDisplay", "showImg", "[" + blue + "]")).getString("msg"));
        host.pause(300);

        Object plugin = host.webView.getPluginManager().getPlugin("PlugDisplay");
        ImgRandomView view = (ImgRandomView) field(field(plugin, "displayTop"), "imgRandomView");
        assertEquals(Color.RED, draw(view).getPixel(15, 15));
        assertEquals(Color.BLUE, draw(view).getPixel(25, 25));

        host.call("PlugDisplay", "showImg", "[{\"id\":1,\"show\":false}]");
        host.pause(300);
        assertEquals(Color.BLUE, draw(view).getPixel(15, 15));
        assertEquals(0, draw(view).getPixel(5, 5));

        assertEquals("清除成功", json(host.call("PlugDisplay", "cleanImg", "[]")).getString("msg"));
        assertEquals(0, draw(view).getPixel(25, 25));
        assertEquals("销毁成功", json(host.call("PlugDisplay", "destroy", "[]")).getString("msg"));
        assertEquals("显示成功", json(host.call("PlugDisplay", "open", "[]")).getString("msg"));
        assertEquals("INVALID_ACTION", host.call("PlugDisplay", "nope", "[]").status);
        assertTrue(host.call("PlugDisplay", "devInfo", "[5]").message.contains("没有指定屏幕"));
    }

    private static Bitmap draw(ImgRandomView view) {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }
}
