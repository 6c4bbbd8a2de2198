/*
 * Exercises the printer actions of welvoVel_2 over USB, Bluetooth and TCP under Robolectric. Each
 * test attaches fake devices through Host and calls actions by name with JSON arguments. It then
 * checks the answers and the bytes that reach the shadow USB connection, the shadow Bluetooth
 * socket or a real loopback server. The plugin keeps its USB driver and Bluetooth printer in
 * static fields that outlive a call, so the tests read them directly and reset the Bluetooth one
 * first.
 */
package welvoVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.drataza.android.connection.usb.UsbDriver;
import com.example.shop.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class WelvoVelTest {
    private static final String F = "welvoVel_2";

    /**
     * Reads only what is already buffered, as upper-case two-digit hex, so it never blocks. Each
     * read drains the stream, so a later call shows only new bytes, and "" means nothing was
     * written since the last read.
     */
    private static String hex(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        while (in.available() > 0) {
            sb.append(String.format("%02X", in.read()));
        }
        return sb.toString();
    }

    private static String line(Host.Result r) {
        return r.status + " " + r.message;
    }

    /**
     * Reaches the private connection inside the plugin's static driver by reflection, so the test
     * can read the bytes sent and feed in a reply through the Robolectric shadow.
     */
    private static UsbDeviceConnection connection() throws Exception {
        Field f = UsbDriver.class.getDeclaredField("mConnection");
        f.setAccessible(true);
        return (UsbDeviceConnection) f.get(welvoVel_2.mUsbDriver);
    }

    @Test
    public void usbListConnectPrintAndCommand() throws Exception {
        Host host = new Host();
        UsbDevice device = host.usb(1155, 22304, 0, 0, 7, "Printer");
        // printerList takes a JSON string inside the array, unlike print, which takes an object.
        // It answers with a JSON array of the attached devices.
        JSONObject p = new JSONArray(host.call(F, "printerList", "[\"{\\\"type\\\":\\\"usb\\\"}\"]").message).getJSONObject(0);
        assertEquals(1155, p.getInt("vendorId"));
        assertEquals(22304, p.getInt("productId"));
        assertEquals("Printer", p.getString("productName"));
        assertEquals(7, p.getInt("interfaceClass"));

        // printConnect opens the device and answers
        String connect = "[\"{\\\"type\\\":\\\"usb\\\",\\\"vendorId\\\":%d,\\\"productId\\\":22304}\"]";
        assertEquals("ERROR connect failed", line(host.call(F, "printConnect", String.format(connect, 9))));
        assertEquals("OK {\"code\":\"200\"}", line(host.call(F, "printConnect", String.format(connect, 1155))));
        assertEquals(0, welvoVel_2.mUsbDriver.getUsbDevIndex(device));
        assertTrue(welvoVel_2.mUsbDriver.isConnected());
        UsbDeviceConnection conn = connection();

        String print = "[{\"printerType\":\"usb\",\"vendorId\":%d,\"productId\":22304,\"printStr\":\"1B40414243\"}]";
        // another call while the print waits its turn: each call gets its own answer
        int c;
        // Holds the plugin object's lock while the print is started and printerList is called.
        // printerList must still answer, and the print's single answer is collected after the lock
        // is released.
        synchronized (host.webView.getPluginManager().getPlugin(F)) {
            c = host.exec(F, "print", String.format(print, 1155));
            assertEquals(1155, new JSONArray(host.call(F, "printerList", "[\"{\\\"type\\\":\\\"usb\\\"}\"]").message).getJSONObject(0).getInt("vendorId"));
        }
        assertEquals("{\"code\":\"200\"}", host.await(c, 1, 5000).get(0).message);
        assertEquals("1B40414243", hex(shadowOf(conn).getOutgoingDataStream()));
        // The print reused the connection opened by printConnect.
        assertEquals(conn, connection());
        assertEquals("usb device not found", host.call(F, "print", String.format(print, 9)).message);

        String cmd = "[{\"vendorId\":1155,\"productId\":22304,\"commandHex\":\"%s\",\"timeoutMs\":%d}]";
        assertEquals("empty commandHex", host.call(F, "usbCommand", String.format(cmd, "", 50)).message);
        // "104" has an odd length and is refused, not truncated.
        assertEquals("invalid hex length", host.call(F, "usbCommand", String.format(cmd, "104", 50)).message);
        // Nothing answers within 50 ms, yet the command bytes were still written, as the next line
        // checks.
        Host.Result r = host.call(F, "usbCommand", String.format(cmd, "100401", 50));
        assertEquals("ERROR usb read timeout", r.status + " " + r.message);
        assertEquals("100401", hex(shadowOf(conn).getOutgoingDataStream()));

        // the device answers a full read buffer: bytes 0 to 255, four times
        c = host.exec(F, "usbCommand", String.format(cmd, "100402", 3000));
        byte[] reply = new byte[1024];
        for (int i = 0; i < reply.length; i++) {
            reply[i] = (byte) i;
        }
        long end = System.currentTimeMillis() + 3000;
        // Retries every 5 ms while the shadow refuses the incoming data with
        // IllegalStateException, and fails once the 3 s deadline has passed.
        while (true) {
            try {
                shadowOf(conn).writeIncomingData(reply);
                break;
            } catch (IllegalStateException e) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(5);
            }
        }
        JSONObject got = new JSONObject(host.await(c, 1, 5000).get(0).message);
        assertEquals("200", got.getString("code"));
        String data = got.getString("dataHex");
        // 1024 bytes give 2048 hex characters; the last byte, index 1023, is 255, so the data ends
        // FDFEFF.
        assertEquals(2048, data.length());
        assertTrue(data.startsWith("000102030405060708090A0B0C0D0E0F10"));
        assertTrue(data.endsWith("FDFEFF"));

        // without permission the driver asks for it and the job stops
        shadowOf((UsbManager) Host.app().getSystemService(Context.USB_SERVICE))
                .revokePermission(device, Host.app().getPackageName());
        assertEquals("usb device has no permission or not attached", host.call(F, "print", String.format(print, 1155)).message);

        r = host.call(F, "nope", "[]");
        assertEquals("ERROR error", r.status + " " + r.message);
    }

    @Test
    public void bluetoothListAndPrint() throws Exception {
        // Clearing the static printer makes this test start without a connected Bluetooth printer.
        welvoVel_2.bluetoothPrinter = null;
        Host host = new Host();
        String list = "[\"{\\\"type\\\":\\\"bluetooth\\\"}\"]";
        Host.Result r = host.call(F, "printerList", list);
        assertEquals("ERROR", r.status);
        // Until host.bluetooth sets up a device, listing is refused for the missing Bluetooth
        // permission; after it, a disabled adapter gives its own error.
        assertEquals("Missing permission for android.permission.BLUETOOTH", new JSONObject(r.message).getString("error"));

        BluetoothDevice device = host.bluetooth("00:11:22:33:44:55", "BT Printer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        r = host.call(F, "printerList", list);
        assertEquals("Device not enabled Bluetooth!", new JSONObject(r.message).getString("error"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        JSONObject p = new JSONArray(host.call(F, "printerList", list).message).getJSONObject(0);
        assertEquals("00:11:22:33:44:55", p.getString("address"));
        assertEquals("BT Printer", p.getString("productName"));

        String print = "[{\"printerType\":\"bluetooth\",\"printerName\":\"%s\",\"printStr\":\"%s\"}]";
        // printerName "Printer" is enough to select the device named "BT Printer", while "Nope"
        // below finds none.
        assertEquals("{\"code\":\"200\"}", host.call(F, "print", String.format(print, "Printer", "1B404142")).message);
        // Relies on the shadow device giving back the socket the plugin wrote to, whatever UUID is
        // asked for.
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        assertEquals("1B404142", hex(sink));
        assertTrue(welvoVel_2.bluetoothPrinter.isConnected());
        assertEquals("invalid hex printStr for bluetooth", host.call(F, "print", String.format(print, "Printer", "1B4")).message);
        assertEquals("bluetooth device not found", host.call(F, "print", String.format(print, "Nope", "1B40")).message);
        assertEquals("", hex(sink));
    }

    @Test
    public void tcpProbeAndPrint() throws Exception {
        Host host = new Host();
        host.pref("PrinterTcpPrefix", "127.0.0.");
        int c = host.exec(F, "printerList", "[\"{\\\"type\\\":\\\"tcp\\\"}\"]");
        String tcp = "[{\"printerType\":\"tcp\",\"printerName\":\"127.0.0.1\",\"printStr\":\"%s\"}]";
        // while the probe runs: nothing listens on 9100, and the payload is not hex
        assertTrue(host.call(F, "print", String.format(tcp, "1B40")).message.startsWith("Unable to connect to TCP device"));
        // A listener on port 9100 is now up, so this ERROR comes from the non-hex payload, not
        // from the connection.
        try (ServerSocket server = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.1"))) {
            assertEquals("ERROR", host.call(F, "print", String.format(tcp, "1BXY")).status);
        }
        String found = host.await(c, 1, 20000).get(0).message;
        // every loopback address answers; nothing outside the prefix is probed
        assertTrue(found, found.matches("(127\\.0\\.0\\.\\d+;)+") && found.startsWith("127.0.0.1;"));

        try (ServerSocket server = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.1"))) {
            // Both timeouts make a failing plugin end the test after 5 s instead of hanging it.
            server.setSoTimeout(5000);
            // The call can answer before accept because the connection waits in the server's
            // backlog of one.
            Host.Result r = host.call(F, "print", "[{\"printerType\":\"tcp\",\"printerName\":\"127.0.0.1\",\"printStr\":\"1B40414243\"}]");
            assertEquals("{\"code\":\"200\"}", r.message);
            try (Socket s = server.accept()) {
                s.setSoTimeout(5000);
                // readAllBytes returns only at end of stream, so this passes only if the plugin
                // closes the socket after writing.
                byte[] got = s.getInputStream().readAllBytes();
                assertEquals("1B40414243", hex(new java.io.ByteArrayInputStream(got)));
            }
        }
    }
}
