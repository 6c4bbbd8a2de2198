/*
 * The plugin opens end A by path under the type key "a", and the test reads and writes end B
 * through plain file streams. setUp makes a fresh pair, streams and Host for each test. tearDown
 * closes the device, the streams and socat before deleting the links. Helpers turn single-quoted
 * JSON into argument arrays, pull the bytes the plugin wrote, and push bytes in while polling the
 * plugin's pending count, so each read check starts once the data is cached.
 */
package com.plugin.SerialPortPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.shop.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The plugin opens one end of a socat pty pair; the test reads and writes the other end. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortPluginTest {

    private static final String P = "SerialPortPlugin";
    private File dir;
    private String a;
    private Process socat;
    private FileInputStream bIn;
    private FileOutputStream bOut;
    private Host host;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("serial").toFile();
        a = dir + "/A";
        File b = new File(dir, "B");
        // raw and echo=0 pass bytes unchanged and never echo them back; link= gives each end a
        // fixed path.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
                .redirectErrorStream(true).start();
        // Waits up to 500 rounds of 10 ms for both links; if they never appear, opening B below
        // throws.
        for (int i = 0; i < 500 && !(new File(a).exists() && b.exists()); i++) {
            Thread.sleep(10);
        }
        bIn = new FileInputStream(b);
        bOut = new FileOutputStream(b);
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        // Closes "a" even when the test already did; the answer is not checked, and the pause lets
        // the close run before B's streams go.
        host.exec(P, "closeDevice", "[{\"type\":\"a\"}]");
        host.pause(100);
        bIn.close();
        bOut.close();
        socat.destroy();
        socat.waitFor();
        new File(dir, "A").delete();
        new File(dir, "B").delete();
        // Deleted last, since a directory must be empty to be deleted.
        dir.delete();
    }

    private String args(String json) {
        // E.g. "{'type':'a'}" becomes [{"type":"a"}], and "" becomes [].
        return "[" + json.replace('\'', '"') + "]";
    }

    private Host.Result call(String action, String json) {
        return host.call(P, action, args(json));
    }

    private static String code(Host.Result r) throws Exception {
        assertFalse(r.ok());
        return new JSONObject(r.message).getString("errorCode");
    }

    private void open() {
        assertTrue(call("openDevice", "{'type':'a','dev':'" + a + "','baudrate':9600}").ok());
    }

    /** Bytes the plugin sent to the other end. */
    private byte[] take(int n) throws Exception {
        // Waits up to 3 s, then returns what is there, maybe fewer than n bytes, so a short answer
        // fails the array check instead of hanging.
        for (int i = 0; i < 300 && bIn.available() < n; i++) {
            Thread.sleep(10);
        }
        byte[] got = new byte[Math.min(n, bIn.available())];
        bIn.read(got);
        return got;
    }

    /** Sends bytes from the other end and waits until the plugin has cached them. */
    private void send(byte[] data) throws Exception {
        bOut.write(data);
        // Stops once the count equals data.length, compared as text; the cache must be empty
        // beforehand, or the counts never match and it gives up after 300 rounds.
        for (int i = 0; i < 300 && !call("getPendingDataCount", "{'type':'a'}").message.equals("" + data.length); i++) {
            host.pause(10);
        }
    }

    @Test
    public void openWriteReadListenHexAndClose() throws Exception {
        open();
        assertEquals("DEVICE_ALREADY_OPEN", code(call("openDevice", "{'type':'a','dev':'" + a + "','baudrate':9600}")));
        assertEquals("IO_EXCEPTION", code(call("openDevice", "{'type':'c','dev':'" + dir + "/nope','baudrate':9600}")));
        assertEquals("INVALID_PARAMS", code(host.call(P, "openDevice", "[]")));

        // The message is hex: 48690dff sends the four bytes 0x48 0x69 0x0d 0xff.
        assertTrue(call("write", "{'type':'a','message':'48690dff'}").ok());
        assertArrayEquals(new byte[] {0x48, 0x69, 0x0d, (byte) 0xff}, take(4));

        assertEquals("NO_DATA", code(call("read", "{'type':'a'}")));
        send("hello".getBytes());
        // 1 while data is cached, 0 once read has drained it.
        assertEquals("1", call("getCacheStatus", "{'type':'a'}").message);
        assertEquals("hello", call("read", "{'type':'a'}").message);
        assertEquals("0", call("getCacheStatus", "{'type':'a'}").message);

        send(new byte[] {1, 2, (byte) 0xff});
        // listen answers with binary data, which Host shows as arraybuffer: followed by its
        // encoded text.
        assertEquals("arraybuffer:AQL/", call("listen", "{'type':'a'}").message);

        // With no hex field, hex mode turns on and reads come back as hex: AB is 0x41 0x42, read
        // as 4142.
        assertTrue(call("setHex", "{'type':'a'}").ok());
        send("AB".getBytes());
        assertEquals("4142", call("read", "{'type':'a'}").message);
        assertTrue(call("getDeviceInfo", "{'type':'a'}").message.contains("hexMode=true"));
        assertTrue(call("setHex", "{'type':'a','hex':false}").ok());
        assertTrue(call("getDeviceInfo", "{'type':'a'}").message.contains("hexMode=false"));
        assertEquals("DEVICE_NOT_FOUND", code(call("setHex", "{'type':'z'}")));
        assertEquals("DEVICE_NOT_FOUND", code(call("getDeviceInfo", "{'type':'z'}")));

        send("xyz".getBytes());
        assertTrue(call("clearDataBuffer", "{'type':'a'}").ok());
        assertEquals("0", call("getPendingDataCount", "{'type':'a'}").message);
        // An unknown type counts -1 rather than failing.
        assertEquals("-1", call("getPendingDataCount", "{'type':'z'}").message);

        assertEquals("a", call("getOpenDevices", "").message);
        assertEquals("1", call("getDeviceCount", "").message);
        assertTrue(call("closeDevice", "{'type':'a'}").ok());
        assertEquals("DEVICE_NOT_FOUND", code(call("closeDevice", "{'type':'a'}")));
        assertEquals("DEVICE_NOT_FOUND", code(call("write", "{'type':'a','message':'00'}")));
        assertEquals("0", call("getDeviceCount", "").message);
    }

    @Test
    public void sendAndWaitCheckPortAndDevices() throws Exception {
        open();
        // exec rather than call, so the test can answer while the plugin waits; 3f arrives at B as
        // "?".
        int ask = host.exec(P, "sendDataAndWaitResponse", args("{'type':'a','message':'3f','timeout':1000}"));
        assertArrayEquals("?".getBytes(), take(1));
        bOut.write("OK".getBytes());
        assertEquals("OK", host.await(ask, 1, 3000).get(0).message);

        assertTrue(call("setHex", "{'type':'a'}").ok());
        ask = host.exec(P, "sendDataAndWaitResponse", args("{'type':'a','message':'3f'}"));
        take(1);
        bOut.write(new byte[] {0x06});
        assertEquals("06", host.await(ask, 1, 3000).get(0).message);

        // Nothing answers within 200 ms, so this one times out.
        assertEquals("TIMEOUT", code(call("sendDataAndWaitResponse", "{'type':'a','message':'3f','timeout':200}")));
        assertEquals("DEVICE_NOT_FOUND", code(call("sendDataAndWaitResponse", "{'type':'z','message':'3f'}")));
        assertEquals("INVALID_PARAMS", code(call("sendDataAndWaitResponse", "{'type':'a','message':''}")));

        // checkPort gives 2 with OK for an existing path, and 1 with a failure for a missing one.
        Host.Result port = call("checkPort", "{'dev':'" + a + "'}");
        assertTrue(port.ok());
        assertEquals("2", port.message);
        port = call("checkPort", "{'dev':'" + dir + "/nope'}");
        assertFalse(port.ok());
        assertEquals("1", port.message);

        String devices = call("getDevices", "").message;
        // Paths are separated by ';' and an empty answer means none; each must be under /dev/ and
        // exist.
        for (String path : devices.isEmpty() ? new String[0] : devices.split(";")) {
            assertTrue(path, path.startsWith("/dev/") && new File(path).exists());
        }
    }
}
