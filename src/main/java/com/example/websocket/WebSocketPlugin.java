/*
 * Bridges a Cordova JavaScript layer to one OkHttp WebSocket at a time. execute routes each
 * action; connect closes any current socket, then on the Cordova thread pool applies options,
 * checks the network and URL, and opens a socket. The socket's listener reports the handshake
 * result or error through the connect call's callback, sends text frames to the kept onMessage
 * callback and sends state strings to the kept onStateChange callback. The socket field,
 * isConnected, the reconnect counters and the last URL and options are shared between pool threads
 * and OkHttp listener threads. onMessage and onStateChange must be registered before events
 * arrive, or those events are dropped.
 */
package com.example.websocket;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps at most one current socket in webSocket; each connect replaces it, and older sockets are
 * told apart by identity in the close paths.
 */
public class WebSocketPlugin extends CordovaPlugin {
    private static final String TAG = "WebSocketPlugin";
    /**
     * Built once in initialize and reused by every connect, so the timeouts and ping interval
     * below apply to all sockets.
     */
    private OkHttpClient client;
    private WebSocket webSocket;
    /**
     * Set true only in onOpen, so send rejects a socket still in its handshake with NOT_CONNECTED
     * even though webSocket is already non-null.
     */
    private boolean isConnected = false;
    /**
     * Kept open for repeated results; a later onMessage action replaces it. While it is null,
     * incoming text frames are only logged.
     */
    private CallbackContext messageCallbackContext;
    private CallbackContext stateCallbackContext;
    
