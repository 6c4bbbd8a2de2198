/*
 * Checks renviBex_2's calls that reach a separate service app through a bound service. Host
 * invokes them by name with JSON array arguments and returns a status and a message. serve swaps
 * the binder that bindService returns for the service app's component. One test routes calls
 * through a forwarding binder around a real SFServerService, one keeps the Host's own
 * registration, and one uses a binder whose every transaction fails. Outcomes are checked through
 * returned messages, shown toasts and started activities.
 */
package renviBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.example.shop.Host;
import com.mitator.serverapp.SFServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RenviBexTest {

    /**
     * The service app's component, used both to register a binder and to refuse binding.
     */
    private static final ComponentName SERVER = new ComponentName("com.mitator.serverapp", SFServerService.class.getName());

    /** Puts binder in place of the one the Host registered for the service app. */
    private static void serve(IBinder binder) {
        shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(SERVER), SERVER, binder);
    }

    /** The licence-gated jobs, each call crossing a Parcel as between two processes. */
    @Test
    public void licensedJobsRefusedAcrossProcesses() {
        Host host = new Host();
        // A real service's binder, wrapped so that each call is marshalled through transact.
        final IBinder app = new SFServerService().onBind(null);
        serve(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return app.transact(code, data, reply, flags);
            }
        });
        Host.Result start = host.call("renviBex_2", "start_ai", "[]");
        assertEquals("OK 开启成功", start.status + " " + start.message);
        // Lets the posted toasts be shown before they are checked.
        host.pause(50);
        // One toast per setup step; only the algorithm initialisation reports -6005.
        assertTrue(ShadowToast.showedToast("设置AppAuth后初始化0,success"));
        assertTrue(ShadowToast.showedToast("算法初始化-6005,not activated"));
        assertTrue(ShadowToast.showedToast("配置服务APP0,success"));

        // Without activation, each licence-gated job reports -6005.
        assertEquals("未激活: -6005, not activated", host.call("renviBex_2", "checkLicense", "[]").message);
        Host.Result rec = host.call("renviBex_2", "recognize", "[]");
        assertEquals("ERROR 食方识别错误: -6005, not activated", rec.status + " " + rec.message);
        assertEquals("食方学习错误: -6005, not activated",
                host.call("renviBex_2", "feedback", "[{\"code\":\"1001\",\"name\":\"苹果\"}]").message);
        // A product lacking its name gives JSON_EXCEPTION instead of the licence error.
        assertEquals("JSON_EXCEPTION", host.call("renviBex_2", "feedback", "[{\"code\":\"1001\"}]").status);
    }

    /** The service app's screens, and calls after the service is let go. */
    @Test
    public void screensAndDisconnect() {
        Host host = new Host();
        host.call("renviBex_2", "start_ai", "[]");
        // activate answers with a message and starts the service app's ActivateActivity.
        assertEquals("激活成功", host.call("renviBex_2", "activate", "[]").message);
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("com.mitator.serverapp.ActivateActivity", started.getComponent().getClassName());

        // exec returns nothing to check; the started settings screen carries the camera page as
        // its sp_set_page extra.
        host.exec("renviBex_2", "startSetting", "[]");
        started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("com.mitator.serverapp.SettingsActivity", started.getComponent().getClassName());
        assertEquals("sp_set_page_cam", started.getStringExtra("sp_set_page"));

        host.exec("renviBex_2", "disconnectService", "[]");
        assertTrue(ShadowToast.showedToast("断开服务成功"));
        // After disconnecting, the licence check reports -9001.
        assertEquals("未激活: -9001, service not connected", host.call("renviBex_2", "checkLicense", "[]").message);
    }

    /** A service app whose binder has died, and one that cannot be bound. */
    @Test
    public void serviceAppDeadOrMissing() {
        Host host = new Host();
        serve(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Every transaction fails as if the service app's process had died.
                throw new DeadObjectException();
            }
        });
        host.exec("renviBex_2", "start_ai", "[]");
        // The AppAuth step's toast carries the failure, and the licence check then reports -9003.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("设置AppAuth失败:"));
        assertTrue(host.call("renviBex_2", "checkLicense", "[]").message.startsWith("未激活: -9003, "));

        // bindService for the component now fails, so start_ai reports connect_failed.
        shadowOf(Host.app()).declareComponentUnbindable(SERVER);
        Host.Result start = host.call("renviBex_2", "start_ai", "[]");
        assertEquals("ERROR connect_failed", start.status + " " + start.message);
    }
}
