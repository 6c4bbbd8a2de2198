/*
 * Sends form posts to a server whose base address comes from a system property, and reports each
 * outcome to an HttpCallback. getToken builds a form with the serial under "sn" and posts it to
 * the relative url "token". post resolves the url, copies the headers and enqueues the call. Each
 * path reports to the callback once: a missing address at once on the caller's thread, and every
 * other outcome later from okhttp.
 */
package com.welrarex.middleware.network;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Posts to the middleware's server over okhttp. The server's address is the system property
 * "middleware.server" (e.g. http://127.0.0.1:8080/); a url is resolved against it. Replies come
 * on okhttp's threads.
 */
public class HttpClient {

    /**
     * A single instance shares one OkHttpClient and therefore one connection pool for all
     * requests.
     */
    private static final HttpClient instance = new HttpClient();

    private final OkHttpClient client = new OkHttpClient();

    public static HttpClient getInstance() {
        return instance;
    }

    /**
     * Asks the server for a token for the device serial.
     */
    public static void getToken(String serial, HttpCallback<String> callback) {
        getInstance().post("token", new FormBody.Builder().add("sn", serial).build(), callback, null);
    }

    public void post(String url, RequestBody body, HttpCallback<String> callback, Map<String, String> headers) {
        HttpUrl server = HttpUrl.parse(System.getProperty("middleware.server", ""));
        HttpUrl address = server == null ? null : server.resolve(url);
        if (address == null) {
            callback.onFailure(url, new HttpError(-1, "no server address"));
            return;
        }
        Request.Builder builder = new Request.Builder().url(address).post(body);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header replaces any value already set under the same name, so only the map's
                // value is sent.
                builder.header(header.getKey(), header.getValue());
            }
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures with no HTTP reply, such as a refused connection, are
                // reported with code -1 and the exception's text.
                callback.onFailure(url, new HttpError(-1, e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the body after it has been read, which releases the
                // connection back to the pool.
                try (ResponseBody responseBody = response.body()) {
                    String text = responseBody.string();
                    if (response.isSuccessful()) {
                        callback.onSuccess(text, response.headers().toMultimap());
                    } else {
                        // A non-2xx reply counts as a failure. Its status and body text go to the
                        // callback, so a 404 arrives as code 404.
                        callback.onFailure(url, new HttpError(response.code(), text));
                    }
                }
            }
        });
    }
}
