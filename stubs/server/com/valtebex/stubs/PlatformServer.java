/*
 * Stand-in for the platform's server, which can't be had here: a small working replacement that
 * answers the SDK's three calls from the request and the table of apps in stubs/server/apps.properties.
 * install() starts one on 127.0.0.1 for each of the SDK's fixed hosts and, by a URLStreamHandlerFactory,
 * sends http and https requests for those hosts to it; every other host is refused.
 */
package com.valtebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class PlatformServer {
    public static final String RELEASE_HOST = "api.service.example";
    public static final String STAGING_HOST = "test.staging.example";
    private static final String PATH = "/igame/h5/v1.0/";
    /** Keeps each host's port where every Robolectric sandbox sees it: the factory is set once per JVM. */
    private static final String PORT_PROPERTY = "ibx.stub.port.";

    private PlatformServer() {
    }

    public static synchronized void install() throws IOException {
        if (System.getProperty(PORT_PROPERTY + RELEASE_HOST) != null) {
            return;
        }
        Properties apps = new Properties();
        try (InputStream in = PlatformServer.class.getResourceAsStream("/apps.properties")) {
            apps.load(in);
        }
        final Map<String, URL> loopback = new HashMap<>();
        for (final String host : new String[]{RELEASE_HOST, STAGING_HOST}) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> answer(exchange, host, apps));
            server.start();
            int port = server.getAddress().getPort();
            // Made before the factory is set, so it keeps the JDK's own http handler.
            loopback.put(host, new URL("http://127.0.0.1:" + port + "/"));
            System.setProperty(PORT_PROPERTY + host, String.valueOf(port));
        }
        URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                URL target = loopback.get(url.getHost());
                if (target == null) {
                    throw new UnknownHostException(url.getHost() + ": only the platform's hosts are served here");
                }
                return new URL(target, url.getFile()).openConnection();
            }
        });
    }

    private static void answer(HttpExchange exchange, String host, Properties apps) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = form(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String body;
        if (path.equals(PATH + "imoney/getStateColor") && "GET".equals(exchange.getRequestMethod())) {
            body = apps.getProperty(String.valueOf(fields.get("appKey")));
        } else if ((path.equals(PATH + "access") || path.equals(PATH + "accessHight"))
                && "POST".equals(exchange.getRequestMethod())) {
            fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            StringBuilder address = new StringBuilder("https://h5." + host + "/igame/index.html?from=")
                    .append(path.substring(PATH.length()));
            for (String name : new String[]{"app_key", "device", "device_info", "target_id"}) {
                String value = fields.get(name);
                if (value == null || value.isEmpty()) {
                    address = null;
                    break;
                }
                address.append('&').append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            body = address == null || !apps.containsKey(fields.get("app_key")) ? null : address.toString();
        } else {
            body = "no such call";
            status = 404;
        }
        if (body == null) {
            body = "unknown app key or missing field";
            status = 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
