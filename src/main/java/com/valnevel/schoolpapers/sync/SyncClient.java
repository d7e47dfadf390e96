/*
 * Pushes locally queued paper operations to a staging sync service, pulls remote changes, and
 * uploads original files for accepted creates. synchronize loads credentials, checks the session,
 * then posts each pending operation as its own single-operation batch, applies the returned
 * changes, stores the returned cursor and records the outcome; a final empty batch pulls any
 * remaining changes. Every request is built by open, which adds the bearer token and device
 * headers, and finished by read, which buffers the response body. The cursor lives in its own
 * preferences file and is saved after each response, so a later run resumes from it.
 */
package com.valnevel.schoolpapers.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnevel.schoolpapers.BuildConfig;
import com.valnevel.schoolpapers.core.Hashing;
import com.valnevel.schoolpapers.data.OriginalRecord;
import com.valnevel.schoolpapers.data.PaperRepository;
import com.valnevel.schoolpapers.data.PendingOperation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Synchronizes paper metadata and originals with the staging service.
 * Uploads use fixed-length streaming and never hold an original in memory.
 */
public final class SyncClient {
    private static final String BASE_URL = "https://sync-staging.example";
    private final PaperRepository repository;
    private final StagingCredentials credentials;
    /**
     * Holds only the "cursor" long, which reads as 0 before the first sync.
     */
    private final SharedPreferences state;

    public SyncClient(Context context, PaperRepository repository) {
        // Construction itself fails unless the build channel is DEV and the environment is
        // Staging, so no other build can make requests.
        if (!"DEV".equals(BuildConfig.CHANNEL) || !"Staging".equals(BuildConfig.ENVIRONMENT)) {
            throw new IllegalStateException("Remote staging sync is DEV-only");
        }
        this.repository = repository;
        credentials = new StagingCredentials(context);
        state = context.getSharedPreferences("staging-sync-state", Context.MODE_PRIVATE);
    }

