/*
 * Writes a zip recovery package to a caller's stream: a "manifest.json" entry describing database
 * rows and stored files, followed by one "vault/<relative path>" entry per original and
 * attachment. write opens a transaction so buildManifest and writeVault work from one state of the
 * database. buildManifest reads papers with their originals, extractions, confirmed facts,
 * operations, attachments, migration metadata and history, and registers each stored file as an
 * object after checks on path, size and hash. writeVault then streams each listed file, recomputes
 * its size and SHA-256, and fails the export on any mismatch. Any failure throws IOException, and
 * the transaction is ended without being marked successful.
 */
package com.valnevel.schoolpapers.export;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valnevel.schoolpapers.BuildConfig;
import com.valnevel.schoolpapers.data.PaperRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds a zip recovery package with a JSON manifest and the vault's originals and attachments. */
public final class RecoveryExporter {
    /**
     * Recorded as format_version in every manifest this class writes.
     */
    public static final int FORMAT_VERSION = 3;

    /**
     * Supplies both the database and the vault directory that relative paths are resolved against.
     */
    private final PaperRepository repository;

    public RecoveryExporter(PaperRepository repository) {
        this.repository = repository;
    }

    public void write(OutputStream output) throws IOException {
        SQLiteDatabase database = repository.writableDatabase();
        // All queries and the later file streaming run inside this one transaction, so the
        // manifest and the file list describe the same state; finally always ends it.
        database.beginTransactionNonExclusive();
        try (ZipOutputStream zip = new ZipOutputStream(output, StandardCharsets.UTF_8)) {
            // The manifest goes first because writeVault works from its "objects" array; the
            // entries are therefore the manifest, then vault files in object order.
            JSONObject manifest = buildManifest(database);
            putBytes(zip, "manifest.json", (manifest.toString(2) + "\n").getBytes(StandardCharsets.UTF_8));
            writeVault(zip, manifest.getJSONArray("objects"));
            // finish writes the zip central directory before success is marked; closing the zip
            // afterwards also closes the caller's output stream.
            zip.finish();
            database.setTransactionSuccessful();
        } catch (org.json.JSONException exception) {
            // JSON errors are wrapped so callers deal with IOException only.
            throw new IOException("Local recovery snapshot could not be prepared", exception);
        } finally {
            database.endTransaction();
        }
    }

