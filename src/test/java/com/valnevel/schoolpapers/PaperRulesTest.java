/*
 * Rule-level tests that call `InputPolicy`, `EnvironmentGuard`, the repository and the content
 * providers directly, without the screens. They pin down title and media-type rules, duplicate
 * detection by content hash, refusal of a file that changed after its preview, revision numbers on
 * queued operations, soft deletion, and which Uri shapes each provider accepts. Each test builds
 * its papers through `repository` on the app that `AppTest` starts.
 */
package com.valnevel.schoolpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.valnevel.schoolpapers.core.EnvironmentGuard;
import com.valnevel.schoolpapers.core.InputPolicy;
import com.valnevel.schoolpapers.data.HistoryEntry;
import com.valnevel.schoolpapers.data.IncomingOriginal;
import com.valnevel.schoolpapers.data.PaperSummary;
import com.valnevel.schoolpapers.data.PendingOperation;
import com.valnevel.schoolpapers.export.CameraCaptureProvider;
import com.valnevel.schoolpapers.export.OriginalContentProvider;

import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/** The rules the paper jobs rest on. */
public class PaperRulesTest extends AppTest {
    /**
     * Provider authorities are built from the application ID, so the tests follow whatever ID the
     * build uses.
     */
    private static final String ORIGINALS = BuildConfig.APPLICATION_ID + ".originals";
    private static final String CAMERA = BuildConfig.APPLICATION_ID + ".camera";

    /**
     * Same name and colour give the same picture, and a different colour under the same name
     * replaces the file.
     */
    private Uri png(String name, int color) throws IOException {
        return Documents.put(name, "image/png", image(color, Bitmap.CompressFormat.PNG));
    }

    @Test
    public void inputPolicyChecksTypesTitlesAndSuggestions() {
        // Media types match regardless of case, but a type with parameters is refused, as are
        // unlisted types and null.
        assertTrue(InputPolicy.supportsMediaType("IMAGE/PNG"));
        assertFalse(InputPolicy.supportsMediaType("image/png; charset=x"));
        assertFalse(InputPolicy.supportsMediaType("image/gif"));
        assertFalse(InputPolicy.supportsMediaType(null));
        // Only the last extension is removed: "notes.v2.pdf" becomes "notes.v2". A name that
        // starts with a dot keeps it, and a blank name gets the default title.
        assertEquals("notes.v2", InputPolicy.suggestedTitle("notes.v2.pdf"));
        assertEquals(".hidden", InputPolicy.suggestedTitle(".hidden"));
        assertEquals("Imported paper", InputPolicy.suggestedTitle(" "));
        // Outer spaces are trimmed before the length check, so 160 characters pass and 161 are
        // refused.
        assertEquals("x".repeat(160), InputPolicy.cleanTitle("  " + "x".repeat(160) + " "));
        assertThrows(IllegalArgumentException.class, () -> InputPolicy.cleanTitle("x".repeat(161)));
    }

    @Test
    public void aDuplicateImportReturnsTheSavedPaperUnlessDuplicatesAreAllowed() throws Exception {
        Uri uri = png("report.png", Color.BLUE);
        PaperSummary first = repository.importOriginal(uri, "Report", false);
        // With duplicates not allowed, re-importing the same bytes returns the saved paper and
        // adds no history entry.
        assertEquals(first.id(), repository.importOriginal(uri, "Report again", false).id());
        assertEquals(1, repository.history().size());
        // The one-argument form creates a second paper from the same bytes and titles it with the
        // file name.
        PaperSummary copy = repository.importOriginal(uri);
        assertNotEquals(first.id(), copy.id());
        assertEquals("report.png", copy.title());
        // Looking up the shared hash finds the first paper, not the copy.
        assertEquals(first.id(), repository.findByOriginalHash(first.originalSha256()).id());
    }

    @Test
    public void aFileChangedAfterItsPreviewIsRefusedWithoutLeavingACopy() throws Exception {
        Uri uri = png("change.png", Color.BLUE);
        IncomingOriginal preview = repository.inspectOriginal(uri);
        // Rewrites the same document with different pixels, so its hash no longer matches the
        // preview.
        png("change.png", Color.RED);
        IOException error = assertThrows(IOException.class, () -> repository.importOriginal(uri, "Change", false, preview.sha256()));
        assertEquals("The selected file changed after its preview", error.getMessage());
        // The refusal leaves neither a stored copy nor a paper.
        assertEquals(0, repository.originalsDirectory().list().length);
        assertTrue(repository.search("").isEmpty());
    }

