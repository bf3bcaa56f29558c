/*
 * Stand-in for the acceleration SDK's config and stats server: HTTPS on 127.0.0.1 (free port), key
 * store target/sdk-server/keystore.p12 made by keytool at build time (pom.xml). POST /config answers
 * the config of stubs/sdk-server/config.json, valid true for a client key listed there and false for
 * any other; POST /stats keeps a gzip or plain JSON body signed by RequestSigner's Authorization
 * header for a listed key (204), else 401; GET /stats lists the kept bodies as a JSON array.
 * Started by the tests and by the start (src/test/java/com/ixmelor/accelerator/Start.java).
 */
package com.ixmelor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SdkServer {
    private final HttpsServer server;
    private final JSONObject data;
    private final JSONArray stats = new JSONArray();

    private SdkServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/sdk-server/config.json")), StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/sdk-server/keystore.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/config", this::config);
        server.createContext("/stats", this::stats);
        server.start();
    }

    public static SdkServer start() throws Exception {
        return new SdkServer();
    }

    /** The base URL, for the system property ixmelor.sdk.url. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void config(HttpExchange exchange) throws IOException {
        try {
            String key = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8)).optString("clientkey");
            JSONObject config = new JSONObject(data.getJSONObject("config").toString());
            config.put("valid", isKnown(key));
            reply(exchange, 200, config.toString());
        } catch (Exception e) {
            reply(exchange, 400, "");
        }
    }

    private void stats(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            synchronized (stats) {
                reply(exchange, 200, stats.toString());
            }
            return;
        }
        try {
            if (!isSigned(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "");
                return;
            }
            byte[] body = body(exchange);
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            JSONObject received = new JSONObject(new String(body, StandardCharsets.UTF_8));
            synchronized (stats) {
                stats.put(received);
            }
            reply(exchange, 204, null);
        } catch (Exception e) {
            reply(exchange, 400, "");
        }
    }

    /** "IXM key:timestamp:signature" with signature = Base64(HMAC-SHA256(timestamp, key)). */
    private boolean isSigned(String header) throws Exception {
        if (header == null || !header.startsWith("IXM ")) return false;
        String[] parts = header.substring(4).split(":");
        if (parts.length != 3 || !isKnown(parts[0])) return false;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(parts[0].getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] expected = mac.doFinal(parts[1].getBytes(StandardCharsets.UTF_8));
        return MessageDigest.isEqual(expected, Base64.getDecoder().decode(parts[2]));
    }

    private boolean isKnown(String key) {
        JSONArray keys = data.optJSONArray("keys");
        for (int i = 0; i < keys.length(); i++) {
            if (keys.optString(i).equals(key)) return true;
        }
        return false;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, text == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