    private JSONObject buildManifest(SQLiteDatabase database) throws IOException, org.json.JSONException {
        JSONObject root = new JSONObject();
        JSONArray papers = new JSONArray();
        JSONArray extractions = new JSONArray();
        JSONArray confirmedFacts = new JSONArray();
        JSONArray pendingOperations = new JSONArray();
        JSONArray attachments = new JSONArray();
        JSONArray migrationMetadata = new JSONArray();
        JSONArray history = new JSONArray();
        JSONArray objects = new JSONArray();
        root.put("format", "school-papers-recovery");
        root.put("format_version", FORMAT_VERSION);
        root.put("schema_version", RecoveryVerifier.CURRENT_SCHEMA_VERSION);
        root.put("backup_id", java.util.UUID.randomUUID().toString());
        root.put("app_version", BuildConfig.VERSION_NAME);
        root.put("channel", BuildConfig.CHANNEL);
        root.put("environment", BuildConfig.ENVIRONMENT);
        root.put("exported_at", java.time.Instant.now().toString());

        // The LEFT JOIN keeps papers without an original, with the original columns null; a paper
        // with several originals yields one row per original.
        try (Cursor cursor = database.rawQuery("""
                SELECT p.id,p.title,p.status,p.inbox,p.attention_reason,p.captured_at,p.revision,
                       o.id,o.relative_path,o.display_name,o.media_type,o.byte_count,o.sha256,o.created_at
                FROM papers p LEFT JOIN originals o ON o.paper_id = p.id
                ORDER BY p.id
                """, null)) {
            while (cursor.moveToNext()) {
                JSONObject paper = new JSONObject();
                paper.put("id", cursor.getString(0));
                paper.put("title", cursor.getString(1));
                paper.put("status", cursor.getString(2));
                // inbox is stored as an integer, and only the value 1 becomes true.
                paper.put("inbox", cursor.getInt(3) == 1);
                putNullable(paper, "attention_reason", cursor.isNull(4) ? null : cursor.getString(4));
                paper.put("captured_at", cursor.getString(5));
                paper.put("revision", cursor.getInt(6));
                putNullable(paper, "original_id", cursor.isNull(7) ? null : cursor.getString(7));
                putNullable(paper, "original_path", cursor.isNull(8) ? null : cursor.getString(8));
                putNullable(paper, "original_name", cursor.isNull(9) ? null : cursor.getString(9));
                putNullable(paper, "media_type", cursor.isNull(10) ? null : cursor.getString(10));
                // A missing original gives byte_count 0, while the other original fields become
                // JSON null.
                paper.put("byte_count", cursor.isNull(11) ? 0L : cursor.getLong(11));
                putNullable(paper, "sha256", cursor.isNull(12) ? null : cursor.getString(12));
                putNullable(paper, "original_created_at", cursor.isNull(13) ? null : cursor.getString(13));
                papers.put(paper);
            }
        }
        // queryRows pairs column i of the SELECT with name i of the array, so both lists must stay
        // in the same order; for example field_name is exported as "field".
        queryRows(database, extractions,
                "SELECT id,paper_id,status,processor_name,processor_version,created_at FROM extractions ORDER BY id",
                new String[] {"id", "paper_id", "status", "processor_name", "processor_version", "created_at"});
        queryRows(database, confirmedFacts,
                "SELECT id,paper_id,field_name,value_text,revision,confirmed_at FROM confirmed_facts ORDER BY id",
                new String[] {"id", "paper_id", "field", "value", "revision", "confirmed_at"});
        queryRows(database, pendingOperations,
                "SELECT operation_id,idempotency_key,aggregate_id,mutation,base_revision,payload_sha256,state,attempt_count,created_at FROM operations ORDER BY operation_id",
                new String[] {"operation_id", "idempotency_key", "aggregate_id", "mutation", "base_revision", "payload_sha256", "state", "attempt_count", "created_at"});
        queryRows(database, attachments,
                "SELECT id,paper_id,relative_path,role,display_name,media_type,byte_count,sha256,created_at FROM attachments ORDER BY id",
                new String[] {"id", "paper_id", "relative_path", "role", "display_name", "media_type", "byte_count", "sha256", "created_at"});
        // The true flag makes queryRows try to parse payload_json as nested JSON.
        queryRows(database, migrationMetadata,
                "SELECT paper_id,source_system,source_id,payload_json,migrated_at FROM migration_metadata ORDER BY paper_id",
                new String[] {"paper_id", "source_system", "source_id", "payload", "migrated_at"}, true);
        queryRows(database, history,
                "SELECT id,paper_id,event_type,summary,occurred_at FROM history ORDER BY id",
                new String[] {"id", "paper_id", "event_type", "summary", "occurred_at"});

        // One set spans originals and attachments, so a relative path claimed twice, even across
        // both tables, aborts the export.
        java.util.HashSet<String> objectPaths = new java.util.HashSet<>();
        addOriginalObjects(database, objects, objectPaths);
        addAttachmentObjects(database, objects, objectPaths);

        root.put("papers", papers);
        root.put("extractions", extractions);
        root.put("confirmed_facts", confirmedFacts);
        root.put("pending_operations", pendingOperations);
        root.put("attachments", attachments);
        root.put("migration_metadata", migrationMetadata);
        root.put("history", history);
        root.put("objects", objects);
        // Counts are computed last so the byte total covers every registered object.
        root.put("counts", makeCounts(papers, extractions, confirmedFacts, pendingOperations,
                attachments, migrationMetadata, history, objects));
        return root;
    }

