package com.valnevel.schoolpapers.export;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.valnevel.schoolpapers.data.OriginalRecord;
import com.valnevel.schoolpapers.data.PaperRepository;

import java.io.File;
import java.io.FileNotFoundException;

/** Read-only access to stored originals by content URI. */
public final class OriginalContentProvider extends ContentProvider {
    /**
     * Created in onCreate; every lookup in original depends on it.
     */
    private PaperRepository repository;

    @Override
    public boolean onCreate() {
        if (getContext() == null) return false;
        repository = new PaperRepository(getContext());
        return true;
    }

    public static Uri uri(String authority, String paperId) {
        return new Uri.Builder().scheme("content").authority(authority)
                .appendPath("paper").appendPath(paperId).build();
    }

    public static Uri pageUri(String authority, String paperId, String pageId) {
        return new Uri.Builder().scheme("content").authority(authority)
                .appendPath("paper").appendPath(paperId).appendPath(pageId).build();
    }

    @Override
    public String getType(Uri uri) {
        // The MIME type comes from the record, so an unknown URI throws rather than returning
        // null.
        return original(uri).mediaType();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only "r" is accepted; modes such as "w" or "rw" fail with FileNotFoundException, the
        // exception openFile declares.
        if (!"r".equals(mode)) throw new FileNotFoundException("Originals are read-only");
        File file = new File(original(uri).path());
        // A record can exist while its file is gone; isFile also rejects a directory at that path.
        if (!file.isFile()) throw new FileNotFoundException("Original is missing");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        OriginalRecord original = original(uri);
        // A null projection means the two standard openable columns.
        String[] columns = projection == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            // The name and size come from the stored record, not from the file on disk; unknown
            // columns get null so the row matches the projection width.
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(original.displayName());
            else if (OpenableColumns.SIZE.equals(column)) row.add(original.byteCount());
            else row.add(null);
        }
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Originals are read-only"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException("Originals are read-only"); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException("Originals are read-only"); }

    private OriginalRecord original(Uri uri) {
        java.util.List<String> segments = uri.getPathSegments();
        // For example /paper/p1 has 2 segments and /paper/p1/pg2 has 3; /paper or /other/p1 throw.
        if ((segments.size() != 2 && segments.size() != 3) || !"paper".equals(segments.get(0))) {
            throw new IllegalArgumentException("Unsupported original URI");
        }
        OriginalRecord original = segments.size() == 2
                ? repository.originalForPaper(segments.get(1))
                : repository.pageById(segments.get(1), segments.get(2));
        if (original == null) throw new IllegalArgumentException("Unknown original page");
        return original;
    }
}
