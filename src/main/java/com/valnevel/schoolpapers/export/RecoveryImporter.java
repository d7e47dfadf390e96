/*
 * Restores a recovery backup zip into the app's SQLite library and its private vault directory.
 * importFrom unpacks the selected zip into a fresh cache staging directory, reads and checks
 * manifest.json, and has RecoveryVerifier check the staged files. Then, inside one database
 * transaction, it writes each paper with its original, extractions, confirmed facts, attachments
 * and migration metadata, followed by history and pending operations. Vault files go through
 * copyVerified, which records each file it creates so that a failure deletes them while the
 * transaction rolls back. Format 3 compares existing rows field by field and skips exact matches;
 * format 2 uses plain inserts and skips a present paper whole once its original hash matches.
 */
package com.valnevel.schoolpapers.export;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.valnevel.schoolpapers.BuildConfig;
import com.valnevel.schoolpapers.core.Hashing;
import com.valnevel.schoolpapers.data.PaperRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports a verified recovery backup into the private library.
 *
 * All externally supplied paths must be safe children of either the private
 * staging root or the repository vault. Original and attachment objects are
 * size and hash verified before they are published into the vault. Matching
 * records and objects are left untouched, making a repeated import idempotent;
 * conflicting data rolls the transaction back and removes newly published
 * objects.
 */
public final class RecoveryImporter {
    /**
     * Format whose manifest carries top-level extraction and history arrays and whose rows are
     * written through the idempotent insert methods, so importing the same backup twice leaves the
     * second run counting duplicates instead of failing.
     */
    public static final int FORMAT_VERSION = 3;
    /**
     * Older format: extraction fields sit on each paper object, history is written per paper, and
     * child rows go in with plain insertOrThrow calls, which throw if the database rejects a row.
     */
    public static final int LEGACY_FORMAT_VERSION = 2;

    /**
     * Unpacking limits: at most this many zip entries, 100 × 1024 × 1024 = 104,857,600
     * decompressed bytes per entry, and 1024 × 1024 × 1024 = 1,073,741,824 decompressed bytes
     * across the whole zip.
     */
    private static final int MAX_ENTRIES = 10_000;
    private static final long MAX_ENTRY_BYTES = 100L * 1024L * 1024L;
    private static final long MAX_TOTAL_BYTES = 1024L * 1024L * 1024L;

    /**
     * Application context, so a long-lived importer keeps no reference to the caller's activity or
     * service.
     */
    private final Context context;
    private final PaperRepository repository;

    public RecoveryImporter(Context context, PaperRepository repository) {
        this.context = context.getApplicationContext();
        this.repository = repository;
    }

