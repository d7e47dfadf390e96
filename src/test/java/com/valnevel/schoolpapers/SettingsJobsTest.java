/*
 * Runs the Settings jobs by tapping labels on MainActivity and answering its dialogs and pickers,
 * then checks the shown messages and the repository. The backup tests build a library through the
 * repository, back it up, wipe it and restore it, comparing with snapshots taken before the wipe.
 * The migration test builds a recovery-format zip by hand and imports it through Developer tools.
 */
package com.valnevel.schoolpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.valnevel.schoolpapers.core.Hashing;
import com.valnevel.schoolpapers.data.PaperSummary;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The Settings jobs, driven through MainActivity as a user would. */
public class SettingsJobsTest extends AppTest {
    @Test
    public void recoveryBackupIsVerifiedAndUnlocksCheckForUpdates() throws Exception {
        repository.createManualPaper("Notes");
        tap("Settings");
        tap("Check for updates");
        assertTrue(message().startsWith("Create and verify a Recovery Backup first."));
        // started() stays null, so the refusal comes before any intent is sent.
        assertNull(started());
        backUp();
        // One manual paper counts as 1 paper, 1 extraction and 1 operation but 0 stored files and
        // 0 bytes, since it was created without an original.
        assertTrue(message().startsWith("1 papers, 0 stored files (0 bytes), 0 added pages, 1 extractions, 0 confirmed facts, 1 operations"));
        assertTrue(screen().stream().anyMatch(text -> text.startsWith("Last verified Recovery Backup: 1 papers")));
        tap("Check for updates");
        assertTrue(message().startsWith("Installed: 0.3.0-dev.6 (11)."));
        // Once a backup is verified, the same tap opens the build's API origin, read back from the
        // data of the started intent.
        assertEquals(Uri.parse(BuildConfig.API_ORIGIN), started().getData());
    }

    @Test
    public void restoreBringsAWipedLibraryBackWholeAndAgainReusesIt() throws Exception {
        PaperSummary report = repository.importOriginal(Documents.put("report.png", "image/png", image(Color.BLUE, Bitmap.CompressFormat.PNG)), "Report", false);
        repository.addNextPage(report.id(), Documents.put("back.png", "image/png", image(Color.RED, Bitmap.CompressFormat.PNG)), null);
        repository.confirmField(report.id(), "signed", "yes");
        repository.createManualPaper("Club form");
        // The backup holds an imported original with an added page and a confirmed field, a paper
        // with no file, and the synthetic sample.
        repository.createSyntheticSample();
        // A sync conflict records history that belongs to no paper.
        repository.markOperationAttempt(repository.pendingOperations().get(0).operationId(), "conflict", "Remote revision conflict preserved");
        Uri backup = backUp();
        // These snapshots are taken before the wipe, and the restored library must equal them
        // exactly, history and pending operations included.
        List<PaperSummary> papers = repository.search("");
        List<?> history = repository.history();
        List<?> operations = repository.pendingOperations();
        wipe();

        tap("Restore from Recovery Backup");
        pickerReturns(OK, backup);
        // The preview counts 3 papers (report, Club form, sample) and 3 stored files: the report's
        // original, its added page and the sample's PDF, since the manual paper has none.
        assertTrue(message().startsWith("3 papers, 3 stored files"));
        answer();
        // The restore runs only after the answer, and the one page or attachment it imports is the
        // report's added back page.
        assertEquals("3 papers imported, 0 already here, 1 pages and attachments imported.", message());
        assertEquals(papers, repository.search(""));
        assertEquals(history, repository.history());
        assertEquals(operations, repository.pendingOperations());
        assertEquals("yes", repository.confirmedField(report.id(), "signed"));
        assertEquals(2, repository.pagesForPaper(report.id()).size());
        // Rehashing the restored file and matching the SHA-256 recorded at import shows that the
        // original came back byte for byte.
        assertEquals(report.originalSha256(), Hashing.sha256(java.nio.file.Files.readAllBytes(
                new java.io.File(repository.originalForPaper(report.id()).path()).toPath())));

        tap("Restore from Recovery Backup");
        pickerReturns(OK, backup);
        answer();
        // Restoring the same backup over the restored library imports nothing, because all 3
        // papers are found already here.
        assertEquals("0 papers imported, 3 already here, 0 pages and attachments imported.", message());
    }