    /**
     * Returns counts of accepted and conflicting operations and of changes in the final pull;
     * throws when enrollment is missing, the session is refused, or any response has an unexpected
     * status.
     */
    public Result synchronize() throws Exception {
        StagingCredentials.Values values = credentials.load();
        if (values == null) throw new IllegalStateException("Staging enrollment is required");
        HttpResult session = request("GET", "/v1/session", values, null, null);
        // A 401 on the session check erases the stored credentials, so the next call fails with
        // the enrollment message until save runs again.
        if (session.status == 401) {
            credentials.clear();
            throw new IllegalStateException("Staging session expired or was revoked");
        }
        requireStatus(session, 200, "Session validation failed");

        long cursor = state.getLong("cursor", 0);
        int accepted = 0;
        int conflicts = 0;
        // Each operation is sent alone, so the response's results array is read only at index 0.
        for (PendingOperation operation : repository.pendingOperations()) {
            String payload = repository.operationPayload(operation);
            JSONObject envelope = new JSONObject()
                .put("operation_id", operation.operationId())
                .put("idempotency_key", operation.idempotencyKey())
                .put("household_id", values.householdId())
                .put("aggregate_type", "paper")
                .put("aggregate_id", operation.aggregateId())
                .put("mutation", operation.mutation())
                .put("base_revision", operation.baseRevision())
                .put("payload", new JSONObject(payload))
                .put("payload_sha256", Hashing.sha256(payload))
                .put("client_time", operation.createdAt());
            JSONObject request = new JSONObject()
                .put("environment", "staging")
                .put("cursor", cursor)
                .put("household_id", values.householdId())
                .put("operations", new JSONArray().put(envelope));
            HttpResult response = request("POST", "/v1/sync", values, request.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            // A 401 or 5xx aborts the loop; operations handled earlier keep their marks and the
            // cursor already saved.
            if (response.status == 401) throw new IllegalStateException("Staging session expired or was revoked");
            if (response.status >= 500) throw new IOException("Staging service is temporarily unavailable");
            requireStatus(response, 200, "Sync request was rejected");
            JSONObject responseBody = new JSONObject(response.body);
            JSONObject result = responseBody.getJSONArray("results").getJSONObject(0);
            // Changes are applied and the cursor saved before the status is examined, so a
            // conflict or rejection still advances the cursor.
            applyChanges(responseBody.getJSONArray("changes"));
            cursor = responseBody.getLong("cursor");
            state.edit().putLong("cursor", cursor).apply();
            String status = result.getString("status");
            if (status.equals("accepted")) {
                // The original is uploaded before the operation is marked synced; if the upload
                // throws, the mark is never written.
                if (operation.mutation().equals("create")) uploadOriginal(values, repository.originalForPaper(operation.aggregateId()));
                repository.markOperationSynced(operation.operationId());
                accepted++;
            } else if (status.equals("conflict")) {
                repository.markOperationAttempt(operation.operationId(), "conflict", "Remote revision conflict preserved");
                conflicts++;
            } else {
                repository.markOperationAttempt(operation.operationId(), "rejected", "Remote operation rejected: " + result.optString("error_code", "unknown"));
            }
        }
        // An empty operations list asks only for changes after the cursor reached by the loop.
        HttpResult pull = request("POST", "/v1/sync", values,
            new JSONObject().put("environment", "staging").put("cursor", cursor)
                .put("household_id", values.householdId()).put("operations", new JSONArray()).toString().getBytes(StandardCharsets.UTF_8),
            "application/json");
        requireStatus(pull, 200, "Pull synchronization failed");
        JSONObject pullBody = new JSONObject(pull.body);
        applyChanges(pullBody.getJSONArray("changes"));
        state.edit().putLong("cursor", pullBody.getLong("cursor")).apply();
        // pulledChanges counts every change in the pull response, including non-paper ones that
        // applyChanges skips.
        return new Result(accepted, conflicts, pullBody.getJSONArray("changes").length());
    }

    /**
     * Only paper changes are applied: a deleted state_status wins, otherwise state_json is parsed
     * and only its title is passed on; a change with null state_json or no title has no effect.
     * The revision is handed to the repository with each change.
     */
    private void applyChanges(JSONArray changes) throws Exception {
        for (int index = 0; index < changes.length(); index++) {
            JSONObject change = changes.getJSONObject(index);
            if (!change.optString("aggregate_type").equals("paper")) continue;
            String paperId = change.getString("aggregate_id");
            int revision = change.getInt("revision");
            if (change.optString("state_status").equals("deleted")) repository.applyRemoteDelete(paperId, revision);
            else if (!change.isNull("state_json")) {
                // This local state shadows the cursor preferences field.
                JSONObject state = new JSONObject(change.getString("state_json"));
                if (state.has("title")) repository.applyRemotePaperState(paperId, revision, state.getString("title"));
            }
        }
    }

    private void uploadOriginal(StagingCredentials.Values values, OriginalRecord original) throws Exception {
        // A paper made without an original has nothing to upload.
        if (original == null) return;
        File file = new File(original.path());
        // The file must still exist with the recorded size; for example a 1000-byte file recorded
        // as 1200 bytes throws before any request is opened.
        if (!file.isFile() || file.length() != original.byteCount()) throw new IOException("Local original is unavailable or changed");
        HttpURLConnection connection = open("PUT", "/v1/objects/" + original.objectId(), values);
        connection.setRequestProperty("Content-Type", original.mediaType());
        connection.setRequestProperty("X-Household-ID", values.householdId());
        connection.setRequestProperty("X-Paper-ID", original.paperId());
        connection.setRequestProperty("X-Content-SHA256", original.sha256());
        connection.setRequestProperty("X-Content-Length", Long.toString(original.byteCount()));
        // Fixed-length mode with the verified size lets the file stream through in chunks without
        // buffering the whole body.
        connection.setFixedLengthStreamingMode(original.byteCount());
        connection.setDoOutput(true);
        try (InputStream input = new FileInputStream(file); OutputStream output = connection.getOutputStream()) {
            copy(input, output);
        }
        HttpResult response = read(connection);
        // Both 200 and 201 count as a successful upload.
        if (response.status != 200 && response.status != 201) requireStatus(response, 201, "Original upload failed");
    }

    /**
     * A null body sends no request body, as for the session GET; otherwise the exact byte length
     * is declared before writing.
     */
    private HttpResult request(String method, String path, StagingCredentials.Values values, byte[] body, String contentType) throws IOException {
        HttpURLConnection connection = open(method, path, values);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
        }
        return read(connection);
    }

    private HttpURLConnection open(String method, String path, StagingCredentials.Values values) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        connection.setRequestMethod(method);
        // Connect waits at most 15 seconds and each read at most 30 seconds.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Authorization", "Bearer " + values.token());
        connection.setRequestProperty("X-Device-ID", values.deviceId());
        connection.setRequestProperty("Accept", "application/json");
        connection.setUseCaches(false);
        return connection;
    }

    private HttpResult read(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // Responses of 400 and above are read from the error stream, which may be null; then the
        // body stays empty.
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (stream != null) try (InputStream input = stream) { copy(input, buffer); }
        connection.disconnect();
        return new HttpResult(status, new String(buffer.toByteArray(), StandardCharsets.UTF_8));
    }

    private void requireStatus(HttpResult result, int expected, String message) throws IOException {
        // The status is appended to the message, for example "Sync request was rejected (HTTP
        // 409)".
        if (result.status != expected) throw new IOException(message + " (HTTP " + result.status + ")");
    }

    private void copy(InputStream input, OutputStream output) throws IOException {
        // Copies in 64 KiB chunks until the input reports end of stream.
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
    }

    private record HttpResult(int status, String body) {}
    /**
     * Summary handed back by synchronize; rejected operations are not counted in it.
     */
    public record Result(int accepted, int conflicts, int pulledChanges) {}
}
