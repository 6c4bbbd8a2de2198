/*
 * Runs a real Cordova activity under Robolectric and calls its plugins the way the JavaScript
 * bridge does, keeping every plugin result for tests to read. The constructor reaches the web
 * view's message queue by reflection and selects a bridge mode of its own. That mode pops each
 * encoded batch and turns it into Result entries through unpack, add and payload. exec numbers
 * each call and records its callback id, so add can map a result back to its call, and await, of
 * and call read the shared results list. Waiting methods keep idling the main looper, since work
 * posted there runs only then.
 */
package com.example.shop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.mitator.serverapp.SFServerService;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Cordova host as the runner and the tests use it: the real CordovaActivity, plugin calls
 * made through the PluginManager as the JS bridge makes them, and every plugin result read off
 * Cordova's NativeToJsMessageQueue by a bridge mode of its own.
 */
public class Host {

    /** One plugin result as it reached the message queue. */
    public static class Result {
        /**
         * Number exec gave the call; it is 0 when the callback id did not come from exec, since
         * exec counts from 1.
         */
        public final int call;
        public final String name;
        public final String status;
        /**
         * True when the plugin kept its callback for more results, as listeners do.
         */
        public final boolean keep;
        public final String message;

        Result(int call, String name, String status, boolean keep, String message) {
            this.call = call;
            this.name = name;
            this.status = status;
            this.keep = keep;
            this.message = message;
        }

        public boolean ok() {
            return "OK".equals(status);
        }

        @Override
        public String toString() {
            return "#" + call + " " + name + " " + status + (keep ? " keep " : " ") + message;
        }
    }

    public final CordovaActivity activity;
    public final CordovaWebView webView;
    /**
     * Filled on whichever thread delivers results; iterate it only inside synchronized (results).
     */
    public final List<Result> results = Collections.synchronizedList(new ArrayList<>());
    /**
     * Both maps are guarded by this Host's monitor, since exec and add can run on different
     * threads.
     */
    private final Map<String, Integer> callOfId = new HashMap<>();
    private final Map<Integer, String> nameOfCall = new HashMap<>();
    private final Set<BluetoothDevice> bonded = new HashSet<>();
    private PrintStream out;
    private int calls;