    @Test
    public void editsRaiseTheRevisionQueueOperationsAndRecordHistory() {
        PaperSummary paper = repository.createManualPaper("Form");
        repository.confirmField(paper.id(), "signed", "yes");
        repository.confirmTitle(paper.id(), "  Signed form ");
        // Confirming a field adds history but queues no operation. The title change is queued
        // against base revision 2, the revision the paper reached after creation and the field
        // confirmation.
        assertEquals(List.of("create:0", "confirm_title:2"), repository.pendingOperations().stream()
                .map(operation -> operation.mutation() + ":" + operation.baseRevision()).collect(Collectors.toList()));
        assertEquals("Signed form", repository.findPaper(paper.id()).confirmedTitle());
        assertEquals(List.of("CONFIRMED_CHANGED", "CONFIRMED_CHANGED", "MANUAL_PAPER_CREATED"), repository.history().stream()
                .map(HistoryEntry::eventType).sorted().collect(Collectors.toList()));
        // Only known field names can be confirmed.
        assertThrows(IllegalArgumentException.class, () -> repository.confirmField(paper.id(), "colour", "red"));
        // A remote state older than the local revision changes nothing.
        repository.applyRemotePaperState(paper.id(), 2, "Older title");
        // The paper is at a revision above 2 after the title change, so a remote state at revision
        // 2 is ignored.
        assertEquals("Signed form", repository.findPaper(paper.id()).title());
    }

    @Test
    public void softDeletedPapersAreHiddenButKeepTheirFiles() throws Exception {
        PaperSummary paper = repository.importOriginal(png("gone.png", Color.GREEN), "Gone", false);
        repository.deletePaper(paper.id());
        // A soft-deleted paper is gone from search, from hash lookup and from direct lookup.
        assertTrue(repository.search("").isEmpty());
        assertNull(repository.findByOriginalHash(paper.originalSha256()));
        assertThrows(IllegalArgumentException.class, () -> repository.findPaper(paper.id()));
        // The delete operation follows the create operation and is based on revision 1.
        PendingOperation delete = repository.pendingOperations().get(1);
        assertEquals("delete:1", delete.mutation() + ":" + delete.baseRevision());
        // The stored original stays on disk after the soft delete.
        assertTrue(new File(repository.originalForPaper(paper.id()).path()).isFile());
        // The same file is a new paper now, not the deleted one.
        assertNotEquals(paper.id(), repository.importOriginal(png("gone.png", Color.GREEN), "Back", false).id());
    }

    @Test
    public void providersServeOnlyTheirOwnUriShapes() throws Exception {
        PaperSummary paper = repository.importOriginal(png("page.png", Color.BLUE), "Page", false);
        ContentResolver resolver = activity.getContentResolver();
        Uri original = OriginalContentProvider.uri(ORIGINALS, paper.id());
        // The original Uri reports the stored media type, and its first query column is the
        // original file name.
        assertEquals("image/png", resolver.getType(original));
        try (Cursor cursor = resolver.query(original, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("page.png", cursor.getString(0));
        }
        // Originals are read-only: opening one for writing fails.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(original));
        // A Uri with no paper ID, a page that does not exist, or a capture name that is not a UUID
        // is refused as malformed.
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(Uri.parse("content://" + ORIGINALS + "/paper")));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(OriginalContentProvider.pageUri(ORIGINALS, paper.id(), "none")));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(Uri.parse("content://" + CAMERA + "/capture/not-a-uuid")));
        Uri capture = CameraCaptureProvider.uri(CAMERA, UUID.randomUUID().toString());
        // Even a well-formed capture Uri with a fresh UUID cannot be opened in append mode.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(capture, "wa"));
    }

    @Test
    public void environmentGuardRefusesAMixedBuildIdentity() {
        // The real activity passes the check.
        EnvironmentGuard.verify(activity);
        // A wrapper that changes only the reported package name, so the refusal can come from
        // nothing else.
        Context production = new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.valnevel.schoolpapers";
            }
        };
        IllegalStateException error = assertThrows(IllegalStateException.class, () -> EnvironmentGuard.verify(production));
        assertEquals("School Papers environment identity mismatch", error.getMessage());
    }
}