    @Test
    public void importMigrationPackageFromDeveloperTools() throws Exception {
        byte[] original = image(Color.BLUE, Bitmap.CompressFormat.PNG);
        byte[] page = image(Color.RED, Bitmap.CompressFormat.PNG);
        String paperId = UUID.randomUUID().toString();
        String originalId = UUID.randomUUID().toString();
        String pageId = UUID.randomUUID().toString();
        // The manifest describes one paper with its original and one attachment. Byte counts and
        // SHA-256 values are computed from the same arrays that are written into the zip, so they
        // agree. The role page:000002 makes the attachment the paper's second page, which is why
        // pagesForPaper reports 2 below.
        JSONObject manifest = new JSONObject().put("format", "school-papers-recovery").put("format_version", 2)
                .put("channel", "DEV").put("exported_at", "2024-03-01T09:00:00Z")
                .put("papers", new JSONArray().put(new JSONObject().put("id", paperId).put("title", "Old report")
                        .put("status", "inbox").put("inbox", true).put("attention_reason", "Extraction not run")
                        .put("captured_at", "2024-03-01T09:00:00Z").put("extraction_id", UUID.randomUUID().toString())
                        .put("original_id", originalId).put("original_path", "originals/" + originalId + ".original")
                        .put("original_name", "old.png").put("media_type", "image/png")
                        .put("byte_count", original.length).put("sha256", Hashing.sha256(original))))
                .put("attachments", new JSONArray().put(new JSONObject().put("id", pageId).put("paper_id", paperId)
                        .put("relative_path", "attachments/" + pageId + ".original").put("role", "page:000002")
                        .put("display_name", "old-back.png").put("media_type", "image/png").put("byte_count", page.length)
                        .put("sha256", Hashing.sha256(page)).put("created_at", "2024-03-01T09:00:00Z")))
                .put("migration_metadata", new JSONArray().put(new JSONObject().put("paper_id", paperId)
                        .put("source_system", "paper-box").put("source_id", "42").put("payload", new JSONObject().put("folder", "Year 3"))
                        .put("migrated_at", "2024-03-02T09:00:00Z")));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream output = new ZipOutputStream(zip)) {
            // Each entry path is vault/ followed by the manifest's original_path or relative_path,
            // which pairs the stored bytes with their records.
            for (Object[] entry : new Object[][] {{"manifest.json", manifest.toString().getBytes()},
                    {"vault/originals/" + originalId + ".original", original}, {"vault/attachments/" + pageId + ".original", page}}) {
                output.putNextEntry(new ZipEntry((String) entry[0]));
                output.write((byte[]) entry[1]);
            }
        }
        tap("Settings");
        tap("Developer tools");
        tap("Import migration package");
        pickerReturns(OK, Documents.put("migration.zip", "application/zip", zip.toByteArray()));
        // Unlike restore, no answer() step comes between the picker and the result message.
        assertEquals("1 papers imported, 0 already here, 1 pages and attachments imported.", message());
        assertEquals(2, repository.pagesForPaper(paperId).size());
        assertEquals("MIGRATED", repository.history().get(0).eventType());
    }

    @Test
    public void historyListsTheRecordedChanges() {
        repository.createManualPaper("Club form");
        tap("Settings");
        tap("History");
        assertTrue(screen().containsAll(List.of("History", "Paper record created manually")));
    }

    @Test
    public void privacyTellsWhereThisBuildKeepsFiles() {
        tap("Settings");
        tap("Your files stay in this app");
        // The expected text names a DEV vault, so this check holds only for a DEV-channel build.
        assertTrue(screen().stream().anyMatch(text -> text.contains("private DEV vault \"school-papers-staging\"")));
    }

    @Test
    public void developerToolsShowTheEnvironmentAndDevActions() {
        tap("Settings");
        tap("Developer tools");
        assertTrue(screen().stream().anyMatch(text -> text.contains("Environment: Staging\nAPI origin: https://schoolpapers-staging.example")));
        assertTrue(screen().containsAll(List.of("Import migration package", "Staging setup", "Sync with Staging", "Create synthetic sample")));
    }

    @Test
    public void localStorageStatusListsPendingOperations() {
        PaperSummary paper = repository.createManualPaper("Club form");
        tap("Settings");
        tap("Local storage status");
        // One manual paper leaves one pending create operation, listed by its kind and paper id.
        assertTrue(screen().containsAll(List.of("1 pending local operation(s), waiting for Sync with Staging.", "create · paper " + paper.id())));
    }
}
