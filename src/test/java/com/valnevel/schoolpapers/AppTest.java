/*
 * End-to-end test base that launches MainActivity under Robolectric and drives it the way a person
 * would: finding views by their visible text, filling dialog fields and pressing buttons.
 * Robolectric's shadows stand in for the outside world: `Documents` plays a document picker, and
 * `pickerReturns` delivers results as a picker or camera app would. Each step calls `idle()`, so
 * work the app posted to the main looper has run before the next assertion reads the screen.
 * `startApp` runs before every test and `removeKeyStore` after it, and subclasses reach the app's
 * storage directly through `repository`.
 */
package com.valnevel.schoolpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valnevel.schoolpapers.data.PaperRepository;
import com.valnevel.schoolpapers.stubs.AndroidKeyStoreProvider;
import com.valnevel.schoolpapers.stubs.StartApp;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the app as its launcher would and plays the user, the pickers and the viewer apps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;
    protected PaperRepository repository;

    @Before
    public void startApp() {
        // The stub provider is added before the activity is built, and `removeKeyStore` removes it
        // by `NAME` after every test, so each test registers it again.
        Security.addProvider(new AndroidKeyStoreProvider());
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        // `setup()` takes the activity through creation, start and resume, so its first screen is
        // already on show when a test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        repository = new PaperRepository(activity);
    }

    @After
    public void removeKeyStore() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
    }

    /** What a document picker offers: a content Uri with a name, a media type and bytes. */
    public static final class Documents extends ContentProvider {
        /**
         * Every returned Uri uses this authority, and the file name is its only path segment.
         */
        static final String AUTHORITY = "test.documents";
        /**
         * Media types keyed by file name. The map is static and outlives single tests, and a
         * second `put` with the same name replaces the entry.
         */
        private static final Map<String, String> TYPES = new HashMap<>();

        /**
         * Writes the bytes to a file named after the document and records its type. Putting the
         * same name again overwrites both, which is how a test makes a file change after the app
         * has previewed it.
         */
        static Uri put(String name, String type, byte[] bytes) throws IOException {
            Files.write(file(name).toPath(), bytes);
            TYPES.put(name, type);
            return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
        }

        static File file(String name) {
            // Files live under the application cache directory in `documents`. `mkdirs` runs on
            // every call, so the directory exists even if a test has just cleared it.
            File directory = new File(RuntimeEnvironment.getApplication().getCacheDir(), "documents");
            directory.mkdirs();
            return new File(directory, name);
        }

        @Override public boolean onCreate() { return true; }
        /**
         * The media type comes only from what `put` recorded, so an unknown name yields null.
         */
        @Override public String getType(Uri uri) { return TYPES.get(uri.getLastPathSegment()); }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string the caller passes, such as "r" or "wa", is turned into open flags,
            // so a write request is honoured here just like a read.
            return ParcelFileDescriptor.open(file(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection is ignored: one row always comes back with the display name and the
            // current file size, and the size is read from disk on every query.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {uri.getLastPathSegment(), file(uri.getLastPathSegment()).length()});
            return cursor;
        }

        /**
         * The picker only serves files, so any attempt to change it through the resolver fails
         * loudly.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
        @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    }

    static byte[] image(int color, Bitmap.CompressFormat format) {
        // A 120 by 160 bitmap in a single colour, compressed at quality 90, so a test can tell
        // images apart by the colour of one pixel.
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(format, 90, output);
        return output.toByteArray();
    }

    static byte[] pdf(int pages) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Every page is a blank default `PDPage`, so `pdf(n)` gives an n-page document with no
            // content.
            for (int page = 0; page < pages; page++) document.addPage(new PDPage());
            document.save(output);
            return output.toByteArray();
        }
    }

    static byte[] resource(String name) throws IOException {
        // The leading slash makes the name absolute from the root of the test classpath rather
        // than relative to this package.
        return AppTest.class.getResourceAsStream("/" + name).readAllBytes();
    }

    protected static void idle() {
        // Runs every task already queued on the paused main looper. Tasks posted later from
        // background threads need `waitFor`.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work, running what it posts to the UI thread. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // `done` is checked before each pass, so a condition that already holds returns at once
        // without idling or sleeping. Otherwise it polls every 50 ms for at most 120 seconds.
        for (long end = System.currentTimeMillis() + 120_000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    protected List<String> screen() {
        // Collects the texts under the activity's content root; tests match against the resulting
        // list by equality or position.
        return StartApp.texts(activity.findViewById(android.R.id.content));
    }

    /** Taps the button, card or row that shows exactly this text. */
    protected void tap(String text) {
        // Matching stops at the first exact match in depth-first order, so two views showing the
        // same text resolve to the one that comes earlier in the tree.
        View view = find(activity.findViewById(android.R.id.content), text, null);
        assertTrue("nothing to tap shows " + text + " in " + screen(), view != null);
        view.performClick();
        idle();
    }

    /** Types into the screen's first field, such as the Papers search box. */
    protected void type(String text) {
        // The one-element counter means only the first `EditText` found depth-first is filled, and
        // every later field is left as it is.
        fill(activity.findViewById(android.R.id.content), new String[] {text}, new int[] {0});
        idle();
    }

    protected <T extends View> T first(Class<T> type, View view) {
        // The root counts as a candidate, and children are searched depth-first in index order.
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            T found = first(type, ((ViewGroup) view).getChildAt(index));
            if (found != null) return found;
        }
        return null;
    }

    protected void openPaper(String title) {
        // Goes through the Papers list, so the title must appear there as clickable text.
        tap("Papers");
        tap(title);
    }

    private static View find(View view, String text, View clickable) {
        // Carries the nearest clickable view down the tree. A matching label inside a card returns
        // the card itself, and a matching `TextView` with no clickable ancestor is passed over.
        if (view.isClickable()) clickable = view;
        // Only exact equality with the full text counts, so "Papers" does not match "ALL PAPERS ·
        // 2".
        if (clickable != null && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return clickable;
        if (!(view instanceof ViewGroup)) return null;
        for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            View found = find(((ViewGroup) view).getChildAt(index), text, clickable);
            if (found != null) return found;
        }
        return null;
    }

    protected static AlertDialog dialog() {
        // Reads whichever alert dialog was shown most recently, even if it has since been
        // dismissed, so a test must trigger the dialog before reading it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message() {
        // `String.valueOf` turns a missing message into the text "null" rather than throwing.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    protected static void choose(int item) {
        // Clicks the list entry at this position. In the Add Paper chooser the tests use 0 for
        // file, 1 for camera and 2 for a paper without an original.
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    /** Types the values into the latest dialog's fields, in order, and presses its main button. */
    protected static void answer(String... values) {
        AlertDialog dialog = dialog();
        // A one-element array serves as a counter shared across the recursive calls, so each value
        // goes to the next field in depth-first order.
        int[] index = {0};
        fill(dialog.getWindow().getDecorView(), values, index);
        // With no values every field keeps its preset text, so `answer()` accepts defaults such as
        // a suggested title.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void fill(View view, String[] values, int[] index) {
        // Fields beyond the number of values are left untouched, and values beyond the number of
        // fields are ignored.
        if (view instanceof EditText && index[0] < values.length) ((EditText) view).setText(values[index[0]++]);
        if (view instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) fill(((ViewGroup) view).getChildAt(child), values, index);
        }
    }

    /** The latest started activity, as the system saw it. */
    protected Intent started() {
        // Removes the intent from Robolectric's queue, so a second call returns the next start, or
        // null if there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Plays the picker or camera that the app started for a result. */
    protected void pickerReturns(int resultCode, Uri uri) {
        // Takes the oldest pending for-result start and answers it with that same intent, so the
        // result reaches the request the app is waiting on.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A null Uri sends a result with no data Intent at all, as a camera does when it writes to
        // the `EXTRA_OUTPUT` location it was given.
        shadowOf(activity).receiveResult(request.intent, resultCode, uri == null ? null : new Intent().setData(uri));
        idle();
    }

    protected ShadowActivity.IntentForResult pickerRequest() {
        // Only peeks, so a following `pickerReturns` still finds and answers the same request.
        return shadowOf(activity).peekNextStartedActivityForResult();
    }

    protected static final int OK = Activity.RESULT_OK;

    /** Creates a Recovery Backup from Settings into a document the picker offers. */
    protected Uri backUp() throws Exception {
        tap("Settings");
        tap("Create Recovery Backup");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pickerRequest().intent.getAction());
        // An empty document for the app to write the backup into. The caller can read the finished
        // package back through the returned Uri.
        Uri document = Documents.put("backup.zip", "application/zip", new byte[0]);
        pickerReturns(OK, document);
        return document;
    }

    /** Empties the app as a fresh install would be. */
    protected void wipe() {
        // Rows are deleted in the order listed, with `papers` last. A table the app adds later
        // stays filled unless it is added to this list.
        for (String table : List.of("history", "operations", "confirmed_facts", "extractions", "attachments", "migration_metadata", "originals", "papers")) {
            repository.writableDatabase().delete(table, null, null);
        }
        // Removes the files that belong to the deleted rows, so the next import starts from an
        // empty vault.
        deleteTree(repository.vaultDirectory());
    }

    private static void deleteTree(File file) {
        // `listFiles` returns null for a plain file or a missing path, which ends the recursion.
        // Children are deleted first because a directory must be empty before it can be removed.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