    private static void queryRows(SQLiteDatabase database, JSONArray output, String sql,
            String[] columns) throws org.json.JSONException {
        queryRows(database, output, sql, columns, false);
    }

    private static void queryRows(SQLiteDatabase database, JSONArray output, String sql,
            String[] columns, boolean parsePayload) throws org.json.JSONException {
        try (Cursor cursor = database.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int column = 0; column < columns.length; column++) {
                    String name = columns[column];
                    // SQL NULL becomes JSON null whatever the column name, before any
                    // type-specific read.
                    if (cursor.isNull(column)) row.put(name, JSONObject.NULL);
                    else if (parsePayload && "payload".equals(name)) {
                        try {
                            row.put(name, new JSONObject(cursor.getString(column)));
                        } catch (org.json.JSONException ignored) {
                            row.put(name, cursor.getString(column));
                        }
                    } else if ("revision".equals(name) || "base_revision".equals(name)
                            || "attempt_count".equals(name)) row.put(name, cursor.getInt(column));
                    else if ("byte_count".equals(name)) row.put(name, cursor.getLong(column));
                    else row.put(name, cursor.getString(column));
                }
                output.put(row);
            }
        }
    }

    private void addOriginalObjects(SQLiteDatabase database, JSONArray objects,
            java.util.Set<String> paths) throws IOException, org.json.JSONException {
        try (Cursor cursor = database.rawQuery("""
                SELECT id,relative_path,byte_count,sha256 FROM originals ORDER BY id
                """, null)) {
            while (cursor.moveToNext()) {
                // Reads the originals table directly, apart from the papers join, tagging each
                // object with owner type "originals".
                addObject(objects, paths, "originals", cursor.getString(0), cursor.getString(1),
                        cursor.getLong(2), cursor.getString(3));
            }
        }
    }

    private void addAttachmentObjects(SQLiteDatabase database, JSONArray objects,
            java.util.Set<String> paths) throws IOException, org.json.JSONException {
        try (Cursor cursor = database.rawQuery("""
                SELECT id,relative_path,byte_count,sha256 FROM attachments ORDER BY id
                """, null)) {
            while (cursor.moveToNext()) {
                addObject(objects, paths, "attachments", cursor.getString(0),
                        cursor.getString(1), cursor.getLong(2), cursor.getString(3));
            }
        }
    }

    private void addObject(JSONArray objects, java.util.Set<String> paths, String ownerType,
            String ownerId, String path, long byteCount, String sha256)
            throws IOException, org.json.JSONException {
        // The path is made safe before the uniqueness check, so duplicates are compared in
        // normalized form.
        String safePath = requiredPath(path);
        // paths.add returns false on a duplicate; the size must lie in 0 to MAX_OBJECT_BYTES and
        // the hash must be exactly 64 hex digits in either case.
        if (!paths.add(safePath) || byteCount < 0 || byteCount > RecoveryVerifier.MAX_OBJECT_BYTES
                || !sha256.matches("(?i)[0-9a-f]{64}")) {
            throw new IOException("Local recovery object metadata is invalid");
        }
        JSONObject object = new JSONObject();
        // requiredPath forbids paths that already start with "vault/", so "img/a.jpg" becomes
        // exactly "vault/img/a.jpg".
        object.put("archive_path", "vault/" + safePath);
        object.put("relative_path", safePath);
        object.put("owner_type", ownerType);
        object.put("owner_id", ownerId);
        object.put("byte_count", byteCount);
        // Lower-cased so it compares equal to the output of hex in writeVault.
        object.put("sha256", sha256.toLowerCase(Locale.ROOT));
        objects.put(object);
    }

    private static JSONObject makeCounts(JSONArray papers, JSONArray extractions,
            JSONArray confirmedFacts, JSONArray pendingOperations, JSONArray attachments,
            JSONArray migrationMetadata, JSONArray history, JSONArray objects)
            throws org.json.JSONException, IOException {
        // The running total is checked after each addition, so the export fails as soon as the sum
        // passes MAX_TOTAL_BYTES.
        long bytes = 0;
        for (int index = 0; index < objects.length(); index++) {
            bytes += objects.getJSONObject(index).getLong("byte_count");
            if (bytes > RecoveryVerifier.MAX_TOTAL_BYTES) {
                throw new IOException("Local recovery snapshot exceeds the supported size");
            }
        }
        JSONObject counts = new JSONObject();
        counts.put("papers", papers.length());
        counts.put("extractions", extractions.length());
        counts.put("confirmed_facts", confirmedFacts.length());
        counts.put("pending_operations", pendingOperations.length());
        counts.put("attachments", attachments.length());
        counts.put("migration_metadata", migrationMetadata.length());
        counts.put("history", history.length());
        counts.put("objects", objects.length());
        counts.put("object_bytes", bytes);
        return counts;
    }

    private void writeVault(ZipOutputStream zip, JSONArray objects)
            throws IOException, org.json.JSONException {
        // One 64 KiB buffer is reused for every file.
        byte[] buffer = new byte[1 << 16];
        for (int index = 0; index < objects.length(); index++) {
            JSONObject object = objects.getJSONObject(index);
            String path = object.getString("relative_path");
            File file = new File(repository.vaultDirectory(), path);
            MessageDigest actualHash = sha256Digest();
            long actualBytes = 0L;
            // The entry is opened before the file is read; a missing file makes FileInputStream
            // throw FileNotFoundException, which aborts the export.
            zip.putNextEntry(new ZipEntry(object.getString("archive_path")));
            try (FileInputStream input = new FileInputStream(file)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    actualBytes += read;
                    actualHash.update(buffer, 0, read);
                    zip.write(buffer, 0, read);
                }
            }
            zip.closeEntry();
            // The check runs after the bytes are already in the zip, so a changed file aborts the
            // whole export rather than being skipped.
            if (actualBytes != object.getLong("byte_count")
                    || !hex(actualHash.digest()).equals(object.getString("sha256"))) {
                throw new IOException("A local original failed integrity verification while backing up");
            }
        }
    }

    private static void putBytes(ZipOutputStream zip, String path, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(path));
        zip.write(bytes);
        zip.closeEntry();
    }

    private static void putNullable(JSONObject target, String key, String value) throws org.json.JSONException {
        // Stores JSONObject.NULL for null so the key stays present; org.json's put with a null
        // value removes the key.
        target.put(key, value == null ? JSONObject.NULL : value);
    }

    /**
     * Escapes backslash, quote, newline, carriage return and tab, then wraps the text in quotes;
     * for example a"b becomes "a\"b", and null gives a bare null.
     */
    static String quote(String value) {
        if (value == null) return "null";
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
    }

    private static String requiredPath(String path) throws IOException {
        // Backslashes become slashes first, so "..\x" turns into "../x" and is caught by the
        // checks below.
        String normalized = path.replace('\\', '/');
        // Rejects blank, absolute and already vault-prefixed paths, "..", any path containing
        // "../", and any colon such as a drive letter or scheme.
        if (normalized.isBlank() || normalized.startsWith("/") || normalized.startsWith("vault/")
                || normalized.equals("..") || normalized.contains("../") || normalized.contains(":")) {
            throw new IOException("Local vault contains an unsafe object path");
        }
        return normalized;
    }

    private static MessageDigest sha256Digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            // Surfaced as IOException so callers need not handle a separate checked exception.
            throw new IOException("SHA-256 is unavailable", exception);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        // Each byte becomes two lowercase hex digits, and a negative byte such as -1 formats as
        // "ff".
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item));
        return value.toString();
    }
}