    /**
     * Verifies the selected recovery archive without importing it.
     */
    public RecoveryPreview inspect(Uri uri) throws IOException {
        // Streams the zip straight from the content resolver into RecoveryVerifier with this
        // build's channel; nothing is staged, inserted or copied into the vault.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            // openInputStream can return null instead of throwing, so that case is turned into an
            // IOException here.
            if (input == null) {
                throw new IOException("Selected recovery backup could not be opened");
            }
            return RecoveryVerifier.verify(input, BuildConfig.CHANNEL);
        }
    }

    /**
     * Imports without comparing the staged backup against an earlier reviewed preview.
     */
    public RecoveryImportResult importFrom(Uri uri) throws IOException {
        return importFrom(uri, null);
    }

    /**
     * Stages and imports the selected archive. When a preview is supplied, the
     * newly staged and verified manifest must describe the same snapshot the
     * person reviewed, otherwise the import is rejected before database writes
     * or committed vault publication.
     */
    public RecoveryImportResult importFrom(Uri uri, RecoveryPreview approvedPreview) throws IOException {
        // A random UUID gives each import its own staging directory under the app cache, so
        // leftovers from another run cannot mix in; the outer finally deletes it on both success
        // and failure.
        File staging = new File(context.getCacheDir(), "recovery-import-" + UUID.randomUUID());
        if (!staging.mkdirs()) throw new IOException("Unable to create private import staging directory");
        // Vault files newly renamed into place by this import; only these are deleted on failure,
        // so matching vault objects that existed before the import survive a rollback.
        List<File> committedObjects = new ArrayList<>();
        try {
            extract(uri, staging);
            File manifestFile = new File(staging, "manifest.json");
            if (!manifestFile.isFile()) throw new IOException("Recovery package has no manifest.json");
            // readUtf8 refuses manifests above 10 MiB; a parse error here is a JSONException and
            // is rethrown as "Recovery manifest is malformed" by the outer catch.
            JSONObject manifest = new JSONObject(readUtf8(manifestFile));
            validateManifest(manifest);
            // The staged preview's formatVersion decides, a few lines down, whether the current or
            // legacy write path is used.
            RecoveryPreview stagedPreview = RecoveryVerifier.verifyStaged(
                staging,
                manifest,
                BuildConfig.CHANNEL
            );
            // The snapshot check runs before the transaction opens, so a backup replaced between
            // review and import is rejected without any database write or vault copy.
            if (approvedPreview != null && !approvedPreview.sameSnapshot(stagedPreview)) {
                throw new IOException("Recovery backup changed after confirmation");
            }
            JSONArray papers = manifest.getJSONArray("papers");
            // Optional sections may be absent and come back null; groupByPaper and uniqueByPaper
            // turn a null array into an empty map.
            JSONArray attachments = manifest.optJSONArray("attachments");
            JSONArray facts = manifest.optJSONArray("confirmed_facts");
            JSONArray operations = manifest.optJSONArray("pending_operations");
            JSONArray history = manifest.optJSONArray("history");
            JSONArray migrationMetadata = manifest.optJSONArray("migration_metadata");
            JSONArray extractions = manifest.optJSONArray("extractions");
            boolean currentFormat = stagedPreview.formatVersion() == FORMAT_VERSION;
            Map<String, List<JSONObject>> attachmentsByPaper = groupByPaper(attachments);
            Map<String, List<JSONObject>> factsByPaper = groupByPaper(facts);
            Map<String, List<JSONObject>> historyByPaper = groupByPaper(history);
            // Migration metadata is keyed one row per paper; a second row for the same paper
            // aborts the import before the transaction starts.
            Map<String, JSONObject> migrationByPaper = uniqueByPaper(migrationMetadata);
            int imported = 0;
            int duplicates = 0;
            int attachmentCount = 0;
            // Collects each paper ID in the manifest so a repeated ID is rejected, and is later
            // passed to insertOperations to check legacy operation targets.
            Set<String> manifestPaperIds = new HashSet<>();
            SQLiteDatabase db = repository.writableDatabase();
            // Every database write below shares this transaction, so any exception before
            // setTransactionSuccessful leaves the library as it was.
            db.beginTransaction();
            try {
                for (int i = 0; i < papers.length(); i++) {
                    JSONObject paper = papers.getJSONObject(i);
                    String paperId = requiredId(paper, "id");
                    if (!manifestPaperIds.add(paperId)) {
                        throw new IOException("Recovery package contains a duplicate paper ID");
                    }
                    // isNull is true both for a missing key and for JSON null, so a paper without
                    // an original path needs no hash and gets no original row.
                    String expectedHash = paper.isNull("original_path")
                        ? null
                        : requiredHash(paper, "sha256");
                    boolean exists = paperExists(db, paperId);
                    // Legacy rule for a paper already in the library: its stored original hash
                    // must equal the manifest hash, and then the whole paper, including its
                    // extractions, facts, attachments and history, is skipped.
                    if (exists && !currentFormat) {
                        // A paper without an original, or without an originals row locally, cannot
                        // be confirmed by hash and is treated as a conflict.
                        if (expectedHash == null || !expectedHash.equals(existingPaperHash(db, paperId)))
                            throw new IOException("Existing paper ID conflicts with recovery package");
                        duplicates++;
                        continue;
                    }
                    // Current format: an existing paper must match every stored column and its
                    // original row; it is counted as a duplicate and its child rows are still
                    // merged below.
                    if (exists) {
                        if (!existingPaperMatches(db, paper, expectedHash)) {
                            throw new IOException("Existing paper ID conflicts with recovery backup");
                        }
                        duplicates++;
                    } else {
                        // The paper row goes in before the original row that refers to it by
                        // paper_id.
                        insertPaper(db, paper);
                        if (expectedHash != null) {
                            String originalPath = requiredRelativePath(paper, "original_path", "originals/");
                            File source = stagedVaultFile(staging, originalPath);
                            // Copies and verifies the original into the vault under the same
                            // relative path, or accepts an identical object already there.
                            File originalObject = copyVerified(
                                source,
                                originalPath,
                                paper.getLong("byte_count"),
                                expectedHash,
                                committedObjects
                            );
                            insertOriginal(db, paper, originalObject);
                        }
                    }
                    // Every paper scans the full extraction list, so the work is papers ×
                    // extractions; extractions whose paper_id matches no paper in the manifest are
                    // never inserted.
                    if (currentFormat) {
                        for (int index = 0; index < extractions.length(); index++) {
                            JSONObject extraction = extractions.getJSONObject(index);
                            if (paperId.equals(extraction.getString("paper_id"))) {
                                insertExtractionIdempotently(db, extraction);
                            }
                        }
                    } else {
                        // Legacy format stores one extraction per paper, built from fields on the
                        // paper object itself.
                        insertExtraction(db, paper);
                    }
                    for (JSONObject fact : factsByPaper.getOrDefault(paperId, Collections.emptyList())) {
                        if (currentFormat) {
                            insertFactIdempotently(db, fact);
                        } else {
                            insertConfirmedFact(db, fact);
                        }
                    }
                    // The attachment file is copied and verified before its row is compared, so a
                    // conflicting row still throws after the copy and the copy is removed by the
                    // failure cleanup.
                    for (JSONObject attachment : attachmentsByPaper.getOrDefault(paperId, Collections.emptyList())) {
                        String attachmentPath = requiredRelativePath(attachment, "relative_path", "attachments/");
                        File attachmentObject = copyVerified(
                            stagedVaultFile(staging, attachmentPath),
                            attachmentPath,
                            attachment.getLong("byte_count"),
                            requiredHash(attachment, "sha256"),
                            committedObjects
                        );
                        if (currentFormat) {
                            // An attachment whose row already exists and matches is skipped
                            // without being counted.
                            if (!insertAttachmentIdempotently(db, attachment, attachmentObject)) continue;
                        } else {
                            insertAttachment(db, attachment, attachmentObject);
                        }
                        attachmentCount++;
                    }
                    JSONObject migration = migrationByPaper.get(paperId);
                    if (migration != null) {
                        if (currentFormat) insertMigrationMetadataIdempotently(db, migration);
                        else insertMigrationMetadata(db, migration);
                    }
                    // History in the legacy format is written per paper here; the current format
                    // writes all history after the loop.
                    if (!currentFormat) {
                        List<JSONObject> rows = historyByPaper.getOrDefault(paperId, Collections.emptyList());
                        if (rows.isEmpty()) {
                            // A legacy paper with no history rows gets one synthetic MIGRATED
                            // event dated at the paper's capture time.
                            insertDefaultHistory(db, paperId, paper.getString("captured_at"));
                        } else {
                            for (JSONObject row : rows) insertHistory(db, row);
                        }
                    }
                    // Only papers that were absent before this import count as imported; matched
                    // existing papers were already counted as duplicates.
                    if (!exists) imported++;
                }
                // Current-format history is written after all papers, so rows whose paper_id
                // refers to any paper in the manifest, or is null, can be inserted.
                if (currentFormat) insertAllHistory(db, history);
                // Pending operations are written last, after every paper row they may refer to.
                insertOperations(db, operations, manifestPaperIds, currentFormat);
                // Reached only when nothing above threw; endTransaction in the finally then
                // commits, and otherwise rolls back.
                db.setTransactionSuccessful();
            } catch (JSONException exception) {
                // A JSON error inside the transaction becomes an IOException, which the outer
                // IOException catch handles by deleting new vault files.
                throw new IOException("Recovery manifest is malformed", exception);
            } finally {
                db.endTransaction();
            }
            // Example: a manifest with three papers, one already present and matching, and four
            // attachments all newly inserted, returns imported 2, duplicates 1, attachments 4.
            return new RecoveryImportResult(imported, duplicates, attachmentCount);
        } catch (JSONException exception) {
            // Catches JSON errors from before the transaction, such as manifest parsing or the
            // grouping of optional arrays.
            deleteFiles(committedObjects);
            throw new IOException("Recovery manifest is malformed", exception);
        } catch (IOException | RuntimeException exception) {
            // Database exceptions from insertOrThrow are RuntimeExceptions, so they also reach
            // this cleanup before being rethrown unchanged.
            deleteFiles(committedObjects);
            throw exception;
        } finally {
            // Runs after either return or throw, so staged copies never outlive the call.
            deleteRecursively(staging);
        }
    }

    /**
     * Unpacks the zip into staging, counting decompressed bytes as they are actually read instead
     * of relying on sizes stated in entry headers.
     */
    private void extract(Uri uri, File staging) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        // total sums bytes over all entries, count counts entries including directories, and names
        // catches repeated normalized paths.
        long total = 0; int count = 0; Set<String> names = new HashSet<>();
        try (InputStream raw = resolver.openInputStream(uri)) {
            if (raw == null) throw new IOException("Selected recovery package could not be opened");
            try (ZipInputStream zip = new ZipInputStream(raw, StandardCharsets.UTF_8)) {
                ZipEntry entry; byte[] buffer = new byte[65_536];
                while ((entry = zip.getNextEntry()) != null) {
                    count++;
                    // The 10,001st entry aborts the import before its name is even checked.
                    if (count > MAX_ENTRIES) throw new IOException("Recovery package contains too many entries");
                    String name = validateZipEntryName(entry.getName());
                    // Duplicates are checked after backslash normalisation, so "vault\\a" and
                    // "vault/a" count as the same entry.
                    if (!names.add(name)) throw new IOException("Recovery package contains duplicate entries");
                    // Directory entries are only recorded as names; the parent directories of file
                    // entries are created on demand below.
                    if (entry.isDirectory()) { zip.closeEntry(); continue; }
                    // safeChild resolves canonical paths and throws if the entry would land
                    // outside the staging directory.
                    File target = safeChild(staging, name);
                    File parent = target.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Unable to create import staging path");
                    long fileBytes = 0;
                    try (FileOutputStream output = new FileOutputStream(target)) {
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            fileBytes += read; total += read;
                            // The check runs before each write, so at most one over-limit buffer
                            // has been read but it is never written to disk.
                            if (fileBytes > MAX_ENTRY_BYTES || total > MAX_TOTAL_BYTES)
                                throw new IOException("Recovery package exceeds the safe import size");
                            output.write(buffer, 0, read);
                        }
                        output.flush();
                        // Each staged file is synced to storage before the next entry is read.
                        output.getFD().sync();
                    }
                    zip.closeEntry();
                }
            }
        }
    }

    /**
     * Normalises backslashes to slashes and accepts only manifest.json or names under vault/. For
     * example "vault\\originals\\a.pdf" becomes "vault/originals/a.pdf" and is accepted,
     * "/vault/x" and "C:x" are rejected as unsafe, and "notes.txt" is rejected as unsupported.
     */
    static String validateZipEntryName(String rawName) throws IOException {
        String name = rawName.replace('\\', '/');
        if (name.isBlank() || name.startsWith("/") || name.contains("../")
            || name.equals("..") || name.contains(":")) {
            throw new IOException("Recovery package contains an unsafe path");
        }
        if (!name.equals("manifest.json") && !name.startsWith("vault/")) {
            throw new IOException("Recovery package contains an unsupported entry");
        }
        return name;
    }

    /**
     * Checks the manifest header fields; a missing required field throws JSONException, which the
     * caller reports as a malformed manifest.
     */
    private void validateManifest(JSONObject manifest) throws IOException, JSONException {
        if (!"school-papers-recovery".equals(manifest.optString("format")))
            throw new IOException("Unsupported recovery package format");
        int version = manifest.getInt("format_version");
        if (version != LEGACY_FORMAT_VERSION && version != FORMAT_VERSION)
            throw new IOException("Unsupported recovery package version");
        // A backup can only be restored by a build with the same BuildConfig.CHANNEL value.
        if (!BuildConfig.CHANNEL.equals(manifest.getString("channel")))
            throw new IOException("Recovery package belongs to a different release channel");
        // Only format 3 declares a schema version; this app rejects anything newer than
        // RecoveryVerifier.CURRENT_SCHEMA_VERSION.
        if (version == FORMAT_VERSION
                && manifest.getInt("schema_version") > RecoveryVerifier.CURRENT_SCHEMA_VERSION) {
            throw new IOException("Recovery package database schema is newer than this app supports");
        }
    }

    /**
     * Places a staged object at the same relative path inside the vault and returns that vault
     * file. An existing vault file with the same size and hash is reused; otherwise the bytes go
     * to a temporary sibling, are checked for size and SHA-256, and are renamed into place.
     */
    private File copyVerified(File source, String relativePath, long expectedSize,
                              String expectedHash, List<File> committedObjects) throws IOException {
        if (!source.isFile()) throw new IOException("Recovery package is missing an original or attachment");
        // safeChild keeps the destination inside the repository vault even though relativePath
        // comes from the manifest.
        File finalFile = safeChild(repository.vaultDirectory(), relativePath);
        File parent = finalFile.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Unable to create private vault path");
        // An existing object is returned without being added to committedObjects, so a later
        // failure never deletes a file this import did not create.
        if (finalFile.exists()) {
            if (finalFile.length() != expectedSize || !expectedHash.equals(sha256(finalFile))) {
                throw new IOException("Recovery package conflicts with an existing vault object");
            }
            return finalFile;
        }
        // The temporary file sits in the destination directory with a random suffix, so the final
        // renameTo stays within one directory and a half-written copy never has the final name.
        File partial = new File(parent, finalFile.getName() + ".part-" + UUID.randomUUID());
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(partial)) {
            byte[] buffer = new byte[65_536]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            output.flush();
            output.getFD().sync();
        }
        // Verification reads the copy just written to the vault, not the staged source, so what is
        // checked is what gets published.
        if (partial.length() != expectedSize || !expectedHash.equals(sha256(partial))) {
            partial.delete();
            throw new IOException("Recovery object failed byte-count or SHA-256 verification");
        }
        // On rename failure the temporary copy is removed so no .part file is left behind in the
        // vault.
        if (!partial.renameTo(finalFile)) {
            partial.delete();
            throw new IOException("Unable to finalize a recovered vault object");
        }
        // Recorded only after the rename succeeds, so cleanup lists only files that exist under
        // their final names.
        committedObjects.add(finalFile);
        return finalFile;
    }

    /**
     * Inserts the paper row; a missing inbox flag defaults to true and is stored as 1, and a
     * missing revision defaults to 1.
     */
    private void insertPaper(SQLiteDatabase db, JSONObject paper) throws JSONException {
        ContentValues v = new ContentValues();
        v.put("id", paper.getString("id")); v.put("title", paper.getString("title"));
        v.put("status", paper.getString("status"));
        v.put("inbox", paper.optBoolean("inbox", true) ? 1 : 0);
        putNullable(v, "attention_reason", paper); v.put("captured_at", paper.getString("captured_at"));
        v.put("revision", paper.optInt("revision", 1));
        db.insertOrThrow("papers", null, v);
    }

    /**
     * Inserts the original row; byte_count comes from the verified vault file, and created_at
     * falls back to the paper's captured_at when the manifest has no original_created_at.
     */
    private void insertOriginal(SQLiteDatabase db, JSONObject paper, File stored) throws JSONException {
        ContentValues v = new ContentValues();
        v.put("id", paper.getString("original_id")); v.put("paper_id", paper.getString("id"));
        v.put("relative_path", paper.getString("original_path"));
        v.put("display_name", paper.getString("original_name"));
        v.put("media_type", paper.getString("media_type")); v.put("byte_count", stored.length());
        v.put("sha256", paper.getString("sha256"));
        v.put("created_at", paper.optString("original_created_at", paper.getString("captured_at")));
        db.insertOrThrow("originals", null, v);
    }

    /**
     * Builds the legacy extraction row from the paper object; extracted_status defaults to
     * "not_run", and processor fields become NULL when absent.
     */
    private void insertExtraction(SQLiteDatabase db, JSONObject paper) throws JSONException {
        ContentValues v = new ContentValues();
        v.put("id", paper.getString("extraction_id")); v.put("paper_id", paper.getString("id"));
        v.put("status", paper.optString("extracted_status", "not_run"));
        putNullable(v, "processor_name", paper); putNullable(v, "processor_version", paper);
        v.put("created_at", paper.getString("captured_at"));
        db.insertOrThrow("extractions", null, v);
    }

    /**
     * Looks up the extraction by ID: an identical stored row is left alone, any differing field
     * throws, and a missing row is inserted. The processor fields are compared with null treated
     * as equal to null.
     */
    private void insertExtractionIdempotently(SQLiteDatabase db, JSONObject extraction)
            throws JSONException, IOException {
        String id = requiredId(extraction, "id");
        try (Cursor cursor = db.rawQuery(
                "SELECT paper_id,status,processor_name,processor_version,created_at "
                    + "FROM extractions WHERE id=?", new String[]{id})) {
            if (cursor.moveToFirst()) {
                if (!cursor.getString(0).equals(extraction.getString("paper_id"))
                    || !cursor.getString(1).equals(extraction.getString("status"))
                    || !equalNullable(cursor.isNull(2) ? null : cursor.getString(2),
                    jsonNullable(extraction, "processor_name"))
                    || !equalNullable(cursor.isNull(3) ? null : cursor.getString(3),
                    jsonNullable(extraction, "processor_version"))
                    || !cursor.getString(4).equals(extraction.getString("created_at"))) {
                    throw new IOException("Recovery extraction conflicts with an existing record");
                }
                return;
            }
        }
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("paper_id", extraction.getString("paper_id"));
        values.put("status", extraction.getString("status"));
        putNullable(values, "processor_name", extraction, "processor_name");
        putNullable(values, "processor_version", extraction, "processor_version");
        values.put("created_at", extraction.getString("created_at"));
        db.insertOrThrow("extractions", null, values);
    }

    /**
     * Maps the manifest's field and value keys onto the field_name and value_text columns;
     * revision defaults to 1.
     */
    private void insertConfirmedFact(SQLiteDatabase db, JSONObject fact) throws JSONException {
        ContentValues v = new ContentValues();
        v.put("id", fact.getString("id")); v.put("paper_id", fact.getString("paper_id"));
        v.put("field_name", fact.getString("field")); v.put("value_text", fact.getString("value"));
        v.put("revision", fact.optInt("revision", 1));
        v.put("confirmed_at", fact.getString("confirmed_at"));
        db.insertOrThrow("confirmed_facts", null, v);
    }

    /**
     * Same match-or-throw-or-insert rule as extractions, keyed by fact ID; revision is compared
     * using the same default of 1 that the insert would store.
     */
    private void insertFactIdempotently(SQLiteDatabase db, JSONObject fact)
            throws JSONException, IOException {
        try (Cursor cursor = db.rawQuery(
                "SELECT paper_id,field_name,value_text,revision,confirmed_at "
                    + "FROM confirmed_facts WHERE id=?",
                new String[]{requiredId(fact, "id")})) {
            if (cursor.moveToFirst()) {
                if (!cursor.getString(0).equals(fact.getString("paper_id"))
                    || !cursor.getString(1).equals(fact.getString("field"))
                    || !cursor.getString(2).equals(fact.getString("value"))
                    || cursor.getInt(3) != fact.optInt("revision", 1)
                    || !cursor.getString(4).equals(fact.getString("confirmed_at"))) {
                    throw new IOException("Recovery confirmed fact conflicts with an existing record");
                }
                return;
            }
        }
        insertConfirmedFact(db, fact);
    }

    /**
     * Inserts an attachment row with byte_count taken from the verified vault file rather than
     * from the manifest.
     */
    private void insertAttachment(SQLiteDatabase db, JSONObject attachment, File stored) throws JSONException {
        ContentValues v = new ContentValues();
        v.put("id", attachment.getString("id")); v.put("paper_id", attachment.getString("paper_id"));
        v.put("relative_path", attachment.getString("relative_path"));
        v.put("role", attachment.getString("role"));
        v.put("display_name", attachment.getString("display_name"));
        v.put("media_type",attachment.getString("media_type")); v.put("byte_count", stored.length());
        v.put("sha256",attachment.getString("sha256")); v.put("created_at", attachment.getString("created_at"));
        db.insertOrThrow("attachments", null, v);
    }

    /**
     * Returns true when a row was inserted and false when an identical row already existed, so the
     * caller counts only new attachments.
     */
    private boolean insertAttachmentIdempotently(SQLiteDatabase db, JSONObject attachment, File stored)
            throws JSONException, IOException {
        String id = requiredId(attachment, "id");
        String path = requiredRelativePath(attachment, "relative_path", "attachments/");
        // Matches on ID or on relative path, so a different ID reusing a stored path, or the same
        // ID with another path, is found and reported as a conflict. Only the first returned row
        // is compared.
        try (Cursor cursor = db.rawQuery(
                "SELECT paper_id,relative_path,role,display_name,media_type,byte_count,sha256,"
                    + "created_at FROM attachments WHERE id=? OR relative_path=?",
                new String[]{id, path})) {
            if (cursor.moveToFirst()) {
                if (!cursor.getString(0).equals(attachment.getString("paper_id"))
                    || !cursor.getString(1).equals(path)
                    || !cursor.getString(2).equals(attachment.getString("role"))
                    || !cursor.getString(3).equals(attachment.getString("display_name"))
                    || !cursor.getString(4).equals(attachment.getString("media_type"))
                    || cursor.getLong(5) != stored.length()
                    || !cursor.getString(6).equals(requiredHash(attachment, "sha256"))
                    || !cursor.getString(7).equals(attachment.getString("created_at"))) {
                    throw new IOException("Recovery attachment conflicts with an existing record");
                }
                return false;
            }
        }
        insertAttachment(db, attachment, stored);
        return true;
    }

    /**
     * Stores payload as JSON text, using toString on whatever value the manifest holds under
     * payload.
     */
    private void insertMigrationMetadata(SQLiteDatabase db, JSONObject metadata) throws JSONException {
        ContentValues v=new ContentValues();
        v.put("paper_id",metadata.getString("paper_id")); v.put("source_system",metadata.getString("source_system"));
        v.put("source_id",metadata.getString("source_id")); v.put("payload_json",metadata.get("payload").toString());
        v.put("migrated_at",metadata.getString("migrated_at"));
        db.insertOrThrow("migration_metadata",null,v);
    }

    /**
     * Keyed by paper ID, since each paper has at most one migration row. The stored payload text
     * must equal the manifest payload serialised the same way as on insert.
     */
    private void insertMigrationMetadataIdempotently(SQLiteDatabase db, JSONObject metadata)
            throws JSONException, IOException {
        String paperId = requiredId(metadata, "paper_id");
        String payloadJson = metadata.get("payload").toString();
        try (Cursor cursor = db.rawQuery(
                "SELECT source_system,source_id,payload_json,migrated_at "
                    + "FROM migration_metadata WHERE paper_id=?",
                new String[]{paperId})) {
            if (cursor.moveToFirst()) {
                if (!cursor.getString(0).equals(metadata.getString("source_system"))
                    || !cursor.getString(1).equals(metadata.getString("source_id"))
                    || !cursor.getString(2).equals(payloadJson)
                    || !cursor.getString(3).equals(metadata.getString("migrated_at"))) {
                    throw new IOException("Recovery migration metadata conflicts with an existing record");
                }
                return;
            }
        }
        insertMigrationMetadata(db, metadata);
    }

    /**
     * Writes the synthetic history event for a legacy paper that came with none; its ID is a fresh
     * random UUID, so each run creates a new row.
     */
    private void insertDefaultHistory(SQLiteDatabase db, String paperId, String capturedAt) {
        ContentValues v = new ContentValues();
        v.put("id", UUID.randomUUID().toString()); v.put("paper_id", paperId);
        v.put("event_type", "MIGRATED");
        v.put("summary", "Imported from a verified private migration package");
        v.put("occurred_at", capturedAt);
        db.insertOrThrow("history", null, v);
    }

    /**
     * Inserts one history row as given; paper_id may be JSON null and is then stored as NULL.
     */
    private void insertHistory(SQLiteDatabase db, JSONObject row) throws JSONException {
        ContentValues v = new ContentValues();
        v.put("id", row.getString("id")); v.put("paper_id", jsonNullable(row, "paper_id"));
        v.put("event_type", row.getString("event_type"));
        v.put("summary", row.getString("summary"));
        v.put("occurred_at", row.getString("occurred_at"));
        db.insertOrThrow("history", null, v);
    }

    /**
     * Writes current-format history by ID: identical stored rows are skipped, differing ones
     * throw, and missing ones are inserted. A missing history array writes nothing.
     */
    private void insertAllHistory(SQLiteDatabase db, JSONArray history)
            throws JSONException, IOException {
        if (history == null) return;
        for (int index = 0; index < history.length(); index++) {
            JSONObject row = history.getJSONObject(index);
            try (Cursor cursor = db.rawQuery(
                    "SELECT paper_id,event_type,summary,occurred_at FROM history WHERE id=?",
                    new String[]{requiredId(row, "id")})) {
                if (cursor.moveToFirst()) {
                    String rowPaperId = row.isNull("paper_id") ? null : row.getString("paper_id");
                    String localPaperId = cursor.isNull(0) ? null : cursor.getString(0);
                    if (!equalNullable(localPaperId, rowPaperId)
                        || !cursor.getString(1).equals(row.getString("event_type"))
                        || !cursor.getString(2).equals(row.getString("summary"))
                        || !cursor.getString(3).equals(row.getString("occurred_at"))) {
                        throw new IOException("Recovery history conflicts with an existing record");
                    }
                    continue;
                }
            }
            insertHistory(db, row);
        }
    }

    /**
     * Null-aware string equality: two nulls are equal, and null never equals a string.
     */
    private static boolean equalNullable(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Inserts pending operations that are not already stored; a missing array writes nothing, and
     * attempt_count defaults to 0.
     */
    private void insertOperations(SQLiteDatabase db, JSONArray operations,
                                  Set<String> manifestPaperIds, boolean currentFormat) throws JSONException, IOException {
        if (operations == null) return;
        for (int index = 0; index < operations.length(); index++) {
            JSONObject operation = operations.getJSONObject(index);
            String aggregateId = operation.getString("aggregate_id");
            // Only legacy operations must target a paper listed in the same manifest;
            // current-format operations may name any aggregate ID.
            if (!currentFormat && !manifestPaperIds.contains(aggregateId)) {
                throw new IOException("Recovery operation references an unknown paper");
            }
            String operationId = requiredId(operation, "operation_id");
            String idempotencyKey = requiredId(operation, "idempotency_key");
            // An identical stored operation is skipped; a differing one has already thrown inside
            // operationExists.
            if (operationExists(db, operationId, operation, idempotencyKey)) continue;
            ContentValues v = new ContentValues();
            v.put("operation_id", operationId);
            v.put("idempotency_key", idempotencyKey);
            v.put("aggregate_id", aggregateId);
            v.put("mutation", operation.getString("mutation"));
            v.put("base_revision", operation.getInt("base_revision"));
            v.put("payload_sha256", requiredHash(operation, "payload_sha256"));
            v.put("state", operation.getString("state"));
            v.put("attempt_count", operation.optInt("attempt_count", 0));
            v.put("created_at", operation.getString("created_at"));
            db.insertOrThrow("operations", null, v);
        }
    }

    /**
     * Returns false when no operation has this ID, true when the stored row matches every field,
     * and throws on any difference, including a different idempotency key.
     */
    private static boolean operationExists(SQLiteDatabase db, String operationId,
                                           JSONObject operation, String idempotencyKey)
            throws JSONException, IOException {
        try (Cursor cursor = db.rawQuery(
                "SELECT idempotency_key,aggregate_id,mutation,base_revision,payload_sha256,"
                    + "state,attempt_count,created_at FROM operations WHERE operation_id=?",
                new String[]{operationId})) {
            if (!cursor.moveToFirst()) return false;
            if (!cursor.getString(0).equals(idempotencyKey)
                || !cursor.getString(1).equals(operation.getString("aggregate_id"))
                || !cursor.getString(2).equals(operation.getString("mutation"))
                || cursor.getInt(3) != operation.getInt("base_revision")
                || !cursor.getString(4).equals(requiredHash(operation,"payload_sha256"))
                || !cursor.getString(5).equals(operation.getString("state"))
                || cursor.getInt(6) != operation.optInt("attempt_count",0)
                || !cursor.getString(7).equals(operation.getString("created_at"))) {
                throw new IOException("Recovery operation conflicts with an existing record");
            }
            return true;
        }
    }

    /**
     * Groups rows by their paper_id in manifest order; every row must have a paper_id string or a
     * JSONException is thrown.
     */
    private static Map<String, List<JSONObject>> groupByPaper(JSONArray array) throws JSONException {
        Map<String, List<JSONObject>> result = new HashMap<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.getJSONObject(i);
            result.computeIfAbsent(row.getString("paper_id"), ignored -> new ArrayList<>()).add(row);
        }
        return result;
    }

    /**
     * Like groupByPaper but allows one row per paper; put returns the previous row for a repeated
     * paper_id, which aborts the import.
     */
    private static Map<String, JSONObject> uniqueByPaper(JSONArray array)
            throws JSONException, IOException {
        Map<String, JSONObject> result = new HashMap<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.getJSONObject(i);
            if (result.put(row.getString("paper_id"), row) != null) {
                throw new IOException("Recovery package contains duplicate migration metadata");
            }
        }
        return result;
    }

    /**
     * True when a papers row with this ID exists.
     */
    private static boolean paperExists(SQLiteDatabase db, String id) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM papers WHERE id=?", new String[]{id})) {
            return c.moveToFirst();
        }
    }

    /**
     * Used only on the legacy path; an existing paper without an originals row throws instead of
     * returning null.
     */
    private static String existingPaperHash(SQLiteDatabase db, String paperId) throws IOException {
        try (Cursor cursor = db.rawQuery(
            "SELECT sha256 FROM originals WHERE paper_id=?",
            new String[]{paperId}
        )) {
            if (!cursor.moveToFirst()) throw new IOException("Existing paper has no original");
            return cursor.getString(0);
        }
    }

    /**
     * True only when the stored paper row equals the manifest paper and its original matches too.
     * The inbox column is compared as 1 for true and anything else for false, against the same
     * default of true used on insert.
     */
    private static boolean existingPaperMatches(SQLiteDatabase db, JSONObject paper, String originalHash)
            throws JSONException, IOException {
        String paperId = requiredId(paper, "id");
        try (Cursor cursor = db.rawQuery(
            "SELECT title,status,inbox,attention_reason,captured_at,revision "
                + "FROM papers WHERE id=?",
            new String[]{paperId}
        )) {
            // Returns false instead of throwing, which the caller reports as a conflict.
            if (!cursor.moveToFirst()) return false;
            if (!cursor.getString(0).equals(paper.getString("title"))
                || !cursor.getString(1).equals(paper.getString("status"))
                || (cursor.getInt(2) == 1) != paper.optBoolean("inbox", true)
                || !equalNullable(
                    cursor.isNull(3) ? null : cursor.getString(3),
                    jsonNullable(paper, "attention_reason")
                )
                || !cursor.getString(4).equals(paper.getString("captured_at"))
                || cursor.getInt(5) != paper.optInt("revision", 1)) {
                return false;
            }
        }
        try (Cursor cursor = db.rawQuery(
            "SELECT id,relative_path,display_name,media_type,byte_count,sha256,created_at "
                + "FROM originals WHERE paper_id=?",
            new String[]{paperId}
        )) {
            // A manifest paper without an original matches only when the local paper has no
            // originals row either.
            if (originalHash == null) return !cursor.moveToFirst();
            String path = requiredRelativePath(paper, "original_path", "originals/");
            // Compares byte_count with the manifest value; the insert path stores the vault file's
            // length, which copyVerified has already checked equals it.
            return cursor.moveToFirst()
                && cursor.getString(0).equals(requiredId(paper, "original_id"))
                && cursor.getString(1).equals(path)
                && cursor.getString(2).equals(paper.getString("original_name"))
                && cursor.getString(3).equals(paper.getString("media_type"))
                && cursor.getLong(4) == paper.getLong("byte_count")
                && cursor.getString(5).equals(originalHash)
                && cursor.getString(6).equals(paper.optString("original_created_at", paper.getString("captured_at")));
        }
    }

    /**
     * Returns null for a missing key or JSON null, otherwise the value as a string.
     */
    private static String jsonNullable(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? null : object.getString(key);
    }

    /**
     * Returns the string unchanged after checking that it parses as a UUID; a missing key throws
     * JSONException.
     */
    private static String requiredId(JSONObject object, String key)
            throws JSONException, IOException {
        String value = object.getString(key);
        try {
            UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Recovery package contains an invalid identifier", exception);
        }
        return value;
    }

    /**
     * Lower-cases with Locale.ROOT before checking, so an upper-case 64-digit hex value is
     * accepted and returned lower-cased, while 63 digits or any non-hex character throws.
     */
    private static String requiredHash(JSONObject object, String key)
            throws JSONException, IOException {
        String value = object.getString(key).toLowerCase(Locale.ROOT);
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IOException("Recovery package contains an invalid SHA-256");
        }
        return value;
    }

    /**
     * Checks a manifest path after backslash normalisation: it must start with the given prefix
     * and contain no "../" or colon. For example "attachments/x.pdf" passes for the "attachments/"
     * prefix and "originals/x.pdf" does not.
     */
    private static String requiredRelativePath(JSONObject object, String key, String prefix)
            throws JSONException, IOException {
        String path = object.getString(key).replace('\\', '/');
        if (!path.startsWith(prefix) || path.contains("../") || path.contains(":")) {
            throw new IOException("Recovery package contains an unsafe vault path");
        }
        return path;
    }

    /**
     * Staged objects live under vault/ in the staging directory, mirroring the vault layout.
     */
    private File stagedVaultFile(File staging, String relativePath) throws IOException {
        return safeChild(staging, "vault/" + relativePath);
    }

    /**
     * Compares canonical paths with a trailing separator on the root, so the root itself and
     * siblings sharing its name prefix are both rejected. For example root /c/s with
     * "vault/../../t" resolves to /c/t and throws, and "" resolves to /c/s, which lacks the
     * separator, and throws too.
     */
    private static File safeChild(File root, String relativePath) throws IOException {
        File child = new File(root, relativePath);
        String rootPath = root.getCanonicalPath() + File.separator;
        if (!child.getCanonicalPath().startsWith(rootPath)) {
            throw new IOException("Recovery package path escapes its private root");
        }
        return child;
    }

    /**
     * Writes SQL NULL for a missing or JSON-null key and otherwise the value's string form; the
     * column and the manifest key share one name.
     */
    private static void putNullable(ContentValues v, String key, JSONObject object) {
        if (object.isNull(key) || !object.has(key)) v.putNull(key);
        else v.put(key, object.optString(key, null));
    }

    /**
     * Same as the three-argument form, but reads sourceKey and writes the value under
     * destinationKey.
     */
    private static void putNullable(ContentValues v, String destinationKey, JSONObject object, String sourceKey) {
        if (object.isNull(sourceKey) || !object.has(sourceKey)) v.putNull(destinationKey);
        else v.put(destinationKey, object.optString(sourceKey, null));
    }

    private static String readUtf8(File file) throws IOException {
        // Caps the manifest at 10 × 1024 × 1024 = 10,485,760 bytes, which also keeps the int cast
        // of the length below exact.
        if (file.length() > 10 * 1024 * 1024) throw new IOException("Recovery manifest is too large");
        try (FileInputStream input = new FileInputStream(file)) {
            // Sized to the file length so the buffer normally never has to grow while reading.
            ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[65_536]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns Hashing.hex of the digest for
     * comparison with manifest hashes.
     */
    private static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[65_536]; int read;
                while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            return Hashing.hex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Deletes each listed file; the result of each delete is ignored so cleanup continues past a
     * file that cannot be removed.
     */
    private static void deleteFiles(List<File> files) {
        for (File file : files) file.delete();
    }

    /**
     * Deletes depth-first so directories are empty before their own delete; listFiles returns null
     * for plain files, which ends the recursion.
     */
    private static void deleteRecursively(File target) {
        if (target == null || !target.exists()) return;
        File[] children = target.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        target.delete();
    }
}
