/*
 * Cordova plugin that lists, connects to and prints on printers over USB, Bluetooth or raw TCP,
 * and exchanges hex commands with USB printers. execute parses the JSON argument of each action
 * and routes it: USB and Bluetooth listing and connecting answer at once, a TCP scan answers later
 * from its own thread, TCP printing runs on the calling thread, and USB and Bluetooth jobs go to
 * the shared ThreadPoolManager pool. Those pool jobs lock the plugin instance, so only one at a
 * time touches the cached USB device, Bluetooth device and printer. Payloads arrive as hex strings
 * of two digits per byte and are decoded before writing; some results come back through Handlers,
 * the rest straight from the worker thread. initialize must run first, since it builds the static
 * USB driver that every USB path uses.
 */
package welvoVel;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.widget.Toast;

import com.drataza.android.connection.bluetooth.BluetoothConnection;
import com.drataza.android.connection.bluetooth.BluetoothConnections;
import com.drataza.android.connection.bluetooth.BluetoothPrinter;
import com.drataza.android.connection.tcp.TcpConnection;
import com.drataza.android.connection.usb.UsbConnection;
import com.drataza.android.connection.usb.UsbConnections;
import com.drataza.android.connection.usb.UsbDriver;

import java.net.InetAddress;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class welvoVel_2 extends CordovaPlugin {
    /**
     * Action name of the broadcast PendingIntent built in initialize.
     */
    private static final String ACTION_USB_PERMISSION = "com.usb.sample.USB_PERMISSION";

    /**
     * Message.what code accepted by both printHandler and printersHandler; messages with any other
     * code are ignored.
     */
    public static final int GET_DATA_SUCCESS = 1;

    private Activity activity;
    /**
     * Overwritten by every execute call; onActivityResult answers whichever callback was stored
     * most recently. The handlers below answer the callback that their message carries.
     */
    private CallbackContext context;
    /**
     * Last USB device looked up by printConnect, usbPrint or usbCommand; each of them looks it up
     * again by vendor and product id rather than reusing this value.
     */
    private UsbDevice mUsbDevice;
    /**
     * Bluetooth device cached between print calls and reused while its name still contains the
     * requested printer name.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * Static, so one printer connection is shared by every plugin instance and kept between print
     * calls; initPrinter replaces it.
     */
    public static BluetoothPrinter bluetoothPrinter = null;
    /**
     * Static USB driver built in initialize; every USB path calls into it, so none may run before
     * initialize.
     */
    static UsbDriver mUsbDriver = null;


    /**
     * Answers the callback carried in msg.obj with code 200 once usbPrint has written its bytes;
     * the reply is sent on the looper of the thread that created the plugin, not on the pool
     * thread.
     */
    private Handler printHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 发送成功
                case GET_DATA_SUCCESS:
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("code", "200");
                    } catch (Exception e) {

                    }
                    ((CallbackContext) msg.obj).success(obj);

                    break;
            }
        }
    };
    /**
     * Receives the finished TCP scan from its background thread and answers the printerList
     * callback.
     */
    private Handler printersHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 连接查询 ip 返回值
                case GET_DATA_SUCCESS:
                    // msg.obj pairs the printerList callback with the semicolon-joined list of
                    // reachable addresses built by the tcp scan; the list is empty if none answered.
                    Pair<CallbackContext, String> result = (Pair<CallbackContext, String>) msg.obj;
                    result.first.success(result.second);
                    break;
            }
        }
    };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.activity = this.cordova.getActivity();
        // The driver wraps the system UsbManager and is stored in a static field, so a later
        // plugin instance replaces it for all.
        UsbManager mUsbManager = (UsbManager) cordova.getActivity().getSystemService(Context.USB_SERVICE);
        mUsbDriver = new UsbDriver(mUsbManager, activity);
        // The driver gets this intent so the USB permission answer comes back as a broadcast with
        // that action; request code and flags are both 0.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(
                activity,
                0,
                new Intent(ACTION_USB_PERMISSION),
                0
        );
        mUsbDriver.setPermissionIntent(permissionIntent);
    }

    @Override
    public boolean execute(final String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        this.context = callbackContext;
        if (action.equals("printerList")) {
            // printerList takes a JSON string, not an object, as its first argument, e.g.
            // "{\"type\":\"usb\"}"; a missing type throws JSONException out of execute.
            final String params = data.getString(0);
            JSONObject jsonParams = new JSONObject(params);
            String deviceType = jsonParams.getString("type");
            try {
                // listPrinters answers the callback itself with success or error; an unknown type
                // answers success with an empty array.
                this.listPrinters(this.context, deviceType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        } else if (action.equals("printConnect")) {
            // As with printerList the argument is a JSON string; only type usb can succeed, and
            // any other type goes straight to the error below.
            final String params = data.getString(0);
            JSONObject jsonParams = new JSONObject(params);
            // The device is opened only when it is found and attached; code 200 answers an open
            // device, an error everything else.
            if (jsonParams.getString("type").equals("usb")) {
                int usbVendorId = jsonParams.getInt("vendorId");
                int usbProductId = jsonParams.getInt("productId");
                mUsbDevice = this.getUsbDeviceByVendorProduct(this.context, usbVendorId, usbProductId);
                if (mUsbDevice != null && mUsbDriver.usbAttached(mUsbDevice)
                        && mUsbDriver.openUsbDevice(mUsbDevice, this.activity)) {
                    callbackContext.success(new JSONObject().put("code", "200"));
                    return true;
                }
            }
            callbackContext.error("connect failed");
            return true;
        } else if (action.equals("print")) {
            // print takes a JSON object rather than a string; printStr is the payload as hex
            // digits, two per byte, and printerType picks the transport, while any other
            // printerType answers nothing.
            JSONObject jsonParams = data.getJSONObject(0);
            String printStr = jsonParams.getString("printStr");
            String printerType = jsonParams.getString("printerType");
            if (printerType.equals("usb")) {
                int usbVendorId = jsonParams.getInt("vendorId");
                int usbProductId = jsonParams.getInt("productId");
                // Runs on the pool and answers later, so execute returns at once.
                this.usbPrint(this.context, usbVendorId, usbProductId, printStr);
            } else if (printerType.equals("bluetooth")) {
                String printerName = jsonParams.getString("printerName");
                this.bluetoothPrint(this.context, printerName, printStr);
            } else if (printerType.equals("tcp")) {
                //tcp
                String printerName = jsonParams.getString("printerName");
                // printerName holds the host to dial here; the connection goes to port 9100 and
                // all network work runs on the thread that called execute.
                TcpConnection connection = new TcpConnection(printerName, 9100);
                try {
                    connection.connect();
                    // Hex decoding as in the other paths: "1B40" gives bytes 0x1B and 0x40; with
                    // an odd length the last digit is dropped by the integer division, and a
                    // non-hex pair throws into the catch below.
                    byte[] buffer = new byte[printStr.length() / 2];
                    for (int i = 0; i < printStr.length() / 2; ++i) {
                        buffer[i] = (byte) Integer.parseInt(printStr.substring(i * 2, i * 2 + 2), 16);
                    }
                    // Bytes are written, then sent, then the connection is closed before the
                    // success reply.
                    connection.write(buffer);
                    connection.send();
                    connection.disconnect();
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("code", "200");
                    } catch (Exception e) {

                    }
                    callbackContext.success(obj);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The connection is disconnected on failure too, and the exception message
                    // becomes the error.
                    connection.disconnect();
                    callbackContext.error(ex.getMessage());
                }
            }

            return true;
        } else if (action.equals("usbCommand")) {
            JSONObject jsonParams = data.getJSONObject(0);
            int usbVendorId = jsonParams.getInt("vendorId");
            int usbProductId = jsonParams.getInt("productId");
            String commandHex = jsonParams.getString("commandHex");
            // timeoutMs is optional and defaults to 100 ms; usbCommand also maps any value of 0 or
            // less to 100.
            int timeoutMs = jsonParams.has("timeoutMs") ? jsonParams.getInt("timeoutMs") : 100;
            this.usbCommand(callbackContext, usbVendorId, usbProductId, commandHex, timeoutMs);
            return true;
        }
        // Unknown actions answer an error and return false, which tells Cordova the action was not
        // handled.
        callbackContext.error("error");
        return false;
    }

    /**
     * Builds one JSON object per device and answers success with the array; bluetooth and usb
     * lists are built here on the calling thread, while tcp hands off to a scan thread and returns
     * without answering.
     */
    private void listPrinters(CallbackContext callbackContext, String deviceType) throws JSONException {
        JSONArray printers = new JSONArray();
        String printNames = "";
        if (deviceType.equals("bluetooth")) {
            // Only the BLUETOOTH permission is checked; without it the error is a JSON object with
            // an error key and nothing is listed.
            boolean hasPermission = this.cordova.hasPermission(Manifest.permission.BLUETOOTH);
            if (!hasPermission) {
                callbackContext.error(new JSONObject(new HashMap<String, Object>() {{
                    put("error", "Missing permission for " + Manifest.permission.BLUETOOTH);
                }}));
                return;
            }
            // checkBluetooth answers the error itself, so only a return is needed here.
            if (!this.checkBluetooth(callbackContext)) {
                return;
            }
            try {
                BluetoothConnections bluetooths = new BluetoothConnections();
                // Each paired connection the library lists yields address and productName; a
                // failing put leaves that key out instead of dropping the device.
                for (BluetoothConnection connection : bluetooths.getList()) {
                    BluetoothDevice device = connection.getDevice();
                    String deviceName = device.getName();
                    JSONObject printer = new JSONObject();
                    try {
                        printer.put("address", device.getAddress());
                    } catch (Exception e) {

                    }
                    try {
                        printer.put("productName", deviceName);
                    } catch (Exception e) {

                    }
                    printNames = printNames + "name:" + deviceName + ";";
                    printers.put(printer);
                }
            } catch (final Exception e) {
                // Any failure while listing discards the partial array and answers one error.
                callbackContext.error(new JSONObject(new HashMap<String, Object>() {{
                    put("error", e.getMessage());
                }}));
                return;
            }
        } else if (deviceType.equals("usb")) {
            // Each field has its own try, so a getter that throws, such as trim on a null product
            // name, just omits that key and the device is still listed.
            UsbConnections usbs = new UsbConnections(this.cordova.getActivity());
            for (UsbConnection connection : usbs.getList()) {
                UsbDevice device = connection.getDevice();
                JSONObject printer = new JSONObject();
                // interfaceClass is read from the first interface only.
                UsbInterface intf = device.getInterface(0);
                try {
                    printer.put("productId", device.getProductId());
                } catch (Exception e) {
                }
                try {
                    printer.put("deviceName", device.getDeviceName());
                } catch (Exception e) {
                }
                try {
                    printer.put("productName", device.getProductName().trim());
                } catch (Exception e) {
                }
                try {
                    printer.put("manufacturerName", device.getManufacturerName());
                } catch (Exception e) {
                }
                try {
                    printer.put("deviceId", device.getDeviceId());
                } catch (Exception e) {
                }
                try {
                    printer.put("serialNumber", device.getSerialNumber());
                } catch (Exception e) {
                }
                try {
                    printer.put("vendorId", device.getVendorId());
                } catch (Exception e) {
                }
                try {
                    printer.put("interfaceClass", intf.getInterfaceClass());
                } catch (Exception e) {
                }
                printNames = printNames + "name:" + device.getProductName() + ",deviceId:" + device.getDeviceId() + ";";
                printers.put(printer);
            }
        } else if (deviceType.equals("tcp")) {
            // The scan makes up to 255 reachability probes, so it runs on a new thread and the
            // callback is answered later through printersHandler.
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject printer = new JSONObject();
                        String ip = "";
                        String status = "";
                        for (int i = 1; i <= 0xFF; i++) {
                            // The prefix comes from the Cordova preference PrinterTcpPrefix, with
                            // a default; hosts 1 through 255 are appended to it, e.g. suffix 7
                            // gives the prefix followed by 7.
                            ip = preferences.getString("PrinterTcpPrefix", "192.168.1.") + i;
                            InetAddress host = InetAddress.getByName(ip);
                            // Each host gets an 8 ms reachability timeout; 255 probes times 8 ms
                            // is about 2 seconds when every host times out.
                            if (host.isReachable(8)) {
                                try {
                                    printer.put("ip", ip);
                                } catch (Exception e) {

                                }
                                // Each reachable address is followed by a semicolon, so two
                                // answering hosts give "a;b;".
                                status = status + ip + ";";
                            }
                        }
                        Message message = new Message();
                        // Pairing the callback with the result lets the handler answer the right
                        // call even after later execute calls overwrite context.
                        message.obj = Pair.create(callbackContext, status);
                        message.what = GET_DATA_SUCCESS;
                        printersHandler.sendMessage(message);

                    } catch (final Exception e) {
                        // An exception on any host, such as a prefix that does not resolve, ends
                        // the whole scan with an error.
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                }
            }.start();
            return;
        }
        // Reached by the bluetooth, usb and unknown types; tcp returned above.
        callbackContext.success(printers);
    }

    /**
     * 查询Usb是否打开
     */
    public boolean isDeviceOpen(UsbDevice device) {
        // A device counts as open only if the driver knows its index; the final check is the
        // driver's single connection state, not one kept per device.
        if (device == null || mUsbDriver == null) return false;
        int index = mUsbDriver.getUsbDevIndex(device);
        if (index < 0) {
            return false;
        }
        return mUsbDriver.isConnected();
    }

    /**
     * Usb连接打印机
     */
    public void usbPrint(final CallbackContext context, final int vendorId, final int productId, final String printStr) {
        //在线程池中执行打印
        ThreadPoolManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                // Decodes printStr and writes it to the USB printer found by vendor and product
                // id, opening the device if needed and retrying once after a failed write.
                try {
                    // Locking on the plugin keeps pool jobs from interleaving their use of
                    // mUsbDevice, the static driver and the Bluetooth printer; jobs run one after
                    // another.
                    synchronized (welvoVel_2.this) {
                        // Looked up afresh on every print, so a printer that was unplugged and
                        // plugged in again is found again.
                        mUsbDevice = getUsbDeviceByVendorProduct(context, vendorId, productId);
                        //如果当前未连接USB 打印机则返回
                        if (mUsbDevice == null) {
                            context.error("usb device not found");
                            return;
                        }
                        //如果 USB没有权限则返回
                        if (!mUsbDriver.usbAttached(mUsbDevice)) {
                            context.error("usb device has no permission or not attached");
                            return;
                        }
                        //如果USB打印机未正常连接则返回
                        if (!isDeviceOpen(mUsbDevice)) {
                            if (!mUsbDriver.openUsbDevice(mUsbDevice, activity)) {
                                context.error("open usb device failed");
                                return;
                            }
                        }
                        //组装待发送的 byte[]
                        byte[] arrays = new byte[printStr.length() / 2];
                        // An odd-length printStr loses its last digit here, since length / 2
                        // rounds down; an empty one writes zero bytes.
                        for (int i = 0; i < printStr.length() / 2; ++i) {
                            arrays[i] = (byte) Integer.parseInt(printStr.substring(i * 2, i * 2 + 2), 16);
                        }
                        int ret = -1;
                        try {
                            // lock and unlock bracket only the write; finally releases the lock
                            // even if write throws.
                            mUsbDriver.lock();
                            ret = mUsbDriver.write(arrays, activity);
                        } finally {
                            mUsbDriver.unlock();
                        }
                        // A negative return counts as a failed write: the device is closed and
                        // reopened once and the same bytes written again, and a second failure
                        // ends with an error.
                        if (ret < 0) {
                            // Try reconnecting once and retry
                            mUsbDriver.closeUsbDevice(mUsbDevice);
                            if (!mUsbDriver.openUsbDevice(mUsbDevice, activity)) {
                                context.error("usb device disconnected and reopen failed");
                                return;
                            }
                            try {
                                mUsbDriver.lock();
                                ret = mUsbDriver.write(arrays, activity);
                            } finally {
                                mUsbDriver.unlock();
                            }
                            if (ret < 0) {
                                context.error("usb print failed after reconnect");
                                return;
                            }
                        }
                        // Success goes through printHandler, while every error above is sent
                        // straight from the pool thread.
                        Message message = new Message();
                        message.what = GET_DATA_SUCCESS;
                        message.obj = context;
                        printHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    // Any exception, including NumberFormatException from a non-hex pair, becomes
                    // an error with its message.
                    context.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Sends commandHex to the USB device and reads its reply, answering code 200 with the reply as
     * uppercase hex in dataHex; it follows the same find, open, write and retry steps as usbPrint,
     * then reads once.
     */
    public void usbCommand(final CallbackContext context, final int vendorId, final int productId, final String commandHex, final int timeoutMs) {
        // Zero or negative timeouts fall back to 100 ms, e.g. -5 becomes 100.
        final int finalTimeoutMs = timeoutMs > 0 ? timeoutMs : 100;
        ThreadPoolManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (welvoVel_2.this) {
                        mUsbDevice = getUsbDeviceByVendorProduct(context, vendorId, productId);
                        if (mUsbDevice == null) {
                            context.error("usb device not found");
                            return;
                        }
                        if (!mUsbDriver.usbAttached(mUsbDevice)) {
                            context.error("usb device has no permission or not attached");
                            return;
                        }
                        if (!isDeviceOpen(mUsbDevice)) {
                            if (!mUsbDriver.openUsbDevice(mUsbDevice, activity)) {
                                context.error("open usb device failed");
                                return;
                            }
                        }
                        // The command is checked only after the device has been found and opened,
                        // so a bad command still opens the device.
                        if (commandHex == null || commandHex.length() == 0) {
                            context.error("empty commandHex");
                            return;
                        }
                        if (commandHex.length() % 2 != 0) {
                            context.error("invalid hex length");
                            return;
                        }
                        // Two digits per byte: "A0FF" gives bytes 0xA0 and 0xFF; a non-hex pair
                        // throws into the outer catch.
                        byte[] arrays = new byte[commandHex.length() / 2];
                        for (int i = 0; i < commandHex.length() / 2; ++i) {
                            arrays[i] = (byte) Integer.parseInt(commandHex.substring(i * 2, i * 2 + 2), 16);
                        }
                        int writeRet = -1;
                        try {
                            mUsbDriver.lock();
                            writeRet = mUsbDriver.write(arrays, activity);
                        } finally {
                            mUsbDriver.unlock();
                        }
                        if (writeRet < 0) {
                            mUsbDriver.closeUsbDevice(mUsbDevice);
                            if (!mUsbDriver.openUsbDevice(mUsbDevice, activity)) {
                                context.error("usb device disconnected and reopen failed");
                                return;
                            }
                            try {
                                mUsbDriver.lock();
                                writeRet = mUsbDriver.write(arrays, activity);
                            } finally {
                                mUsbDriver.unlock();
                            }
                            if (writeRet < 0) {
                                context.error("usb write failed after reconnect");
                                return;
                            }
                        }
                        // At most 1024 bytes are taken from this single read; a length of zero or
                        // less is reported as a read timeout.
                        byte[] readBuffer = new byte[1024];
                        int readLen = mUsbDriver.readBytes(readBuffer, finalTimeoutMs);
                        if (readLen <= 0) {
                            context.error("usb read timeout");
                            return;
                        }
                        StringBuilder sb = new StringBuilder(readLen * 2);
                        for (int i = 0; i < readLen; i++) {
                            // Masking makes the byte unsigned and short values get a leading zero:
                            // 0x0A gives "0A", byte -1 gives "FF".
                            int value = readBuffer[i] & 0xFF;
                            if (value < 0x10) {
                                sb.append('0');
                            }
                            sb.append(Integer.toHexString(value).toUpperCase());
                        }
                        JSONObject obj = new JSONObject();
                        try { obj.put("code", "200"); } catch (Exception e) {}
                        try { obj.put("dataHex", sb.toString()); } catch (Exception e) {}
                        // Unlike usbPrint, success is answered directly from the pool thread.
                        context.success(obj);
                    }
                } catch (Exception e) {
                    context.error(e.getMessage());
                }
            }
        });
    }

    /**
     * 蓝牙打印机打印方法
     */
    public void bluetoothPrint(final CallbackContext callbackContext, final String printerName, final String printStr) {
        //在线程池中执行打印
        ThreadPoolManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                // Prints hex printStr on a paired Bluetooth printer whose name contains
                // printerName, reusing the cached device and open connection while they still fit.
                try {
                    synchronized (welvoVel_2.this) {
                        // 如果当前无已配对蓝牙打印机设备或者返回已配对设备名不匹配，则重新获取
                        if (mBluetoothDevice == null || mBluetoothDevice.getName() == null || !mBluetoothDevice.getName().contains(printerName)) {
                            mBluetoothDevice = getBluetoothDevice(callbackContext, printerName);
                            // A connection kept for the printer before is closed, so the one
                            // below opens on this device.
                            if (bluetoothPrinter != null) bluetoothPrinter.closeConnection();
                        }
                        // A failed lookup leaves mBluetoothDevice null, so the next call searches
                        // again.
                        if (mBluetoothDevice == null) {
                            callbackContext.error("bluetooth device not found");
                            return;
                        }
                        //如果当前未有已连接的打印机（或换了打印机），则重新连接
                        if (bluetoothPrinter == null || !bluetoothPrinter.isConnected()) {
                            // initPrinter replaces the static bluetoothPrinter and opens it on
                            // this device.
                            initPrinter(mBluetoothDevice);
                        }
                        // Unlike usbCommand, the hex is checked only here, after the connection
                        // has been set up.
                        if (printStr == null || printStr.length() == 0 || printStr.length() % 2 != 0) {
                            callbackContext.error("invalid hex printStr for bluetooth");
                            return;
                        }
                        //确认连接后，调用打印方法打印
                        byte[] arrays = new byte[printStr.length() / 2];
                        for (int i = 0; i < printStr.length() / 2; ++i) {
                            arrays[i] = (byte) Integer.parseInt(printStr.substring(i * 2, i * 2 + 2), 16);
                        }
                        // A negative result counts as failure: the connection is closed, rebuilt
                        // once and the bytes sent again.
                        int ret = bluetoothPrinter.printByteData(arrays);
                        if (ret < 0) {
                            // Reconnect once and retry
                            try { bluetoothPrinter.closeConnection(); } catch (Exception ignored) {}
                            initPrinter(mBluetoothDevice);
                            ret = bluetoothPrinter.printByteData(arrays);
                            if (ret < 0) {
                                callbackContext.error("bluetooth print failed after reconnect");
                                return;
                            }
                        }
                        JSONObject obj = new JSONObject();
                        try { obj.put("code", "200"); } catch (Exception e) {}
                        callbackContext.success(obj);
                    }
                } catch (Exception e) {
                    // Exceptions, including a bad hex pair, become an error with their message.
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    /**
     * 检查蓝牙是否可用
     */
    private boolean checkBluetooth(CallbackContext callbackContext) {
        // getDefaultAdapter returns null on a device without Bluetooth; both failures answer a
        // JSON error object and return false so the caller stops.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            callbackContext.error(new JSONObject(new HashMap<String, Object>() {{
                put("error", "Device doesn't support Bluetooth!");
            }}));
            return false;
        }
        if (!adapter.isEnabled()) {
            callbackContext.error(new JSONObject(new HashMap<String, Object>() {{
                put("error", "Device not enabled Bluetooth!");
            }}));
            return false;
        }
        return true;
    }

    //  获取当前usb
    public UsbDevice getUsbDevice(CallbackContext callbackContext, String printerName) {
        // Returns the first USB device whose system device name contains printerName, or null when
        // none matches.
        UsbDevice device = null;
        UsbConnections usbs = new UsbConnections(this.cordova.getActivity());
        for (UsbConnection connection : usbs.getList()) {
            UsbDevice usbDevice = connection.getDevice();
            String deviceName = usbDevice.getDeviceName();
            if (deviceName.indexOf(printerName) != -1) {
                device = usbDevice;
                break;
            }
        }
        return device;
    }
    //通过厂商id和产品id获取USB
    public UsbDevice getUsbDeviceByVendorProduct(CallbackContext callbackContext, int vendorId, int productId) {
        // The first device with both ids equal wins, so of two identical printers only the first
        // listed is found; null when none match.
        UsbDevice device = null;
        UsbConnections usbs = new UsbConnections(this.cordova.getActivity());
        for (UsbConnection connection : usbs.getList()) {
            UsbDevice usbDevice = connection.getDevice();
            if (usbDevice.getVendorId() == vendorId && usbDevice.getProductId() == productId) {
                device = usbDevice;
                break;
            }
        }
        return device;
    }

    // 使用多个ID进行更精确的匹配
    public UsbDevice getUsbDeviceByMultipleIds(CallbackContext callbackContext, int vendorId, int productId, String serialNumber) {
        // A null serialNumber matches any device, making this the same as the vendor and product
        // lookup; a device with no serial never matches a given one.
        UsbDevice device = null;
        UsbConnections usbs = new UsbConnections(this.cordova.getActivity());
        for (UsbConnection connection : usbs.getList()) {
            UsbDevice usbDevice = connection.getDevice();
            boolean vendorMatch = usbDevice.getVendorId() == vendorId;
            boolean productMatch = usbDevice.getProductId() == productId;
            boolean serialMatch = serialNumber == null || (usbDevice.getSerialNumber() != null && usbDevice.getSerialNumber().equals(serialNumber));
            if (vendorMatch && productMatch && serialMatch) {
                device = usbDevice;
                break;
            }
        }
        return device;
    }
    // 获取当前蓝牙设备
    private BluetoothDevice getBluetoothDevice(CallbackContext callbackContext, String printerName) {
        // Substring match on the paired name, first in list order: "Printer" also matches
        // "Printer-2".
        BluetoothDevice device = null;
        BluetoothConnections bluetooths = new BluetoothConnections();
        for (BluetoothConnection connection : bluetooths.getList()) {
            BluetoothDevice bluetoothDevice = connection.getDevice();
            // A paired device with a null name is passed over.
            String deviceName = bluetoothDevice.getName();
            if (deviceName != null && deviceName.indexOf(printerName) != -1) {
                device = bluetoothDevice;
                break;
            }
        }
        return device;
    }

    // 初始化蓝牙打印机
    private void initPrinter(BluetoothDevice bluetoothConnectDevice) {
        // Settings are applied to a fresh object that replaces the static one before
        // openConnection; the old object is not closed here.
        bluetoothPrinter = new BluetoothPrinter(bluetoothConnectDevice);
        bluetoothPrinter.setEncoding("GBK");
        bluetoothPrinter.setNeedVerify(true);
        bluetoothPrinter.setAutoRepair(false);
        bluetoothPrinter.setAutoReceiveData(false);
        bluetoothPrinter.openConnection(activity);
    }

    /**
     * 翻转字符串
     */

    public static String reverse(String str) {
        // Reverses by UTF-16 char units: "abc" gives "cba".
        StringBuffer sBuffer = new StringBuffer(str);
        return sBuffer.reverse().toString();
    }

    /**
     * 弹出提示信息
     *
     * @param message 信息
     */
    private void showMessage(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        // Only RESULT_OK answers, with a fixed string, on the callback stored by the latest
        // execute; other results answer nothing.
        switch (resultCode) {
            case Activity.RESULT_OK:
                this.context.success("aaaaaa");
                break;
        }
    }

    /**
     * Shows a short toast for the Bluetooth link codes 100 to 103: connecting, connected, failed
     * and closed; other codes are ignored.
     */
    private final Handler bluetoothStateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    Toast.makeText(activity, "蓝牙链接中..", Toast.LENGTH_SHORT).show();
                    break;
                case 101:
                    Toast.makeText(activity, "蓝牙链接成功", Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    Toast.makeText(activity, "蓝牙链接失败", Toast.LENGTH_SHORT).show();
                    break;
                case 103:
                    Toast.makeText(activity, "蓝牙链接关闭", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
