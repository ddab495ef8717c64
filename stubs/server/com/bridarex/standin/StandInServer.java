/*
 * Serves JSON on a free loopback port, and handle routes each POST by path to the token, reply or
 * upload handler. ID tokens that token issues are the only ones reply accepts. holdUploads parks
 * upload threads in awaitRelease until it is called again with false.
 */
package com.bridarex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in, on this machine's loopback, for the servers the app talks to and that can't be had
 * here: Google's token endpoint (securetoken.googleapis.com: refresh token -> ID token), Firebase
 * Storage's multipart upload (firebasestorage.googleapis.com), and the app's own API
 * (POST {baseUrl}/api/notifications/reply). A request for https://HOST/PATH arrives as /HOST/PATH
 * (see HostNetwork). It does the work for real: it knows the refresh tokens it is given, issues
 * ID tokens, refuses unknown ones, records replies and stores uploaded bytes.
 */
public final class StandInServer {
    private final HttpServer server;
    private final Map<String, String> refreshTokens = Collections.synchronizedMap(new HashMap<>());
    private final Set<String> idTokens = Collections.synchronizedSet(new HashSet<>());
    public final List<Map<String, String>> replies = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, byte[]> objects = Collections.synchronizedMap(new LinkedHashMap<>());
    private boolean holdUploads;

    private StandInServer(HttpServer server) {
        this.server = server;
    }

    public static StandInServer start() throws IOException {
        StandInServer standIn = new StandInServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A refresh token the token endpoint accepts, for the given user. */
    public void addRefreshToken(String refreshToken, String userId) {
        refreshTokens.put(refreshToken, userId);
    }

    /** While held, the storage upload answers nothing (a stalled network) until released. */
    public synchronized void holdUploads(boolean hold) {
        holdUploads = hold;
        notifyAll();
    }

    private synchronized void awaitRelease() {
        while (holdUploads) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "{\"error\":\"method\"}");
            } else if (path.equals("/securetoken.googleapis.com/v1/token")) {
                token(exchange, new String(body, StandardCharsets.UTF_8));
            } else if (path.endsWith("/api/notifications/reply")) {
                reply(exchange, new String(body, StandardCharsets.UTF_8));
            } else if (path.startsWith("/firebasestorage.googleapis.com/v0/b/") && path.endsWith("/o")) {
                upload(exchange, path.substring("/firebasestorage.googleapis.com/v0/b/".length(), path.length() - 2), body);
            } else {
                respond(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException | org.json.JSONException e) {
            respond(exchange, 400, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    private void token(HttpExchange exchange, String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String userId = refreshTokens.get(fields.get("refresh_token"));
        if (!"refresh_token".equals(fields.get("grant_type")) || userId == null) {
            respond(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"INVALID_REFRESH_TOKEN\"}}");
            return;
        }
        String idToken = "id-" + UUID.randomUUID();
        idTokens.add(idToken);
        // Returns id_token, refresh_token, expires_in, token_type and user_id only, while the real
        // securetoken endpoint also sends access_token and project_id.
        respond(exchange, 200, "{\"id_token\":\"" + idToken + "\",\"refresh_token\":\"" + fields.get("refresh_token")
            + "\",\"expires_in\":\"3600\",\"token_type\":\"Bearer\",\"user_id\":\"" + userId + "\"}");
    }

    private void reply(HttpExchange exchange, String json) throws IOException, org.json.JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !idTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            respond(exchange, 401, "{\"error\":\"unauthenticated\"}");
            return;
        }
        org.json.JSONObject body = new org.json.JSONObject(json);
        Map<String, String> reply = new LinkedHashMap<>();
        for (String key : new String[] {"threadId", "text", "clientId"}) {
            reply.put(key, body.getString(key));
        }
        replies.add(reply);
        respond(exchange, 200, "{\"ok\":true,\"messageId\":\"m-" + replies.size() + "\"}");
    }

    private void upload(HttpExchange exchange, String bucket, byte[] body) throws IOException {
        awaitRelease();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String query = exchange.getRequestURI().getRawQuery();
        // Any Authorization value that starts with "Firebase " passes here, whereas the real
        // Firebase Storage verifies the token.
        if (authorization == null || !authorization.startsWith("Firebase ") || contentType == null
                || !contentType.startsWith("multipart/related; boundary=") || query == null || !query.startsWith("name=")) {
            respond(exchange, 401, "{\"error\":\"unauthenticated or malformed\"}");
            return;
        }
        String name = URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8);
        byte[] delimiter = ("--" + contentType.substring(contentType.indexOf('=') + 1)).getBytes(StandardCharsets.UTF_8);
        // Parts: metadata JSON, then the content; each part's headers end at a blank line.
        int second = indexOf(body, delimiter, indexOf(body, delimiter, 0) + delimiter.length);
        int contentStart = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), second) + 4;
        int contentEnd = indexOf(body, ("\r\n" + new String(delimiter, StandardCharsets.UTF_8) + "--").getBytes(StandardCharsets.UTF_8), contentStart);
        if (second < 0 || contentStart < 4 || contentEnd < 0) {
            respond(exchange, 400, "{\"error\":\"malformed multipart body\"}");
            return;
        }
        byte[] content = java.util.Arrays.copyOfRange(body, contentStart, contentEnd);
        objects.put(bucket + "/" + name, content);
        // Sends back only name, bucket and size, far fewer fields than the object metadata a real
        // Firebase Storage upload returns.
        respond(exchange, 200, "{\"name\":\"" + name + "\",\"bucket\":\"" + bucket + "\",\"size\":\"" + content.length + "\"}");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
