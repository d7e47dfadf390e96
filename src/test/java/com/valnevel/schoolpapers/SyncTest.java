/*
 * Tests Staging enrollment and sync against StagingSyncServer, which is started with the session
 * token before each test and closed after it. enroll() enters the token, household and device
 * through Developer tools. sync() taps the sync action, waits for a different dialog and returns
 * its message, shaped as accepted · conflicts · pulled. otherDeviceRenames posts a title change
 * straight to the sync endpoint with the same token, playing a second device of the household so
 * that pulls and conflicts can be produced.
 */
package com.valnevel.schoolpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.valnevel.schoolpapers.data.OriginalRecord;
import com.valnevel.schoolpapers.data.PaperSummary;
import com.valnevel.schoolpapers.stubs.StagingSyncServer;
import com.valnevel.schoolpapers.sync.StagingCredentials;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/** Staging setup and sync against the stand-in of the Staging service. */
public class SyncTest extends AppTest {
    /**
     * Long enough to pass Staging setup, where a value such as "short" is refused.
     */
    private static final String TOKEN = "staging-session-0123456789abcdef-0123";
    private StagingSyncServer server;

    @Before
    public void startService() throws Exception {
        server = new StagingSyncServer(TOKEN);
    }

    @After
    public void stopService() {
        server.close();
    }

    private void enroll() {
        tap("Settings");
        tap("Developer tools");
        tap("Staging setup");
        answer(TOKEN, "household-1", "device-a");
    }

    private String sync() throws InterruptedException {
        AlertDialog before = dialog();
        tap("Sync with Staging");
        waitFor(() -> dialog() != before);
        return message();
    }

    /** A second device of the household changes a title. */
    private void otherDeviceRenames(String paperId, int baseRevision, String title) throws Exception {
        // The change is a confirm_title on the paper, built on the given base_revision, with fresh
        // operation and idempotency ids so that each call counts as a new change.
        JSONObject operation = new JSONObject().put("operation_id", UUID.randomUUID().toString())
                .put("idempotency_key", UUID.randomUUID().toString()).put("aggregate_type", "paper")
                .put("aggregate_id", paperId).put("mutation", "confirm_title").put("base_revision", baseRevision)
                .put("payload", new JSONObject().put("title", title));
        HttpURLConnection connection = (HttpURLConnection) new URL("https://sync-staging.example/v1/sync").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + TOKEN);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(new JSONObject().put("cursor", 0).put("household_id", "household-1")
                    .put("operations", new JSONArray().put(operation)).toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The server must accept the change, so that a later sync has something to pull or to
        // conflict with.
        assertEquals("accepted", answer.getJSONArray("results").getJSONObject(0).getString("status"));
    }

    @Test
    public void stagingSetupRefusesAShortTokenAndSavesAGoodOne() throws Exception {
        tap("Settings");
        tap("Developer tools");
        tap("Staging setup");
        answer("short", "household-1", "device-a");
        assertEquals("Token, household, and device are required", message());
        tap("Staging setup");
        answer(TOKEN, "household-1", "device-a");
        assertEquals("This device is enrolled for Staging sync.", message());
        assertEquals(new StagingCredentials.Values(TOKEN, "household-1", "device-a"), new StagingCredentials(activity).load());
    }

    @Test
    public void syncSendsTheLibraryAndItsOriginals() throws Exception {
        PaperSummary report = repository.importOriginal(Documents.put("report.png", "image/png", image(Color.BLUE, Bitmap.CompressFormat.PNG)), "Report", false);
        repository.createManualPaper("Club form");
        PaperSummary draft = repository.importOriginal(Documents.put("draft.png", "image/png", image(Color.RED, Bitmap.CompressFormat.PNG)), "Draft", false);
        repository.confirmTitle(draft.id(), "Final");
        enroll();
        // Four operations are pending: two imports, the manual paper and the title confirmation,
        // and one sync sends them all.
        assertTrue(screen().contains("4 pending local operation(s)."));
        assertEquals("4 accepted · 0 conflicts · 0 pulled", sync());
        assertTrue(screen().contains("0 pending local operation(s)."));
        OriginalRecord original = repository.originalForPaper(report.id());
        // The server's copy of the report original, fetched by its object id, must match the local
        // file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(original.path()).toPath()), server.object(original.objectId()));
        assertEquals("Final", repository.findPaper(draft.id()).title());
    }

    @Test
    public void anotherDevicesTitleIsPulledAndAConcurrentEditStaysAConflict() throws Exception {
        PaperSummary paper = repository.createManualPaper("Trip");
        enroll();
        assertEquals("1 accepted · 0 conflicts · 0 pulled", sync());
        // After the first sync the paper is at revision 1, so the other device's rename on base 1
        // is accepted and comes back here as one pulled change.
        otherDeviceRenames(paper.id(), 1, "Zoo trip");
        assertEquals("0 accepted · 0 conflicts · 1 pulled", sync());
        assertEquals("Zoo trip", repository.findPaper(paper.id()).title());

        repository.confirmTitle(paper.id(), "Zoo trip on Friday");
        // Both sides now edit from revision 2, and the other device's change reaches the server
        // first. The local title change is therefore counted as a conflict, and its operation is
        // kept with state conflict instead of being dropped.
        otherDeviceRenames(paper.id(), 2, "Zoo trip on Monday");
        assertEquals("0 accepted · 1 conflicts · 0 pulled", sync());
        assertEquals(1, DatabaseUtils.queryNumEntries(repository.readableDatabase(), "operations", "state='conflict'"));
        assertEquals("Remote revision conflict preserved", repository.history().get(0).summary());
    }

    @Test
    public void aRevokedSessionClearsTheCredentials() throws Exception {
        // Swapping in a server made without the token makes the enrolled token fail. The app then
        // reports an expired or revoked session and clears the stored credentials.
        server.close();
        server = new StagingSyncServer();
        enroll();
        assertEquals("Staging session expired or was revoked", sync());
        assertNull(new StagingCredentials(activity).load());
    }
}
