/*
 * Performs one blocking HTTP request to a fixed URL and reports the outcome to an IBXListener.
 * request opens the connection, form-encodes the parameters into the body only for POST, then
 * either reads the whole response as UTF-8 text for success or hands failed the status code or the
 * IOException.
 */
package com.valtebex.ibxmodule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP 请求：在调用线程上执行（调用方已放在 SDK 的线程池中），POST 时参数以表单编码发送
 */
public class BepHttpClient {
    /**
     * Used for both the connect wait and the read wait, in milliseconds, so a stalled server ends
     * the call after about 15 seconds in either phase.
     */
    private static final int TIMEOUT = 15000;
    private final String url;

    public BepHttpClient(String url) {
        this.url = url;
    }

    /**
     * Calls success with the response body on HTTP 200, failed with the status code otherwise, or
     * with the exception when the request could not be made.
     */
    public void request(Map<String, String> params, String method, IBXListener listener) {
        // Declared outside the try so finally can disconnect it; it stays null when the URL is
        // malformed or opening fails.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Only POST sends a body; for any other method the params map is ignored.
            if ("POST".equals(method)) {
                StringBuilder form = new StringBuilder();
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // The separator goes before every pair but the first, in the map's
                        // iteration order; for example a=1 and b=x y give a=1&b=x+y. Keys and
                        // values must not be null, since encoding null throws.
                        if (form.length() > 0) {
                            form.append('&');
                        }
                        form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                }
                // setDoOutput must come before getOutputStream; an empty or null map still sends a
                // zero-length form body.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            // Sends the request if it has not gone yet and blocks until the status line arrives.
            int code = connection.getResponseCode();
            // Any status but 200, other 2xx codes included, goes to failed as an Integer and the
            // body is never read.
            if (code != HttpURLConnection.HTTP_OK) {
                listener.failed(code);
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Collects the whole body in 4 KB chunks before decoding, so multi-byte UTF-8
            // characters split across chunks stay intact.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            listener.success(body.toString("UTF-8"));
        } catch (IOException e) {
            listener.failed(e);
        } finally {
            // Runs on every path, including the early return after a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
