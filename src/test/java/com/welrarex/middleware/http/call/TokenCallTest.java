/*
 * Runs the middleware's HTTP calls against a MockWebServer on the loopback address and checks how
 * TokenCall fetches, stores and clears the token. Setup starts the server on a free port, points
 * the middleware.server property at it and re-initialises Middleware. Probe is a minimal HttpCall
 * whose outcome, the error name or "ok", lands in outcomes. Responses are queued in the order the
 * calls will consume them, so the recorded requests show the sequence of probe and token requests.
 */
package com.welrarex.middleware.http.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.OsBaseResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * TokenCall against a server of the test's own on 127.0.0.1, set as the middleware's server.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenCallTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * One entry per finished call, read with a five-second timeout.
     */
    private final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();

    /** A call of the middleware that waits on the token. */
    private class Probe extends HttpCall<OsBaseResult, Object> {
        @Override
        public void execute() {
            // A relative path, resolved against the server base so that it arrives as /probe.
            post("probe", new FormBody.Builder().build());
        }

        @Override
        public void onError(CallError error) {
            outcomes.add(error.name());
        }

        @Override
        public Class<OsBaseResult> getResultClass() {
            return OsBaseResult.class;
        }

        @Override
        public void onResponse(OsBaseResult response) {
            outcomes.add("ok");
        }
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back with getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Set before Middleware is initialised below.
        System.setProperty("middleware.server", "http://127.0.0.1:" + server.getPort() + "/");
        // Drops any instance from an earlier test so that initialize builds a fresh one.
        if (Middleware.getInstance() != null) {
            Middleware.getInstance().release();
        }
        Middleware.initialize(new Middleware.ConfigBuilder().setContext(RuntimeEnvironment.getApplication())
                .setVid("7sK3").setPid("03").build());
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("middleware.server");
        Middleware.getInstance().release();
        server.shutdown();
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    @Test
    public void tokenFromReplyThenWaitingCallRuns() throws Exception {
        // An expired token makes the call fetch a new one, which is stored before the call runs again.
        server.enqueue(json("{\"ok\":false,\"msg\":\"token过期\"}"));
        // Consumed by the token request; expires_time is given in seconds.
        server.enqueue(json("{\"ok\":true,\"msg\":\"\",\"token\":\"T-42\",\"expires_time\":1900000000}"));
        server.enqueue(json("{\"ok\":true,\"msg\":\"\"}"));
        new Probe().execute();
        assertEquals("ok", outcomes.poll(5, TimeUnit.SECONDS));
        assertEquals("/probe", server.takeRequest().getPath());
        RecordedRequest token = server.takeRequest();
        assertEquals("/token", token.getPath());
        assertEquals("sn=" + Middleware.getInstance().getDeviceSerial(), token.getBody().readUtf8());
        assertEquals("/probe", server.takeRequest().getPath());
        assertEquals("T-42", PreferenceConfig.decodeString("TOKEN"));
        // The 1900000000 seconds of expires_time are stored multiplied by 1000, as milliseconds.
        assertEquals(1900000000000L, PreferenceConfig.decodeLong("TOKEN_TIME"));
    }

    @Test
    public void errorReplyOrNoServerLeavesNoToken() throws Exception {
        PreferenceConfig.encode("TOKEN", "old");
        server.enqueue(json("{\"ok\":false,\"msg\":\"设备未激活\"}"));
        // TokenCall chained to a Probe: when the token fetch fails, the Probe receives the Token
        // error instead of running.
        new TokenCall().setNext(new Probe()).execute();
        assertEquals("Token", outcomes.poll(5, TimeUnit.SECONDS));
        // The failed fetch removes the old token instead of keeping it.
        assertNull(PreferenceConfig.decodeString("TOKEN"));

        // A second token error after a refresh is not refreshed again.
        server.enqueue(json("{\"ok\":false,\"msg\":\"token过期\"}"));
        server.enqueue(json("{\"ok\":true,\"token\":\"T-43\",\"expires_time\":1900000000}"));
        server.enqueue(json("{\"ok\":false,\"msg\":\"token过期\"}"));
        new Probe().execute();
        assertEquals("NotOk", outcomes.poll(5, TimeUnit.SECONDS));
        // One request from the first part plus three here (probe, token, probe), with no second
        // refresh.
        assertEquals(4, server.getRequestCount());

        // With the server gone, the fetch cannot connect, and this is reported the same way as an
        // error reply.
        server.shutdown();
        new TokenCall().setNext(new Probe()).execute();
        assertEquals("Token", outcomes.poll(5, TimeUnit.SECONDS));
        // Any token stored by the refresh above is cleared again.
        assertNull(PreferenceConfig.decodeString("TOKEN"));
    }
}