    /**
     * Reconnect settings that connect options overwrite; an overwritten value persists into later
     * connects that omit the key.
     */
    private boolean autoReconnect = true;
    private int reconnectDelay = 5000;
    private int maxReconnectAttempts = 5;
    /**
     * Reset to 0 in onOpen and raised in onFailure, so it counts consecutive failed attempts. With
     * the default limit of 5, five retries are scheduled and the sixth failure in a row stops
     * retrying.
     */
    private int reconnectAttempts = 0;
    /**
     * Cleared by the disconnect action, so a reconnect still waiting out its delay is dropped.
     */
    private volatile String lastConnectedUrl;
    /**
     * Passed back into connect on each automatic retry, so a retry reapplies the same option
     * values.
     */
    private JSONObject lastOptions;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // A read timeout of 0 disables it, so an idle socket is not dropped for lack of incoming
        // data; the 30-second ping keeps the link active and lets OkHttp detect a dead peer, which
        // surfaces as onFailure.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .pingInterval(30, TimeUnit.SECONDS)
                .build();
        Log.d(TAG, "WebSocketPlugin initialized");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returns true for the five known actions and false for any other name, which Cordova
        // treats as an unrecognized action.
        if ("connect".equals(action)) {
            // getString throws JSONException when the URL argument is missing, and that propagates
            // out of execute; optJSONObject yields null when options are absent or not an object.
            String url = args.getString(0);
            JSONObject options = args.optJSONObject(1);
            connect(url, options, callbackContext);
            return true;
        } else if ("disconnect".equals(action)) {
            lastConnectedUrl = null;
            disconnect(callbackContext);
            return true;
        } else if ("send".equals(action)) {
            String message = args.getString(0);
            send(message, callbackContext);
            return true;
        } else if ("onMessage".equals(action)) {
            // No result is sent here; the context is stored and answered later with keepCallback
            // so it can deliver many messages.
            messageCallbackContext = callbackContext;
            return true;
        } else if ("onStateChange".equals(action)) {
            stateCallbackContext = callbackContext;
            return true;
        }
        return false;
    }

    private void connect(final String url, final JSONObject options, final CallbackContext callbackContext) {
        // disconnect(null) reports no result. Its close runs asynchronously on the thread pool. A
        // socket that is still opening is closed too.
        if (webSocket != null) {
            disconnect(null);
        }
        
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 保存最后一次连接的URL和选项
                    lastConnectedUrl = url;
                    lastOptions = options;
                    
                    // 读取配置选项
                    if (options != null) {
                        try {
                            // Each key is applied as soon as it is read, so a bad later key leaves
                            // earlier ones changed. For example,
                            // {"autoReconnect":false,"reconnectDelay":"x"} keeps autoReconnect
                            // false, then getInt throws and CONFIG_ERROR is reported.
                            if (options.has("autoReconnect")) {
                                autoReconnect = options.getBoolean("autoReconnect");
                            }
                            if (options.has("reconnectDelay")) {
                                reconnectDelay = options.getInt("reconnectDelay");
                            }
                            if (options.has("maxReconnectAttempts")) {
                                maxReconnectAttempts = options.getInt("maxReconnectAttempts");
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing options: " + e.getMessage());
                            // 构建更详细的错误信息
                            JSONObject errorObject = new JSONObject();
                            try {
                                errorObject.put("type", "CONFIG_ERROR");
                                errorObject.put("message", "Error parsing options: " + e.getMessage());
                                errorObject.put("url", url);
                                callbackContext.error(errorObject);
                            } catch (JSONException ex) {
                                callbackContext.error("配置解析错误: " + e.getMessage());
                            }
                            // Ends this run without opening a socket; the error has already
                            // completed the connect callback.
                            return;
                        }
                    }
                    
                    // 检查网络状态
                    try {
                        ConnectivityManager cm = 
                            (ConnectivityManager) cordova.getActivity().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                        NetworkInfo netInfo = cm.getActiveNetworkInfo();
                        // getActiveNetworkInfo returns null when no network is active; a network
                        // that is still connecting counts as available.
                        boolean networkAvailable = netInfo != null && netInfo.isConnectedOrConnecting();
                        
                        if (!networkAvailable) {
                            JSONObject errorObject = new JSONObject();
                            try {
                                errorObject.put("type", "NETWORK_ERROR");
                                errorObject.put("message", "No network connection available");
                                errorObject.put("url", url);
                                callbackContext.error(errorObject);
                            } catch (JSONException ex) {
                                callbackContext.error("网络连接不可用");
                            }
                            return;
                        }
                    } catch (Exception e) {
                        // A failure of the check itself is logged and does not block the
                        // connection attempt.
                        Log.e(TAG, "Error checking network state: " + e.getMessage(), e);
                        // 继续尝试连接，不阻止
                    }
                    
                    // 尝试解析URL
                    new URI(url);
                    // The URI built just above is discarded; it exists only so a malformed URL
                    // throws URISyntaxException and is reported as INVALID_URL. newWebSocket then
                    // returns at once, and the handshake runs asynchronously, with the listener
                    // called on OkHttp threads.
                    Log.d(TAG, "Attempting to connect to: " + url);
                    
                    // 构建请求
                    Request request = new Request.Builder()
                            .url(url)
                            .build();

                    // 启动WebSocket连接
                    webSocket = client.newWebSocket(request, new WebSocketListener() {
                        @Override
                        public void onOpen(WebSocket webSocket, Response response) {
                            // Resetting reconnectAttempts here gives the next run of failures a
                            // full retry budget.
                            Log.d(TAG, "WebSocket connected");
                            isConnected = true;
                            reconnectAttempts = 0;
                            
                            JSONObject resultObject = new JSONObject();
                            try {
                                resultObject.put("status", "connected");
                                resultObject.put("url", url);
                                resultObject.put("code", response.code());
                                resultObject.put("message", response.message());
                                // The result completes the connect call before CONNECTED is sent
                                // to the state callback; for a WebSocket upgrade the response code
                                // is normally 101.
                                callbackContext.success(resultObject);
                            } catch (JSONException e) {
                                callbackContext.success("Connected to: " + url);
                            }
                            
                            sendStateChange("CONNECTED");
                        }

                        @Override
                        public void onMessage(WebSocket webSocket, String text) {
                            Log.d(TAG, "Received message: " + text);
                            // The text is forwarded unchanged to the JavaScript message callback.
                            sendMessage(text);
                        }

                        @Override
                        public void onMessage(WebSocket webSocket, ByteString bytes) {
                            // Binary frames are logged and go no further.
                            Log.d(TAG, "Received ByteString message");
                            // 二进制消息不转发
                        }

                        @Override
                        public void onClosing(WebSocket webSocket, int code, String reason) {
                            Log.d(TAG, "WebSocket closing: " + code + " " + reason);
                            // Answering the peer's close with code 1000 completes the close
                            // handshake, after which OkHttp calls onClosed.
                            webSocket.close(1000, null);
                        }

                        @Override
                        public void onClosed(WebSocket webSocket, int code, String reason) {
                            Log.d(TAG, "WebSocket closed: " + code + " " + reason);
                            // An earlier socket that closes late leaves the current one alone.
                            if (webSocket == WebSocketPlugin.this.webSocket) {
                                isConnected = false;
                                sendStateChange("DISCONNECTED");
                            }
                        }

                        @Override
                        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                            Log.e(TAG, "WebSocket failure: " + t.getMessage(), t);
                            // State goes to ERROR before the detailed error object completes the
                            // connect callback.
                            isConnected = false;
                            sendStateChange("ERROR");
                            
                            // 构建详细错误信息
                            JSONObject errorObject = new JSONObject();
                            try {
                                errorObject.put("type", "CONNECTION_ERROR");
                                errorObject.put("message", t.getMessage());
                                errorObject.put("url", url);
                                
                                // 添加更多详细信息
                                errorObject.put("stackTrace", Log.getStackTraceString(t));
                                
                                // 如果有响应信息，也一并发送
                                if (response != null) {
                                    errorObject.put("responseCode", response.code());
                                    errorObject.put("responseMessage", response.message());
                                }
                                
                                callbackContext.error(errorObject);
                            } catch (JSONException e) {
                                callbackContext.error("连接错误: " + t.getMessage());
                            }
                            
                            // 仅在非正常关闭情况下尝试重连
                            if (autoReconnect && reconnectAttempts < maxReconnectAttempts) {
                                reconnectAttempts++;
                                sendStateChange("RECONNECTING");
                                
                                try {
                                    // The sleep runs on the thread that delivered onFailure and
                                    // holds it for reconnectDelay milliseconds, 5000 by default.
                                    Thread.sleep(reconnectDelay);
                                    if (lastConnectedUrl != null) {
                                        // The retry reuses the original callbackContext, so its
                                        // outcome is reported through the context of the first
                                        // connect call.
                                        connect(lastConnectedUrl, lastOptions, callbackContext);
                                    }
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "Reconnect interrupted", e);
                                }
                            }
                        }
                    });
                } catch (URISyntaxException e) {
                    // Reached only from the URI check; the url field of the error object echoes
                    // the rejected string.
                    Log.e(TAG, "Invalid URL: " + e.getMessage());
                    
                    JSONObject errorObject = new JSONObject();
                    try {
                        errorObject.put("type", "INVALID_URL");
                        errorObject.put("message", "Invalid URL format: " + e.getMessage());
                        errorObject.put("url", url);
                        callbackContext.error(errorObject);
                    } catch (JSONException ex) {
                        callbackContext.error("无效的URL格式: " + e.getMessage());
                    }
                } catch (Exception e) {
                    // Catches everything else in this run, including an IllegalArgumentException
                    // from Request.Builder for a URL it cannot accept.
                    Log.e(TAG, "WebSocket connection error: " + e.getMessage(), e);
                    
                    JSONObject errorObject = new JSONObject();
                    try {
                        errorObject.put("type", "GENERAL_ERROR");
                        errorObject.put("message", e.getMessage());
                        errorObject.put("class", e.getClass().getName());
                        errorObject.put("url", url);
                        errorObject.put("stackTrace", Log.getStackTraceString(e));
                        callbackContext.error(errorObject);
                    } catch (JSONException ex) {
                        callbackContext.error("连接异常: " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * With no socket, reports not_connected when given a callback and does nothing when the
     * callback is null, as when connect calls it. With a socket, the close and its report happen
     * on the thread pool.
     */
    private void disconnect(final CallbackContext callbackContext) {
        if (webSocket != null) {
            // The socket to close is taken now: a connect that follows may replace the field
            // before this task runs.
            final WebSocket socket = webSocket;
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // OkHttp returns true when this call starts the close handshake and false
                        // when the socket is already closing or closed; 1000 is the normal-closure
                        // code.
                        boolean closed = socket.close(1000, "Closed by user");
                        // Cleared whether or not close returned true, unless a newer socket
                        // has taken its place.
                        if (socket == webSocket) {
                            isConnected = false;
                        }
                        
                        // A null callback here means an internal call from connect, which reports
                        // nothing.
                        if (callbackContext != null) {
                            if (closed) {
                                JSONObject resultObject = new JSONObject();
                                try {
                                    resultObject.put("status", "disconnected");
                                    resultObject.put("message", "WebSocket disconnected successfully");
                                    callbackContext.success(resultObject);
                                } catch (JSONException e) {
                                    callbackContext.success("Disconnected");
                                }
                            } else {
                                JSONObject resultObject = new JSONObject();
                                try {
                                    resultObject.put("type", "DISCONNECT_ERROR");
                                    resultObject.put("message", "Failed to disconnect WebSocket");
                                    callbackContext.error(resultObject);
                                } catch (JSONException e) {
                                    callbackContext.error("Failed to disconnect");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error disconnecting WebSocket: " + e.getMessage(), e);
                        if (callbackContext != null) {
                            JSONObject resultObject = new JSONObject();
                            try {
                                resultObject.put("type", "DISCONNECT_ERROR");
                                resultObject.put("message", e.getMessage());
                                resultObject.put("class", e.getClass().getName());
                                resultObject.put("stackTrace", Log.getStackTraceString(e));
                                callbackContext.error(resultObject);
                            } catch (JSONException ex) {
                                callbackContext.error("断开连接错误: " + e.getMessage());
                            }
                        }
                    }
                }
            });
        } else if (callbackContext != null) {
            // Still a success: asking to disconnect with no socket is not treated as an error.
            JSONObject statusObject = new JSONObject();
            try {
                statusObject.put("status", "not_connected");
                statusObject.put("message", "WebSocket was not connected");
                callbackContext.success(statusObject);
            } catch (JSONException e) {
                callbackContext.success("Not connected");
            }
        }
    }

    private void send(final String message, final CallbackContext callbackContext) {
        // Both conditions are checked on the caller's thread before the task is queued.
        if (webSocket != null && isConnected) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The field is read again when the task runs, so the message goes to
                        // whichever socket is current then. OkHttp returns false when the socket
                        // is closing or closed or its outgoing queue is full.
                        boolean sent = webSocket.send(message);
                        if (sent) {
                            JSONObject resultObject = new JSONObject();
                            try {
                                resultObject.put("status", "sent");
                                resultObject.put("message", "Message sent successfully");
                                callbackContext.success(resultObject);
                            } catch (JSONException e) {
                                callbackContext.success("Message sent");
                            }
                        } else {
                            JSONObject resultObject = new JSONObject();
                            try {
                                resultObject.put("type", "SEND_ERROR");
                                resultObject.put("message", "Failed to send message");
                                callbackContext.error(resultObject);
                            } catch (JSONException e) {
                                callbackContext.error("Failed to send message");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error sending message: " + e.getMessage(), e);
                        JSONObject resultObject = new JSONObject();
                        try {
                            resultObject.put("type", "SEND_ERROR");
                            resultObject.put("message", e.getMessage());
                            resultObject.put("class", e.getClass().getName());
                            resultObject.put("stackTrace", Log.getStackTraceString(e));
                            callbackContext.error(resultObject);
                        } catch (JSONException ex) {
                            callbackContext.error("发送消息错误: " + e.getMessage());
                        }
                    }
                }
            });
        } else {
            // The two flags tell the cases apart: a socket still in its handshake gives
            // isConnected false and hasWebSocket true.
            JSONObject errorObject = new JSONObject();
            try {
                errorObject.put("type", "NOT_CONNECTED");
                errorObject.put("message", "WebSocket not connected");
                errorObject.put("isConnected", isConnected);
                errorObject.put("hasWebSocket", webSocket != null);
                callbackContext.error(errorObject);
            } catch (JSONException e) {
                callbackContext.error("WebSocket not connected");
            }
        }
    }

    /**
     * keepCallback keeps the JavaScript callback registered after this result; without it Cordova
     * releases the callback after the first message.
     */
    private void sendMessage(String message) {
        if (messageCallbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, message);
            result.setKeepCallback(true);
            messageCallbackContext.sendPluginResult(result);
        }
    }

    /**
     * Sends CONNECTED, DISCONNECTED, ERROR or RECONNECTING as plain strings, kept open the same
     * way as messages.
     */
    private void sendStateChange(String state) {
        if (stateCallbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, state);
            result.setKeepCallback(true);
            stateCallbackContext.sendPluginResult(result);
        }
    }

    /**
     * Unlike disconnect, closes on the calling thread and reports nothing to JavaScript.
     */
    @Override
    public void onDestroy() {
        if (webSocket != null) {
            webSocket.close(1000, "Application closed");
            // After the field is cleared, the identity check in onClosed no longer matches this
            // socket, so no DISCONNECTED state is sent, and send rejects because webSocket is
            // null.
            webSocket = null;
        }
        super.onDestroy();
    }
}
