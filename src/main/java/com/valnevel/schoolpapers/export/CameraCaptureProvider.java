package com.valnevel.schoolpapers.export;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

/** Shares temporary camera capture files from the cache directory by content URI. */
public final class CameraCaptureProvider extends ContentProvider {
    /**
     * Set in onCreate; openFile uses its canonical path as the prefix that write targets must sit
     * under.
     */
    private File captureDirectory;

    @Override
    public boolean onCreate() {
        if (getContext() == null) return false;
        captureDirectory = new File(getContext().getCacheDir(), "camera-capture");
        // Returns false only when the folder is absent and cannot be created, so the provider
        // reports a failed start.
        return captureDirectory.isDirectory() || captureDirectory.mkdirs();
    }

    public static Uri uri(String authority, String operationId) {
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath("capture")
                .appendPath(operationId)
                .build();
    }

    public static String newCaptureId() {
        return UUID.randomUUID().toString();
    }

    public static File file(File cacheDirectory, String operationId) {
        // UUID.fromString throws IllegalArgumentException for a non-UUID id, so the file name is
        // always "<uuid>.jpg" and the id cannot carry separators or "..".
        UUID.fromString(operationId);
        return new File(new File(cacheDirectory, "camera-capture"), operationId + ".jpg");
    }

    @Override
    public String getType(Uri uri) {
        // Called only for its validation: a malformed URI throws instead of getting a type.
        captureId(uri);
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File source = file(getContext().getCacheDir(), captureId(uri));
        // Read mode opens the file as it is; a missing file makes ParcelFileDescriptor.open throw
        // FileNotFoundException.
        if ("r".equals(mode)) {
            return ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        // Every accepted write mode, "rw" included, maps to the same create, truncate and
        // write-only open below, so a descriptor opened here cannot be read back.
        if (!java.util.List.of("w", "wt", "rw", "rwt").contains(mode)) {
            throw new FileNotFoundException("Unsupported camera capture mode");
        }
        try {
            // The trailing separator keeps the check exact: a sibling folder such as
            // "camera-capture2" would pass a bare prefix test.
            String prefix = captureDirectory.getCanonicalPath() + File.separator;
            if (!source.getCanonicalPath().startsWith(prefix)) throw new FileNotFoundException("Invalid camera capture path");
            return ParcelFileDescriptor.open(source,
                    ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
        } catch (IOException exception) {
            // getCanonicalPath can throw IOException; it is rethrown as FileNotFoundException
            // because that is the only checked exception openFile declares.
            throw new FileNotFoundException("Unable to open temporary camera image");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File source = file(getContext().getCacheDir(), captureId(uri));
        // A null projection means the two standard openable columns.
        String[] columns = projection == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            // The display name is fixed rather than id-based; the size comes from File.length(),
            // which is 0 while the file does not exist yet.
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add("camera-capture.jpg");
            else if (OpenableColumns.SIZE.equals(column)) row.add(source.length());
            else row.add(null);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns 1 when the file was removed and 0 when it was absent or could not be deleted;
        // selection arguments are ignored.
        return file(getContext().getCacheDir(), captureId(uri)).delete() ? 1 : 0;
    }

    private static String captureId(Uri uri) {
        java.util.List<String> segments = uri.getPathSegments();
        // For example /capture/<uuid> passes, while /capture, /capture/a/b or /photo/<uuid> throw.
        if (segments.size() != 2 || !"capture".equals(segments.get(0))) {
            throw new IllegalArgumentException("Unsupported camera capture URI");
        }
        String id = segments.get(1);
        UUID.fromString(id);
        return id;
    }
}
