/*
 * Checks that print turns the hex in printStr into printer bytes. In this setup those bytes are
 * echoed to standard output as "printer: N bytes HEX", so the test captures System.out around the
 * calls.
 */
package telneMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.shop.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelneMexTest {

    @Test
    public void printSendsHexBytes() {
        Host host = new Host();
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            assertEquals("OK 打印成功", line(host.call("telneMex_2", "print", "[{\"printStr\":\"1B40410A\",\"printerType\":\"0\"}]")));
            // Two hex characters a byte; an odd last character is dropped.
            host.exec("telneMex_2", "print", "[{\"printStr\":\"0aFF1\",\"printerType\":\"0\"}]");
        } finally {
            // Restored in finally so that a failed assertion does not leave System.out redirected
            // for later tests.
            System.setOut(old);
        }
        String shown = out.toString();
        assertTrue(shown, shown.contains("printer: 4 bytes 1B40410A"));
        // "0aFF1" gives the bytes 0A and FF, shown in upper case.
        assertTrue(shown, shown.contains("printer: 2 bytes 0AFF"));

        // A missing printerType is answered with status JSON_EXCEPTION.
        assertEquals("JSON_EXCEPTION", host.call("telneMex_2", "print", "[{\"printStr\":\"0A\"}]").status);
        assertEquals("ERROR error", line(host.call("telneMex_2", "nope", "[]")));
    }

    private static String line(Host.Result r) {
        return r.status + " " + r.message;
    }
}
