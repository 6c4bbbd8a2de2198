/*
 * Drives WebSocketPlugin through Host against an OkHttp MockWebServer on loopback, where each
 * enqueued response upgrades one connection and its listener plays the server side. Tests first
 * register the onStateChange and onMessage listeners, whose kept callbacks gather results over the
 * test. They then check each connect, send and disconnect answer and the order of state changes. A
 * refused port checks reconnect counting and a disconnect during the reconnect delay, and delayed
 * headers check that a second connect replaces a socket still opening.
 */
package com.example.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.shop.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class WebSocketPluginTest {
    /**
     * Shut down after every test, including the one that never starts it.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void talksToServer() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Server side: greets with hello on open, records each text, and answers a close with code
        // 1000.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                socket.send("hello");
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                received.add(text);
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
            }
        }));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Host host = new Host();
        int state = host.exec("WebSocketPlugin", "onStateChange", "[]");
        int messages = host.exec("WebSocketPlugin", "onMessage", "[]");
        // Registering a listener answers nothing until an event happens.
        assertTrue(host.of(state).isEmpty());

        Host.Result connected = host.await(host.exec("WebSocketPlugin", "connect",
                "[\"ws://127.0.0.1:" + server.getPort() + "/\"]"), 1, 5000).get(0);
        assertEquals("connected", new JSONObject(connected.message).getString("status"));
        // 101 is the HTTP Switching Protocols status of the accepted upgrade.
        assertEquals(101, new JSONObject(connected.message).getInt("code"));
        Host.Result hello = host.await(messages, 1, 5000).get(0);
        assertEquals("hello", hello.message);
        assertTrue(hello.keep);

        Host.Result sent = host.await(host.exec("WebSocketPlugin", "send", "[\"ping\"]"), 1, 5000).get(0);
        assertEquals("sent", new JSONObject(sent.message).getString("status"));
        assertEquals("ping", received.poll(5, TimeUnit.SECONDS));

        Host.Result closed = host.await(host.exec("WebSocketPlugin", "disconnect", "[]"), 1, 5000).get(0);
        assertEquals("disconnected", new JSONObject(closed.message).getString("status"));
        // The state listener's first two results: CONNECTED from connect, then DISCONNECTED from
        // disconnect.
        List<Host.Result> states = host.await(state, 2, 5000);
        assertEquals("CONNECTED", states.get(0).message);
        assertEquals("DISCONNECTED", states.get(1).message);

        Host.Result notConnected = host.call("WebSocketPlugin", "send", "[\"late\"]");
        assertEquals("ERROR", notConnected.status);
        assertEquals("NOT_CONNECTED", new JSONObject(notConnected.message).getString("type"));
        // An empty argument list yields status JSON_EXCEPTION rather than ERROR.
        assertEquals("JSON_EXCEPTION", host.call("WebSocketPlugin", "send", "[]").status);
    }

    @Test
    public void refusedConnectionReconnects() throws Exception {
        int port;
        // Binding and then closing a ServerSocket yields a loopback port with nothing listening,
        // so connects are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        Host host = new Host();
        int state = host.exec("WebSocketPlugin", "onStateChange", "[]");
        int connect = host.exec("WebSocketPlugin", "connect", "[\"ws://127.0.0.1:" + port
                + "/\",{\"autoReconnect\":true,\"reconnectDelay\":100,\"maxReconnectAttempts\":1}]");
        Host.Result failed = host.await(connect, 1, 5000).get(0);
        assertEquals("ERROR", failed.status);
        assertEquals("CONNECTION_ERROR", new JSONObject(failed.message).getString("type"));
        // With one attempt allowed, the states are ERROR for the first try, RECONNECTING, then
        // ERROR for the retry; the 300 ms pause, three delays long, shows no fourth.
        List<Host.Result> states = host.await(state, 3, 5000);
        assertEquals("ERROR", states.get(0).message);
        assertEquals("RECONNECTING", states.get(1).message);
        assertEquals("ERROR", states.get(2).message);
        host.pause(300);
        assertEquals(3, host.of(state).size());

        // a disconnect while the reconnect waits out its delay: no reconnect follows
        host.exec("WebSocketPlugin", "connect", "[\"ws://127.0.0.1:" + port
                + "/\",{\"reconnectDelay\":500,\"maxReconnectAttempts\":5}]");
        // The fifth state change is RECONNECTING; the disconnect then falls inside the 500 ms
        // delay, and the 1000 ms pause shows nothing more.
        assertEquals("RECONNECTING", host.await(state, 5, 5000).get(4).message);
        host.exec("WebSocketPlugin", "disconnect", "[]");
        host.pause(1000);
        assertEquals(5, host.of(state).size());
    }

    @Test
    public void secondConnectClosesTheFirstSocket() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // The one-second header delay keeps the first socket opening past the 300 ms pause;
        // MockWebServer serves enqueued responses in order, so the second connect gets the other
        // one.
        server.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS).withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                events.add("first closed");
                socket.close(1000, null);
            }
        }));
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                events.add(text);
            }
        }));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String url = "[\"ws://127.0.0.1:" + server.getPort() + "/\"]";
        Host host = new Host();
        int first = host.exec("WebSocketPlugin", "connect", url);
        host.pause(300);
        // the first socket is still opening when the second connect comes
        assertEquals("connected", new JSONObject(host.call("WebSocketPlugin", "connect", url).message).getString("status"));
        // The first connect still gets exactly one answer, whatever it says.
        assertEquals(1, host.await(first, 1, 5000).size());
        assertEquals("first closed", events.poll(5, TimeUnit.SECONDS));
        // Gives the first socket's close time to reach the plugin before the send.
        host.pause(300);
        // the first socket's late close leaves the second one connected
        assertEquals("OK", host.call("WebSocketPlugin", "send", "[\"ping\"]").status);
        assertEquals("ping", events.poll(5, TimeUnit.SECONDS));
    }
}
