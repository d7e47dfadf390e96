/*
 * Tests for the Recovery Backup package as a whole: `RecoveryExporter` writes it,
 * `RecoveryVerifier` checks it, and `RecoveryImporter` restores it. `rewrite` tampers with a
 * single entry of an exported zip so the verifier's byte-count, hash and channel checks can each
 * be triggered. The import tests put the package in the fake picker, clear the app with `wipe` and
 * then check that a changed package, a conflicting paper ID or missing defaulted fields each end
 * with the stated error or result.
 */
package com.valnevel.schoolpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.valnevel.schoolpapers.data.PaperSummary;
import com.valnevel.schoolpapers.export.RecoveryExporter;
import com.valnevel.schoolpapers.export.RecoveryImporter;
import com.valnevel.schoolpapers.export.RecoveryPreview;
import com.valnevel.schoolpapers.export.RecoveryVerifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** The rules that backup, verification and restore rest on. */
public class RecoveryRulesTest extends AppTest {
    private byte[] export() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Exports into memory, so the tests can inspect and tamper with the bytes directly.
        new RecoveryExporter(repository).write(output);
        return output.toByteArray();
    }

    /** The same package with one entry's bytes changed. */
    private static byte[] rewrite(byte[] zip, String prefix, UnaryOperator<byte[]> change) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(zip)); ZipOutputStream output = new ZipOutputStream(result)) {
            // Entries are copied in their original order.
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                byte[] bytes = input.readAllBytes();
                // Each entry is recreated from its name alone, so the stream records fresh sizes
                // and checksums for changed bytes.
                output.putNextEntry(new ZipEntry(entry.getName()));
                // Every entry whose name starts with the prefix is changed, so "vault/" alters
                // every stored object at once.
                output.write(entry.getName().startsWith(prefix) ? change.apply(bytes) : bytes);
            }
        }
        return result.toByteArray();
    }

    private void addPapers() throws IOException {
        repository.importOriginal(Documents.put("a.png", "image/png", image(Color.BLUE, Bitmap.CompressFormat.PNG)), "A", false);
        repository.importOriginal(Documents.put("b.png", "image/png", image(Color.RED, Bitmap.CompressFormat.PNG)), "B", false);
    }

    @Test
    public void theVerifierRefusesAChangedOrForeignChannelPackage() throws Exception {
        addPapers();
        byte[] zip = export();
        // A package with two papers verifies for the DEV channel.
        assertEquals(2, RecoveryVerifier.verify(new ByteArrayInputStream(zip), "DEV").paperCount());
        byte[] changed = rewrite(zip, "vault/", bytes -> {
            // Flips the lowest bit of the last byte, keeping the length but breaking the hash.
            bytes[bytes.length - 1] ^= 1;
            return bytes;
        });
        assertEquals("A recovery object failed byte-count or SHA-256 verification", assertThrows(IOException.class,
                () -> RecoveryVerifier.verify(new ByteArrayInputStream(changed), "DEV")).getMessage());
        // Relies on the manifest writing exactly one space after the colon. If the format changes,
        // nothing is replaced and the assertion below fails.
        byte[] stable = rewrite(zip, "manifest.json", bytes -> new String(bytes).replace("\"channel\": \"DEV\"", "\"channel\": \"STABLE\"").getBytes());
        assertEquals("Recovery backup belongs to a different channel", assertThrows(IOException.class,
                () -> RecoveryVerifier.verify(new ByteArrayInputStream(stable), "DEV")).getMessage());
    }

    @Test
    public void aPackageThatNoLongerMatchesItsPreviewIsNotImported() throws Exception {
        addPapers();
        Uri document = Documents.put("backup.zip", "application/zip", export());
        RecoveryImporter importer = new RecoveryImporter(activity, repository);
        RecoveryPreview preview = importer.inspect(document);
        // A second export overwrites the document after its preview, and the import is expected to
        // refuse it as changed.
        Documents.put("backup.zip", "application/zip", export());
        // Clears the app, so any paper that appears after the refused import could only have come
        // from the package.
        wipe();
        assertEquals("Recovery backup changed after confirmation", assertThrows(IOException.class,
                () -> importer.importFrom(document, preview)).getMessage());
        assertEquals(0, repository.search("").size());
    }

    @Test
    public void aConflictingExistingPaperRollsTheWholeImportBack() throws Exception {
        addPapers();
        Uri document = Documents.put("backup.zip", "application/zip", export());
        // The paper imported last conflicts, so the one before it was already written.
        PaperSummary last = repository.search("").stream().max(Comparator.comparing(PaperSummary::id)).get();
        wipe();
        // A row with the same ID but a different title already exists when the restore runs.
        repository.writableDatabase().execSQL("INSERT INTO papers (id,title,status,inbox,captured_at) VALUES (?,?,?,?,?)",
                new Object[] {last.id(), "Another paper", "inbox", 1, last.capturedAt()});
        assertEquals("Existing paper ID conflicts with recovery backup", assertThrows(IOException.class,
                () -> new RecoveryImporter(activity, repository).importFrom(document)).getMessage());
        // Only the inserted row remains: the paper the restore wrote before the conflict was
        // undone as well.
        assertEquals(1, DatabaseUtils.queryNumEntries(repository.readableDatabase(), "papers"));
        File originals = new File(repository.vaultDirectory(), "originals");
        // No original file from the restore is left in the vault.
        assertFalse(originals.exists() && Arrays.stream(originals.list()).anyMatch(name -> name.endsWith(".original")));
    }

    @Test
    public void aPackageWithoutTheDefaultedFieldsRestoresAgainAsDuplicates() throws Exception {
        addPapers();
        // A confirmed fact gives the manifest a `confirmed_facts` entry whose revision can then be
        // removed.
        repository.confirmField(repository.search("").get(0).id(), "signed", "yes");
        byte[] zip = rewrite(export(), "manifest.json", bytes -> {
            try {
                JSONObject manifest = new JSONObject(new String(bytes));
                JSONArray papers = manifest.getJSONArray("papers");
                for (int i = 0; i < papers.length(); i++) {
                    // Each paper loses the three fields the importer has to fill with defaults.
                    for (String key : new String[] {"original_created_at", "inbox", "revision"}) papers.getJSONObject(i).remove(key);
                }
                manifest.getJSONArray("confirmed_facts").getJSONObject(0).remove("revision");
                return manifest.toString().getBytes();
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
        });
        Uri document = Documents.put("backup.zip", "application/zip", zip);
        wipe();
        // The first restore imports both papers.
        assertEquals(2, new RecoveryImporter(activity, repository).importFrom(document).importedPapers());
        // Restoring the same package again reuses both papers as duplicates rather than importing
        // them twice.
        assertEquals(2, new RecoveryImporter(activity, repository).importFrom(document).reusedPapers());
    }
}