    public Host() {
        // The recognition service app, installed as the system would have it for bindService.
        Intent server = new Intent().setComponent(new ComponentName("com.mitator.serverapp", SFServerService.class.getName()));
        // Done before the activity is built, so a bind made while plugins start resolves to this
        // binder.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(server, server.getComponent(), new SFServerService().onBind(server));
        activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        activity.loadUrl("file:///android_asset/www/index.html");
        try {
            // appView and the queue are private fields; if either is missing, construction fails
            // with IllegalStateException.
            Field f = CordovaActivity.class.getDeclaredField("appView");
            f.setAccessible(true);
            webView = (CordovaWebView) f.get(activity);
            Field q = webView.getClass().getDeclaredField("nativeToJsMessageQueue");
            q.setAccessible(true);
            NativeToJsMessageQueue queue = (NativeToJsMessageQueue) q.get(webView);
            queue.addBridgeMode(new NativeToJsMessageQueue.BridgeMode() {
                @Override
                public void onNativeToJsMessageAvailable(NativeToJsMessageQueue queue) {
                    String packed;
                    // One pop can hold several length-prefixed messages; unpack stops at a '*',
                    // and popping until null collects what that batch left.
                    while ((packed = queue.popAndEncode(false)) != null) {
                        unpack(packed);
                    }
                }
            });
            Field modes = NativeToJsMessageQueue.class.getDeclaredField("bridgeModes");
            modes.setAccessible(true);
            // addBridgeMode appends, so the last index is the new mode; selecting it routes every
            // later message here.
            queue.setBridgeMode(((List<?>) modes.get(queue)).size() - 1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Runs what page load and plugin start-up posted to the main looper before any exec.
        idle();
    }

    /** Prints each result as it arrives. */
    public Host printTo(PrintStream out) {
        this.out = out;
        return this;
    }

    /** Calls a plugin as cordova.exec does; returns the call's number. */
    public int exec(String feature, String action, String args) {
        int call;
        String id;
        synchronized (this) {
            // Numbers start at 1, and the callback id is the feature plus the number, e.g.
            // WebSocketPlugin4 for call 4.
            call = ++calls;
            id = feature + call;
            callOfId.put(id, call);
            nameOfCall.put(call, feature + "." + action);
        }
        webView.getPluginManager().exec(feature, action, id, args);
        // Results the action posted to the main looper arrive before exec returns; later ones need
        // await or pause.
        idle();
        return call;
    }

    /** Calls a plugin and returns its first result, waiting up to five seconds for it. */
    public Result call(String feature, String action, String args) {
        int call = exec(feature, action, args);
        // get(0) throws IndexOutOfBoundsException when nothing arrived within five seconds.
        return await(call, 1, 5000).get(0);
    }

    /** Waits up to ms for the call to have count results; returns those it has. */
    public List<Result> await(int call, int count, long ms) {
        // Polls every 10 ms through pause, which idles the main looper; on timeout it returns what
        // it has, maybe fewer than count or none, without throwing.
        long end = System.currentTimeMillis() + ms;
        List<Result> got;
        while ((got = of(call)).size() < count && System.currentTimeMillis() < end) {
            pause(10);
        }
        return got;
    }

    public List<Result> of(int call) {
        List<Result> got = new ArrayList<>();
        // A synchronized list must be locked while it is iterated, or a concurrent add can break
        // the loop.
        synchronized (results) {
            for (Result r : results) {
                if (r.call == call) {
                    got.add(r);
                }
            }
        }
        return got;
    }

    /** Lets the main looper and other threads run for ms. */
    public void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            try {
                // Sleeps the time left, clamped to 1..10 ms, so the looper is idled at least every
                // 10 ms; with 3 ms left it sleeps 3.
                Thread.sleep(Math.min(10, Math.max(1, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            idle();
        } while (System.currentTimeMillis() < end);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void pref(String name, String value) {
        webView.getPreferences().set(name, value);
    }

    /** Attaches a USB device with permission granted: one interface with bulk OUT and IN. */
    public UsbDevice usb(int vendor, int product, int devClass, int devSubclass, int ifClass, String name) {
        UsbManager manager = (UsbManager) app().getSystemService(android.content.Context.USB_SERVICE);
        UsbInterface usbInterface = new UsbInterface(0, 0, name, ifClass, 0, 0);
        // 0x01 is the OUT endpoint and 0x81 the IN endpoint, bit 7 giving the direction.
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, name, 0, 0);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        // Numbered from the devices already attached plus two: the first device gets
        // /dev/bus/usb/001/002, the next 003.
        String path = "/dev/bus/usb/001/" + String.format("%03d", manager.getDeviceList().size() + 2);
        UsbDevice device = new UsbDevice.Builder(path, vendor, product, devClass, devSubclass, 0,
                "maker", name, "1.0", new UsbConfiguration[] {configuration}, "SN" + product,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN" + product;
                    }
                });
        // true grants permission, so a plugin can open the device without asking.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Bluetooth on, BLUETOOTH granted, and a bonded device. */
    public BluetoothDevice bluetooth(String address, String name) {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // setBondedDevices replaces the whole list, so the set keeps devices from earlier calls
        // bonded.
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** Puts grams on the scale stand-in; stable is the flag it reports (1 at rest, 0 settling). */
    public void scale(int grams, int stable) {
        com.sunmi.scalelibrary.ScaleManager.setLoad(grams, stable);
    }

    /** Adds a secondary display. */
    public int display(String qualifiers) {
        // Idling lets display callbacks posted to the main looper run before the id is returned.
        int id = ShadowDisplayManager.addDisplay(qualifiers);
        idle();
        return id;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void unpack(String packed) {
        // Each entry is "<length> <message>": in "11 S11 WS3 sok" the 11 before the space takes
        // the next 11 chars, "S11 WS3 sok", and i ends at 14, the end.
        int i = 0;
        while (i < packed.length() && packed.charAt(i) != '*') {
            int space = packed.indexOf(' ', i);
            int len = Integer.parseInt(packed.substring(i, space));
            add(packed.substring(space + 1, space + 1 + len));
            i = space + 1 + len;
        }
    }

    // One encoded message: (S|F)(keep 0|1)(status) (callbackId) (typed payload).
    private void add(String m) {
        // Messages starting with J carry JavaScript to evaluate, not a plugin result.
        if (m.startsWith("J")) {
            return;
        }
        // E.g. "S11 WebSocketPlugin2 shello": keep is true, status 1 is OK by ordinal, the id maps
        // to call 2, and the payload becomes "hello".
        boolean keep = m.charAt(1) == '1';
        int first = m.indexOf(' ');
        int second = m.indexOf(' ', first + 1);
        int status = Integer.parseInt(m.substring(2, first));
        String id = m.substring(first + 1, second);
        Integer call;
        String name;
        synchronized (this) {
            call = callOfId.get(id);
            // An id exec never issued keeps the raw id as its name and call 0.
            name = call == null ? id : nameOfCall.get(call);
        }
        Result r = new Result(call == null ? 0 : call, name, PluginResult.Status.values()[status].name(), keep,
                payload(m.substring(second + 1)));
        results.add(r);
        if (out != null) {
            out.println(r);
        }
    }

    private static String payload(String p) {
        if (p.isEmpty()) {
            return "";
        }
        // The first char tags the type: strings and numbers keep their text, binary kinds keep
        // their encoded text behind a label, and an unknown tag keeps the whole payload.
        switch (p.charAt(0)) {
            case 't': return "true";
            case 'f': return "false";
            case 'N': return "null";
            case 'n':
            case 's': return p.substring(1);
            case 'S': return "binary:" + p.substring(1);
            case 'A': return "arraybuffer:" + p.substring(1);
            case 'M': return "multipart:" + p.substring(1);
            default: return p;
        }
    }
}
