/*
 * Checks a recovery backup before it is restored, either as a ZIP stream or as files already
 * staged in a directory, and returns a RecoveryPreview of what it holds. Both entry points first
 * run preview, which checks the manifest's format, version, channel, schema, record identifiers
 * and totals, and then expectedObjects, which maps each vault path to its declared size and
 * lower-case SHA-256. The stream path hashes each ZIP entry against that map, and the staged path
 * lists the directory tree and hashes each file. Format version 3 carries an explicit objects
 * index and a counts block, while version 2 derives its objects from paper originals and
 * attachments. Every rejection is an IOException, and JSON errors are wrapped as a malformed
 * manifest.
 */
package com.valnevel.schoolpapers.export;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecoveryVerifier {
    /**
     * Highest database schema this code accepts; preview rejects anything above it or below 1.
     */
    public static final int CURRENT_SCHEMA_VERSION = 2;
    public static final int FORMAT_VERSION = 3;
    public static final int LEGACY_FORMAT_VERSION = 2;
    /**
     * 1 GiB, that is 1,073,741,824 bytes, the cap on the sum of all vault object bytes, excluding
     * the manifest.
     */
    public static final long MAX_TOTAL_BYTES = 1024L * 1024L * 1024L;
    /**
     * 100 MiB per object, enforced both on declared byte counts in addExpected and on bytes
     * actually read in verify.
     */
    public static final long MAX_OBJECT_BYTES = 100L * 1024L * 1024L;
    private static final int MAX_MANIFEST_BYTES = 10 * 1024 * 1024;
    /**
     * Counts the manifest too, so a ZIP can hold at most 9,999 vault objects.
     */
    private static final int MAX_ENTRIES = 10_000;

    private RecoveryVerifier() {}

    /**
     * The manifest must come first in the stream so that the preview and the expected-object map
     * exist before any object bytes are read; nothing is buffered except the manifest itself.
     */
    public static RecoveryPreview verify(InputStream input, String expectedChannel) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(input, StandardCharsets.UTF_8)) {
            ZipEntry first = zip.getNextEntry();
            if (first == null || first.isDirectory() || !"manifest.json".equals(first.getName())) {
                throw new IOException("Recovery backup must begin with manifest.json");
            }
            // On a ZipInputStream, read returns -1 at the end of the current entry, so this
            // collects only the manifest entry's bytes.
            byte[] manifestBytes = readBounded(zip, MAX_MANIFEST_BYTES);
            JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
            RecoveryPreview preview = preview(manifest, expectedChannel);
            Map<String, ExpectedObject> expectedObjects = expectedObjects(manifest, preview.formatVersion());
            Set<String> seen = new HashSet<>();
            byte[] buffer = new byte[64 * 1024];
            // Starts at 1 because the manifest entry was already consumed.
            int entryCount = 1;
            long totalBytes = 0;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                entryCount += 1;
                if (entryCount > MAX_ENTRIES || entry.isDirectory()) {
                    throw new IOException("Recovery backup contains an invalid entry layout");
                }
                // Backslashes are normalised to '/' before lookup, so an entry named "vault\a.pdf"
                // matches the key "vault/a.pdf".
                String name = safeEntryName(entry.getName());
                ExpectedObject expected = expectedObjects.get(name);
                // seen.add returns false for a name that already appeared, which rejects a ZIP
                // carrying the same path twice.
                if (expected == null || !seen.add(name)) {
                    throw new IOException("Recovery backup has an unexpected or duplicate object");
                }
                // A fresh digest per entry; digest() at the check below also resets it, but
                // creating a new one keeps entries independent.
                MessageDigest digest = sha256Digest();
                long entryBytes = 0;
                int read;
                while ((read = zip.read(buffer)) != -1) {
                    entryBytes += read;
                    totalBytes += read;
                    // Limits are checked after every chunk, so an oversized entry fails after at
                    // most one extra 64 KiB buffer rather than being read to the end.
                    if (entryBytes > MAX_OBJECT_BYTES || totalBytes > MAX_TOTAL_BYTES) {
                        throw new IOException("Recovery backup exceeds the supported size");
                    }
                    digest.update(buffer, 0, read);
                }
                // hex yields lower-case digits and addExpected stored the expected hash in lower
                // case, so a plain string comparison is enough.
                if (entryBytes != expected.byteCount() || !hex(digest.digest()).equals(expected.sha256())) {
                    throw new IOException("A recovery object failed byte-count or SHA-256 verification");
                }
                zip.closeEntry();
            }
            // Since every seen name was found in expectedObjects, equal sizes mean every declared
            // object was present; the byte total must also equal the manifest-derived total.
            if (seen.size() != expectedObjects.size() || totalBytes != preview.objectBytes()) {
                throw new IOException("Recovery backup is missing a referenced object");
            }
            return preview;
        } catch (JSONException error) {
            throw new IOException("Recovery manifest is malformed", error);
        }
    }

    /**
     * Checks a directory that already holds the extracted backup; the manifest is passed in
     * already parsed, and the on-disk manifest.json is only required to exist.
     */
    public static RecoveryPreview verifyStaged(File root, JSONObject manifest, String expectedChannel) throws IOException {
        try {
            RecoveryPreview preview = preview(manifest, expectedChannel);
            Map<String, ExpectedObject> expectedObjects = expectedObjects(manifest, preview.formatVersion());
            Set<String> expectedEntries = new HashSet<>(expectedObjects.keySet());
            // The staging tree must contain exactly manifest.json at its root plus one file per
            // expected vault path, with nothing extra and nothing missing.
            expectedEntries.add("manifest.json");
            HashSet<String> actualEntries = new HashSet<>();
            collectFiles(root, root, actualEntries);
            if (!expectedEntries.equals(actualEntries)) {
                throw new IOException("Recovery staging contents do not match the verified manifest");
            }
            long totalBytes = 0;
            for (Map.Entry<String, ExpectedObject> entry : expectedObjects.entrySet()) {
                // Each path is resolved through safeStagedFile so that a canonical path landing
                // outside root is rejected before it is opened.
                File file = safeStagedFile(root, entry.getKey());
                ExpectedObject expected = entry.getValue();
                if (!file.isFile() || file.length() != expected.byteCount()
                        || !sha256(file).equals(expected.sha256())) {
                    throw new IOException("A staged recovery object failed integrity verification");
                }
                // Summed after each file so the running total is capped at MAX_TOTAL_BYTES.
                totalBytes += file.length();
                if (totalBytes > MAX_TOTAL_BYTES) {
                    throw new IOException("Recovery backup exceeds the supported size");
                }
            }
            if (totalBytes != preview.objectBytes()) {
                throw new IOException("Recovery object byte totals do not match the manifest");
            }
            return preview;
        } catch (JSONException error) {
            throw new IOException("Recovery manifest is malformed", error);
        }
    }

    /**
     * Recurses through directories and records each regular file as a '/'-separated path relative
     * to root, for example root/vault/a.pdf becomes "vault/a.pdf"; anything that is neither a file
     * nor a directory aborts.
     */
    private static void collectFiles(File root, File current, Set<String> output) throws IOException {
        File[] children = current.listFiles();
        // listFiles returns null when the directory cannot be listed, which is treated as a
        // failure instead of an empty directory.
        if (children == null) throw new IOException("Recovery staging directory could not be read");
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(root, child, output);
            } else if (child.isFile()) {
                // URI relativize produces forward-slash paths on every platform, matching the
                // "vault/..." keys used by expectedObjects.
                String relative = root.toURI().relativize(child.toURI()).getPath();
                if (!output.add(relative)) throw new IOException("Recovery staging contains duplicate paths");
            } else throw new IOException("Recovery staging contains an unsupported file type");
        }
    }

    private static File safeStagedFile(File root, String relativePath) throws IOException {
        File candidate = new File(root, relativePath);
        // The trailing separator means the root itself and a sibling such as "/data/root2" beside
        // "/data/root" do not pass the prefix test.
        String rootPath = root.getCanonicalPath() + File.separator;
        if (!candidate.getCanonicalPath().startsWith(rootPath)) throw new IOException("Recovery staging path escapes its private directory");
        return candidate;
    }

    /**
     * Streams the file in 64 KiB chunks and returns lower-case hex, the same form addExpected
     * stores.
     */
    private static String sha256(File file) throws IOException {
        MessageDigest digest = sha256Digest();
        byte[] buffer = new byte[64 * 1024];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * Validation order matters: format and version are checked first because they decide which
     * keys are required, and validateRecordReferences runs before expectedObjects so duplicate
     * paths are already rejected there.
     */
    private static RecoveryPreview preview(JSONObject manifest, String expectedChannel) throws JSONException, IOException {
        if (!"school-papers-recovery".equals(manifest.optString("format"))) {
            throw new IOException("Unsupported recovery backup format");
        }
        int formatVersion = manifest.optInt("format_version", -1);
        if (formatVersion != LEGACY_FORMAT_VERSION && formatVersion != FORMAT_VERSION) {
            throw new IOException("Unsupported recovery backup version");
        }
        String channel = manifest.getString("channel");
        if (!expectedChannel.equals(channel)) {
            throw new IOException("Recovery backup belongs to a different channel");
        }
        // Version 2 manifests carry no schema_version and are treated as schema 2.
        int schemaVersion = formatVersion == FORMAT_VERSION ? manifest.getInt("schema_version") : 2;
        if (schemaVersion > CURRENT_SCHEMA_VERSION || schemaVersion < 1) {
            throw new IOException("Recovery backup database schema is not supported by this app");
        }
        JSONArray papers = manifest.getJSONArray("papers");
        // Version 3 requires extractions; version 2 reports zero extractions.
        JSONArray extractions = formatVersion == FORMAT_VERSION ? manifest.getJSONArray("extractions") : new JSONArray();
        JSONArray confirmedFacts = manifest.optJSONArray("confirmed_facts");
        JSONArray pendingOperations = manifest.optJSONArray("pending_operations");
        JSONArray attachments = manifest.optJSONArray("attachments");
        JSONArray migrationMetadata = manifest.optJSONArray("migration_metadata");
        JSONArray history = manifest.optJSONArray("history");
        // Only version 3 has an objects array; it stays null for version 2, and every later use
        // checks formatVersion before touching it.
        JSONArray objects = formatVersion == FORMAT_VERSION ? manifest.getJSONArray("objects") : null;
        validateRecordReferences(manifest, formatVersion);
        long objectBytes = sumObjectBytes(manifest, formatVersion, objects);
        String exportedAt = manifest.optString("exported_at", "");
        // Version 2 has no backup_id, so one is built from exported_at with a "legacy-v2-" prefix.
        String backupId = formatVersion == FORMAT_VERSION
                ? manifest.getString("backup_id")
                : "legacy-v2-" + exportedAt;
        RecoveryPreview preview = new RecoveryPreview(formatVersion, schemaVersion,
                channel, backupId, exportedAt,
                papers.length(), extractions.length(), length(confirmedFacts), length(pendingOperations),
                length(attachments), length(migrationMetadata), length(history),
                formatVersion == FORMAT_VERSION ? objects.length() : countLegacyObjects(manifest),
                objectBytes);
        // The counts block is version 3 only and must agree with every figure computed above.
        if (formatVersion == FORMAT_VERSION) {
            validateCounts(manifest.getJSONObject("counts"), preview);
        }
        return preview;
    }

    /**
     * Builds the map from "vault/<relative path>" to declared size and hash; duplicates or invalid
     * metadata throw in addExpected.
     */
    private static Map<String, ExpectedObject> expectedObjects(JSONObject manifest, int formatVersion)
            throws JSONException, IOException {
        HashMap<String, ExpectedObject> objects = new HashMap<>();
        if (formatVersion == FORMAT_VERSION) {
            JSONArray array = manifest.getJSONArray("objects");
            for (int index = 0; index < array.length(); index++) {
                JSONObject value = array.getJSONObject(index);
                String relativePath = requiredPath(value.getString("relative_path"));
                String archivePath = safeEntryName(value.getString("archive_path"));
                // The archive path must be exactly the relative path with the vault/ prefix, for
                // example relative_path "scans/a.pdf" requires archive_path "vault/scans/a.pdf".
                if (!archivePath.equals("vault/" + relativePath)) {
                    throw new IOException("Recovery object index contains a mismatched path");
                }
                addExpected(objects, archivePath, value.getLong("byte_count"), value.getString("sha256"));
            }
            validateObjectReferences(manifest, objects);
            return objects;
        }
        // Version 2: objects are the paper originals that have an original_path plus every
        // attachment, each keyed under vault/.
        JSONArray papers = manifest.getJSONArray("papers");
        for (int index = 0; index < papers.length(); index++) {
            JSONObject paper = papers.getJSONObject(index);
            if (!paper.isNull("original_path")) {
                addExpected(objects, "vault/" + requiredPath(paper.getString("original_path")),
                        paper.getLong("byte_count"), paper.getString("sha256"));
            }
        }
        JSONArray legacyAttachments = manifest.optJSONArray("attachments");
        if (legacyAttachments != null) {
            for (int index = 0; index < legacyAttachments.length(); index++) {
                JSONObject value = legacyAttachments.getJSONObject(index);
                addExpected(objects, "vault/" + requiredPath(value.getString("relative_path")),
                        value.getLong("byte_count"), value.getString("sha256"));
            }
        }
        return objects;
    }

    /**
     * Version 3 only: every indexed object must belong to exactly one paper original or
     * attachment, and its owner fields must name that record.
     */
    private static void validateObjectReferences(JSONObject manifest, Map<String, ExpectedObject> objects)
            throws JSONException, IOException {
        Map<String, String> references = new HashMap<>();
        JSONArray papers = manifest.getJSONArray("papers");
        for (int index = 0; index < papers.length(); index += 1) {
            JSONObject paper = papers.getJSONObject(index);
            // Keys are "vault/<path>" and values are "<owner_type>:<owner_id>", for example
            // original_path "scans/a.pdf" with original_id U maps to "originals:U".
            if (!paper.isNull("original_path")) {
                references.put("vault/" + requiredPath(paper.getString("original_path")),
                        "originals:" + paper.getString("original_id"));
            }
        }
        // Version 3 requires the attachments array here, whereas earlier code treats it as
        // optional.
        JSONArray attachments = manifest.getJSONArray("attachments");
        for (int index = 0; index < attachments.length(); index += 1) {
            JSONObject attachment = attachments.getJSONObject(index);
            references.put("vault/" + requiredPath(attachment.getString("relative_path")),
                    "attachments:" + attachment.getString("id"));
        }
        // Key-set equality means no indexed object lacks a record and no record lacks an indexed
        // object.
        if (!references.keySet().equals(objects.keySet())) {
            throw new IOException("Recovery object index does not match its paper and attachment records");
        }
        JSONArray indexedObjects = manifest.getJSONArray("objects");
        for (int index = 0; index < indexedObjects.length(); index += 1) {
            JSONObject indexedObject = indexedObjects.getJSONObject(index);
            String indexedOwner = indexedObject.getString("owner_type") + ":"
                    + indexedObject.getString("owner_id");
            // An object whose owner pair does not match its path's record, or whose path has no
            // record, yields a null or different string and fails.
            if (!indexedOwner.equals(references.get(indexedObject.getString("archive_path")))) {
                throw new IOException("Recovery object index has an invalid owner reference");
            }
        }
    }

    /**
     * Checks that identifiers are UUIDs and unique, that child rows point at known papers, and
     * that no vault path is used twice.
     */
    private static void validateRecordReferences(JSONObject manifest, int formatVersion) throws JSONException, IOException {
        Set<String> paperIds = new HashSet<>();
        HashSet<String> originalIds = new HashSet<>();
        Set<String> vaultPaths = new HashSet<>();
        JSONArray papers = manifest.getJSONArray("papers");
        for (int index = 0; index < papers.length(); index += 1) {
            JSONObject paper = papers.getJSONObject(index);
            addId(paperIds, paper, "id");
            if (!paper.isNull("original_path")) {
                addId(originalIds, paper, "original_id");
                // vaultPaths is shared with the attachment loop below, so an attachment may not
                // reuse a paper original's path.
                if (!vaultPaths.add(requiredPath(paper.getString("original_path")))) {
                    throw new IOException("Duplicate original object reference");
                }
            }
        }
        validateRelatedRows(manifest.optJSONArray("extractions"), paperIds, "id", "paper_id");
        validateRelatedRows(manifest.optJSONArray("confirmed_facts"), paperIds, "id", "paper_id");
        validateRelatedRows(manifest.optJSONArray("attachments"), paperIds, "id", "paper_id");
        // Migration metadata rows have no id of their own, so only their paper reference and asset
        // paths are checked.
        validateRelatedRows(manifest.optJSONArray("migration_metadata"), paperIds, null, "paper_id");
        JSONArray attachments = manifest.optJSONArray("attachments");
        if (attachments != null) {
            for (int index = 0; index < attachments.length(); index += 1) {
                if (!vaultPaths.add(requiredPath(attachments.getJSONObject(index).getString("relative_path")))) {
                    throw new IOException("Duplicate vault object reference");
                }
            }
        }
        JSONArray history = manifest.optJSONArray("history");
        HashSet<String> historyIds = new HashSet<>();
        if (history != null) {
            for (int index = 0; index < history.length(); index += 1) {
                JSONObject entry = history.getJSONObject(index);
                addId(historyIds, entry, "id");
                // A history entry may have a null paper_id, but a non-null one must name a known
                // paper.
                if (!entry.isNull("paper_id") && !paperIds.contains(entry.getString("paper_id"))) {
                    throw new IOException("Recovery history references an unknown paper");
                }
            }
        }
        JSONArray operations = manifest.optJSONArray("pending_operations");
        HashSet<String> operationIds = new HashSet<>();
        HashSet<String> idempotencyKeys = new HashSet<>();
        if (operations != null) {
            for (int index = 0; index < operations.length(); index += 1) {
                JSONObject operation = operations.getJSONObject(index);
                // Operation ids and idempotency keys must each be UUIDs and unique among pending
                // operations.
                addId(operationIds, operation, "operation_id");
                addId(idempotencyKeys, operation, "idempotency_key");
            }
        }
        // In version 3 the extractions array is mandatory, so a missing one fails here as
        // malformed.
        if (formatVersion == FORMAT_VERSION) {
            JSONArray extractions = manifest.getJSONArray("extractions");
            for (int index = 0; index < extractions.length(); index += 1) {
                if (!paperIds.contains(extractions.getJSONObject(index).getString("paper_id"))) {
                    throw new IOException("Recovery extraction references an unknown paper");
                }
            }
        }
    }

    /**
     * The id set and path set are created per call, so uniqueness holds within one table only, not
     * across tables.
     */
    private static void validateRelatedRows(JSONArray rows, Set<String> paperIds, String idKey,
            String paperIdKey) throws JSONException, IOException {
        if (rows == null) return;
        HashSet<String> ids = new HashSet<>();
        Set<String> assetPaths = new HashSet<>();
        for (int index = 0; index < rows.length(); index += 1) {
            JSONObject row = rows.getJSONObject(index);
            if (idKey != null) addId(ids, row, idKey);
            if (!paperIds.contains(row.getString(paperIdKey))) {
                throw new IOException("Recovery record references an unknown paper");
            }
            if (row.has("relative_path") && !row.isNull("relative_path")
                    && !assetPaths.add(requiredPath(row.getString("relative_path")))) {
                throw new IOException("Recovery contains a duplicate asset path");
            }
        }
    }

    /**
     * The raw string, not the parsed UUID, is stored, so two spellings of the same UUID in
     * different letter case count as distinct.
     */
    private static void addId(Set<String> ids, JSONObject row, String key)
            throws JSONException, IOException {
        String raw = row.getString(key);
        try {
            UUID.fromString(raw);
        } catch (IllegalArgumentException error) {
            throw new IOException("Recovery manifest contains an invalid identifier", error);
        }
        if (!ids.add(raw)) {
            throw new IOException("Recovery manifest contains a duplicate identifier");
        }
    }

    private static void addExpected(Map<String, ExpectedObject> objects, String path, long byteCount, String sha256)
            throws IOException {
        // Allowed sizes run from 0 to MAX_OBJECT_BYTES inclusive, and the hash must be 64 hex
        // digits in either case.
        if (byteCount < 0 || byteCount > MAX_OBJECT_BYTES || !sha256.matches("(?i)[0-9a-f]{64}")) {
            throw new IOException("Recovery object metadata is invalid");
        }
        // Map.put returns the previous value, so a non-null result means the path was already
        // declared.
        if (objects.put(path, new ExpectedObject(byteCount, sha256.toLowerCase(Locale.ROOT))) != null) {
            throw new IOException("Recovery manifest contains a duplicate object path");
        }
    }

    /**
     * Version 3 sums the objects index; version 2 sums paper originals and attachments, the same
     * set that countLegacyObjects counts.
     */
    private static long sumObjectBytes(JSONObject manifest, int formatVersion, JSONArray objects)
            throws JSONException, IOException {
        long bytes = 0;
        if (formatVersion == FORMAT_VERSION) {
            for (int index = 0; index < objects.length(); index++) {
                bytes += objects.getJSONObject(index).getLong("byte_count");
                // Checked inside the loop so the sum is capped as soon as it passes the limit.
                if (bytes > MAX_TOTAL_BYTES) throw new IOException("Recovery backup exceeds the supported size");
            }
            return bytes;
        }
        JSONArray papers = manifest.getJSONArray("papers");
        for (int index = 0; index < papers.length(); index++) {
            JSONObject paper = papers.getJSONObject(index);
            if (!paper.isNull("original_path")) bytes += paper.getLong("byte_count");
        }
        JSONArray attachments = manifest.optJSONArray("attachments");
        if (attachments != null) {
            for (int index = 0; index < attachments.length(); index++) bytes += attachments.getJSONObject(index).getLong("byte_count");
        }
        if (bytes > MAX_TOTAL_BYTES) throw new IOException("Recovery backup exceeds the supported size");
        return bytes;
    }

    /**
     * Version 2 object count: papers with an original_path plus all attachments, for example 3
     * such papers and 2 attachments give 5.
     */
    private static int countLegacyObjects(JSONObject manifest) throws JSONException {
        JSONArray papers = manifest.getJSONArray("papers");
        int count = 0;
        for (int index = 0; index < papers.length(); index++) {
            if (!papers.getJSONObject(index).isNull("original_path")) count += 1;
        }
        return count + length(manifest.optJSONArray("attachments"));
    }

    /**
     * Every key is read with getInt or getLong, so a counts block missing any of the nine fields
     * fails as malformed.
     */
    private static void validateCounts(JSONObject counts, RecoveryPreview preview)
            throws JSONException, IOException {
        if (counts.getInt("papers") != preview.paperCount()
                || counts.getInt("extractions") != preview.extractionCount()
                || counts.getInt("confirmed_facts") != preview.confirmedFactCount()
                || counts.getInt("pending_operations") != preview.pendingOperationCount()
                || counts.getInt("attachments") != preview.attachmentCount()
                || counts.getInt("migration_metadata") != preview.migrationMetadataCount()
                || counts.getInt("history") != preview.historyCount()
                || counts.getInt("objects") != preview.objectCount()
                || counts.getLong("object_bytes") != preview.objectBytes()) {
            throw new IOException("Recovery manifest coverage counts do not match its contents");
        }
    }

    /**
     * Optional arrays that are absent count as zero rows.
     */
    private static int length(JSONArray array) {
        return array == null ? 0 : array.length();
    }

    private static byte[] readBounded(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Checked before writing, so the buffer never grows past maxBytes, which is 10 MiB for
            // the manifest.
            if (output.size() + read > maxBytes) throw new IOException("Recovery manifest is too large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Archive names must start with "vault/"; the manifest is read before this check is reached,
     * so it is not affected by the prefix rule.
     */
    private static String safeEntryName(String rawName) throws IOException {
        String name = rawName.replace('\\', '/');
        if (!name.startsWith("vault/") || name.startsWith("/")
                || name.contains("../") || name.equals("..") || name.contains(":")) {
            throw new IOException("Recovery backup contains an unsafe path");
        }
        return name;
    }

    private static String requiredPath(String rawPath) throws IOException {
        String path = rawPath.replace('\\', '/');
        // Relative paths must not start with "vault/" because callers add that prefix themselves,
        // so "vault/a" would become "vault/vault/a".
        if (path.isBlank() || path.startsWith("/") || path.contains("../") || path.equals("..")
                || path.contains(":") || path.startsWith("vault/")) {
            throw new IOException("Recovery manifest contains an unsafe object path");
        }
        return path;
    }

    /**
     * Turns the checked NoSuchAlgorithmException into the IOException every caller already
     * declares.
     */
    private static MessageDigest sha256Digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 is unavailable", error);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        // Formatting a byte with %02x gives its unsigned two-digit value, for example 10 gives
        // "0a" and -1 gives "ff", so a 32-byte SHA-256 yields 64 lower-case characters.
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item));
        return value.toString();
    }

    /**
     * Declared size and lower-case hex SHA-256 of one vault object.
     */
    private record ExpectedObject(long byteCount, String sha256) {}
}
