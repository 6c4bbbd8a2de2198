package veldaLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.shop.Host;
import com.ninzet.escsdk.UsbAdmin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VeldaLorTest {
    // An 8x4 PNG.
    private static final String ARGS = "[{\"path\":\"a.png\",\"img_base64\":\"iVBORw0KGgoAAAANSUhEUgAAAAgAAAAECAIAAAA8r"
            + "+mnAAAAEklEQVR4nGP4z8CAFWEXJUsCAFpeH+EeQoQoAAAAAElFTkSuQmCC\"}]";

    @Test
    public void printBmpOnAttachedPrinterOnly() {
        Host host = new Host();
        assertEquals("INVALID_ACTION", host.call("veldaLor_2", "printBmp", ARGS).status);
        assertEquals("没有找到打印设备", ShadowToast.getTextOfLatestToast());

        // Interface class 7 is the USB printer class, which UsbAdmin looks for when opening.
        host.usb(1155, 22304, 0, 0, 7, "Printer");
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            assertEquals("打印成功", host.call("veldaLor_2", "printBmp", ARGS).message);
            // Printed twice: the printer is closed after each label and opens again.
            host.exec("veldaLor_2", "printBmp", ARGS);

            // paperStatus is a static field shared by every test, hence the reset to READY in
            // finally.
            UsbAdmin.paperStatus = "PAPEROUT";
            Host.Result r = host.call("veldaLor_2", "printBmp", ARGS);
            assertEquals("ERROR 打印机缺纸", r.status + " " + r.message);
            assertEquals("打印机缺纸", ShadowToast.getTextOfLatestToast());
            UsbAdmin.paperStatus = "TAKELABEL";
            host.exec("veldaLor_2", "printBmp", ARGS);
            assertEquals("请取走标签", ShadowToast.getTextOfLatestToast());
        } finally {
            System.setOut(old);
            UsbAdmin.paperStatus = "READY";
        }
        String shown = out.toString();
        // Counts the label lines by splitting the output, where limit -1 keeps a trailing empty
        // piece. Only the first two prints reach the printer: the PAPEROUT and TAKELABEL calls
        // print no label.
        assertEquals(shown, 2, shown.split("label printer: 8x4 label at x 0", -1).length - 1);
    }
}
