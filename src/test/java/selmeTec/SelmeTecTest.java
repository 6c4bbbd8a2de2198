/*
 * Drives the scale actions of selmeTec_2 through Host and checks each answer as "status message":
 * connect, weight readings after tare and after zero, and an unknown action. A reading has three
 * fields: the net weight in kg with three decimals, the tare in raw units, and the second scale()
 * argument.
 */
package selmeTec;

import static org.junit.Assert.assertEquals;

import com.example.shop.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelmeTecTest {

    @Test
    public void connectWeighTareZero() {
        Host host = new Host();
        host.scale(1500, 1);
        assertEquals("OK 打开成功", line(host.call("selmeTec_2", "connectScale", "[]")));
        assertEquals("OK 1.500,0,1", line(host.call("selmeTec_2", "getWeight", "[]")));

        assertEquals("OK 去皮成功", line(host.call("selmeTec_2", "setClearTare", "[]")));
        assertEquals("OK 0.000,1500,1", line(host.call("selmeTec_2", "getWeight", "[]")));
        host.scale(2000, 0);
        // 2000 raw minus the 1500 tare gives 0.500.
        assertEquals("OK 0.500,1500,0", line(host.call("selmeTec_2", "getWeight", "[]")));

        assertEquals("OK 置零成功", line(host.call("selmeTec_2", "setZero", "[]")));
        assertEquals("OK 0.000,0,0", line(host.call("selmeTec_2", "getWeight", "[]")));
        host.scale(2250, 1);
        // Zero took the 2000 reading as its new origin and cleared the tare, so 2250 reads 0.250
        // with tare 0.
        assertEquals("OK 0.250,0,1", line(host.call("selmeTec_2", "getWeight", "[]")));

        int call = host.exec("selmeTec_2", "nope", "[]");
        host.pause(50);
        // exec does not wait for the answer; after the pause, exactly one answer has been recorded
        // for the call.
        assertEquals(1, host.of(call).size());
        assertEquals("ERROR error", line(host.of(call).get(0)));
    }

    private static String line(Host.Result r) {
        return r.status + " " + r.message;
    }
}
