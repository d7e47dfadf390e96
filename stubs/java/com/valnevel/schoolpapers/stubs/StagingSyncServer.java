/*
 * Stand-in for the Staging sync service (https://sync-staging.example): HTTPS on 127.0.0.1:443
 * with the certificate the build makes. It serves the three calls SyncClient makes:
 * GET /v1/session (200 for an enrolled bearer token, 401 otherwise), POST /v1/sync (each operation
 * is accepted when its base_revision matches the service's revision of that paper, else it is a
 * conflict; the answer holds the results, the changes after the client's cursor and the new
 * cursor) and PUT /v1/objects/<id> (stores the body after checking its length and SHA-256, 201).
 * State is kept in memory per household. Run it alone with its main method and the tokens to
 * enroll; the build's JVM settings point sync-staging.example at this machine.
 */
package com.valnevel.schoolpapers.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.valnevel.schoolpapers.core.Hashing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StagingSyncServer implements AutoCloseable {
    private final HttpsServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Household> households = new HashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    private static final class Household {
        final Map<String, Integer> revisions = new HashMap<>();
        final Map<String, JSONObject> resultsByKey = new HashMap<>();
        final List<JSONObject> changes = new ArrayList<>();
    }

    public StagingSyncServer(String... enrolledTokens) throws Exception {
        char[] password = System.getProperty("staging.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("staging.keyStore"))) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        tokens.addAll(List.of(enrolledTokens));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new StagingSyncServer(args);
        System.out.println("Staging sync stand-in on https://127.0.0.1:443 with " + args.length + " enrolled token(s)");
    }

    /** The stored body of an uploaded object, or null. */
    public byte[] object(String objectId) {
        return objects.get(objectId);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.equals("/v1/session")) {
                send(exchange, 200, "{\"status\":\"active\"}");
            } else if (method.equals("POST") && path.equals("/v1/sync")) {
                send(exchange, 200, sync(new JSONObject(new String(body, StandardCharsets.UTF_8))).toString());
            } else if (method.equals("PUT") && path.startsWith("/v1/objects/")) {
                String length = exchange.getRequestHeaders().getFirst("X-Content-Length");
                String sha256 = exchange.getRequestHeaders().getFirst("X-Content-SHA256");
                if (length == null || sha256 == null || body.length != Long.parseLong(length)
                        || !Hashing.sha256(body).equalsIgnoreCase(sha256)) {
                    send(exchange, 400, "{\"error\":\"content_mismatch\"}");
                    return;
                }
                objects.put(path.substring("/v1/objects/".length()), body);
                send(exchange, 201, "{\"status\":\"stored\"}");
            } else {
                send(exchange, 404, "{\"error\":\"not_found\"}");
            }
        } catch (JSONException | NumberFormatException error) {
            send(exchange, 400, "{\"error\":\"malformed_request\"}");
        }
    }

    private synchronized JSONObject sync(JSONObject request) throws JSONException {
        Household household = households.computeIfAbsent(request.getString("household_id"), id -> new Household());
        JSONArray results = new JSONArray();
        JSONArray operations = request.getJSONArray("operations");
        for (int index = 0; index < operations.length(); index++) {
            JSONObject operation = operations.getJSONObject(index);
            // A repeated idempotency key gets the first answer again and changes nothing.
            JSONObject result = household.resultsByKey.get(operation.getString("idempotency_key"));
            if (result == null) {
                result = apply(household, operation);
                household.resultsByKey.put(operation.getString("idempotency_key"), result);
            }
            results.put(result);
        }
        long cursor = request.getLong("cursor");
        JSONArray changes = new JSONArray();
        for (int index = (int) Math.max(0, cursor); index < household.changes.size(); index++) changes.put(household.changes.get(index));
        return new JSONObject().put("results", results).put("changes", changes).put("cursor", household.changes.size());
    }

    private JSONObject apply(Household household, JSONObject operation) throws JSONException {
        String paperId = operation.getString("aggregate_id");
        String mutation = operation.getString("mutation");
        int revision = household.revisions.getOrDefault(paperId, 0);
        JSONObject result = new JSONObject().put("operation_id", operation.getString("operation_id"));
        if (!List.of("create", "confirm_title", "delete").contains(mutation)) {
            return result.put("status", "rejected").put("error_code", "unsupported_mutation");
        }
        if (operation.getInt("base_revision") != revision) return result.put("status", "conflict").put("revision", revision);
        household.revisions.put(paperId, revision + 1);
        JSONObject change = new JSONObject().put("aggregate_type", "paper").put("aggregate_id", paperId).put("revision", revision + 1);
        if (mutation.equals("delete")) {
            change.put("state_status", "deleted");
        } else {
            change.put("state_status", "active")
                    .put("state_json", new JSONObject().put("title", operation.getJSONObject("payload").getString("title")).toString());
        }
        household.changes.add(change);
        return result.put("status", "accepted").put("revision", revision + 1);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
