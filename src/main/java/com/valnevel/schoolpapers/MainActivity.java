/*
 * Keeps one current screen as a view supplier plus a stack of earlier suppliers. show pushes the
 * current supplier, Back pops one, and render always calls the supplier again, so a screen shows
 * the repository's present state each time it appears. Screens call back through ScreenActions,
 * and most actions do one of three things: change the repository and re-render, open a dialog, or
 * hand an intent to another app. Picker and camera results return in onActivityResult by request
 * code, with nextPageFor and captureUri carrying state across the launch. OCR scans and sync run
 * on one worker thread and report back on the UI thread, and any failing step is shown as a
 * dialog.
 */
package com.valnevel.schoolpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.valnevel.schoolpapers.core.EnvironmentGuard;
import com.valnevel.schoolpapers.core.InputPolicy;
import com.valnevel.schoolpapers.data.HistoryEntry;
import com.valnevel.schoolpapers.data.IncomingOriginal;
import com.valnevel.schoolpapers.data.OriginalRecord;
import com.valnevel.schoolpapers.data.PaperRepository;
import com.valnevel.schoolpapers.data.PaperSummary;
import com.valnevel.schoolpapers.data.PendingOperation;
import com.valnevel.schoolpapers.export.CameraCaptureProvider;
import com.valnevel.schoolpapers.export.OriginalContentProvider;
import com.valnevel.schoolpapers.export.RecoveryExporter;
import com.valnevel.schoolpapers.export.RecoveryImportResult;
import com.valnevel.schoolpapers.export.RecoveryImporter;
import com.valnevel.schoolpapers.export.RecoveryPreview;
import com.valnevel.schoolpapers.export.RecoveryVerifier;
import com.valnevel.schoolpapers.sync.StagingCredentials;
import com.valnevel.schoolpapers.sync.SyncClient;
import com.valnevel.schoolpapers.ui.HomeScreen;
import com.valnevel.schoolpapers.ui.PaperDetailScreen;
import com.valnevel.schoolpapers.ui.PapersScreen;
import com.valnevel.schoolpapers.ui.ScreenActions;
import com.valnevel.schoolpapers.ui.SettingsScreen;
import com.valnevel.schoolpapers.ui.Ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * The app's one activity: shows one screen at a time (Home, Papers and Settings behind the bottom
 * row, paper detail and the plain lists), answers the screens' callbacks and hands documents,
 * pages, calendar entries and links to the system's pickers and viewer apps.
 */
public final class MainActivity extends Activity implements ScreenActions {
    /**
     * Request codes for startActivityForResult; onActivityResult tells results apart only by
     * these, so each must stay distinct.
     */
    private static final int PICK_ORIGINAL = 1;
    private static final int CAPTURE = 2;
    private static final int PICK_NEXT_PAGE = 3;
    private static final int CREATE_BACKUP = 4;
    private static final int PICK_BACKUP = 5;
    private static final int PICK_MIGRATION = 6;
    private static final String[] ORIGINAL_TYPES = {"application/pdf", "image/jpeg", "image/png"};
    /**
     * Both authorities are built from the application ID and are used to make the content URIs
     * handed to viewer and camera apps.
     */
    private static final String ORIGINALS_AUTHORITY = BuildConfig.APPLICATION_ID + ".originals";
    private static final String CAMERA_AUTHORITY = BuildConfig.APPLICATION_ID + ".camera";

    /** Sync and scans run here, one at a time, off the UI thread. */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Earlier screens, most recent on top; holding suppliers instead of views is what lets each
     * screen be rebuilt when Back returns to it.
     */
    private final ArrayDeque<Supplier<View>> back = new ArrayDeque<>();
    /**
     * Supplier of the screen now shown; it is null only until the first show in onCreate.
     */
    private Supplier<View> screen;
    private FrameLayout content;
    private Ui ui;
    private PaperRepository repository;
    /**
     * Set by addNext and read when the PICK_NEXT_PAGE result arrives, since the picker's result
     * carries no paper.
     */
    private PaperSummary nextPageFor;
    /**
     * Content URI the camera app writes into; set by capture and cleared in onActivityResult
     * before the file is previewed or deleted.
     */
    private Uri captureUri;
    /** A recovery backup created and verified in this run of the app; updates wait for one. */
    private RecoveryPreview verifiedBackup;
    /**
     * Passed to the Settings screen when it is built; only writeBackup replaces it.
     */
    private String recoveryStatus = "No Recovery Backup has been verified yet.";

    /** A step that may fail; its message is shown. The input is a prompt's text, or null. */
    private interface Step {
        void run(String input) throws Exception;
    }

    /** Background work that returns the text to show when it is done. */
    private interface Job {
        String run() throws Exception;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the repository and views exist, so if it throws, none of them are created.
        EnvironmentGuard.verify(this);
        repository = new PaperRepository(this);
        ui = new Ui(this);
        content = new FrameLayout(this);
        LinearLayout tabs = ui.row();
        // Home and Settings push a new supplier on every tap, so repeated taps stack entries on
        // the back stack; Papers always opens the "all" view.
        tabs.addView(ui.button("Home", () -> show(this::home)), ui.weighted());
        tabs.addView(ui.button("Papers", () -> openPapers("all")), ui.weighted());
        tabs.addView(ui.button("Settings", () -> show(this::settings)), ui.weighted());
        LinearLayout root = ui.column();
        // Height 0 with weight 1 gives the content all the height the tab row leaves.
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(tabs, ui.matchWrap());
        setContentView(root);
        // This first show finds screen null, so nothing is pushed, and Back from Home leaves the
        // activity.
        show(this::home);
    }

    @Override
    protected void onDestroy() {
        // shutdown accepts no new jobs but lets already submitted ones run to their end.
        work.shutdown();
        super.onDestroy();
    }

    /** Back returns to the previous screen, rebuilt so that it shows the current state. */
    @Override
    public void onBackPressed() {
        // With no earlier screen, the default Back behaviour finishes the activity.
        if (back.isEmpty()) {
            super.onBackPressed();
            return;
        }
        // The popped supplier becomes current without being pushed again, so each Back goes one
        // step down the stack.
        screen = back.pop();
        render();
    }

    private void show(Supplier<View> next) {
        // The current screen goes on the stack before the new supplier replaces it; a null screen
        // is never pushed.
        if (screen != null) back.push(screen);
        screen = next;
        render();
    }

    private void render() {
        // Old views are discarded and the supplier called anew, so any data the screen reads comes
        // fresh from the repository.
        content.removeAllViews();
        content.addView(screen.get());
    }

    private View home() {
        return new HomeScreen(this, repository, this).create();
    }

    private View settings() {
        return new SettingsScreen(this, repository, this, recoveryStatus).create();
    }

    @Override
    public void openPapers(String view) {
        // Coming back keeps the filter and search text that the list had.
        show(new Supplier<View>() {
            private PapersScreen last;

            @Override
            public View get() {
                last = new PapersScreen(MainActivity.this, repository, MainActivity.this,
                        last == null ? view : last.selectedView(), last == null ? "" : last.query());
                return last.create();
            }
        });
    }

    @Override
    public void openPaper(PaperSummary paper) {
        // The paper is looked up again by id on every render, so edits show after Back. An
        // IllegalArgumentException from findPaper turns into the "deleted" page instead of a
        // crash.
        show(() -> {
            try {
                return new PaperDetailScreen(this, repository, this, repository.findPaper(paper.id())).create();
            } catch (IllegalArgumentException deleted) {
                return ui.page(ui.body("This paper has been deleted."));
            }
        });
    }

    @Override
    public void openOriginal(PaperSummary paper) {
        // A null record stops here with a message instead of launching a viewer.
        OriginalRecord original = repository.originalForPaper(paper.id());
        if (original == null) {
            message("Open original", "No original is attached to this paper.");
            return;
        }
        // The viewer gets a content URI from this app's originals provider along with the stored
        // media type; view grants it read access.
        view(OriginalContentProvider.uri(ORIGINALS_AUTHORITY, paper.id()), original.mediaType());
    }

    @Override
    public void openPage(PaperSummary paper, String objectId) {
        // Each page has its own URI, keyed by both the paper id and the object id.
        OriginalRecord page = repository.pageById(paper.id(), objectId);
        view(OriginalContentProvider.pageUri(ORIGINALS_AUTHORITY, paper.id(), objectId), page.mediaType());
    }

    @Override
    public void chooseCover(PaperSummary paper, String objectId) {
        attempt(input -> {
            // The cover is stored as a confirmed field named cover_object_id; render rebuilds the
            // current screen so the new cover shows.
            repository.confirmField(paper.id(), "cover_object_id", objectId);
            render();
        });
    }

    @Override
    public void addPaper() {
        new AlertDialog.Builder(this)
                .setTitle("Add Paper")
                .setItems(new String[] {"Choose a file", "Take a photo", "Without an original"}, (dialog, which) -> {
                    if (which == 0) pick(PICK_ORIGINAL, ORIGINAL_TYPES);
                    else if (which == 1) capture();
                    else prompt("New paper", "Title", "", "Create", title -> openPaper(repository.createManualPaper(title)));
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public void addNext(PaperSummary paper) {
        // Kept until onActivityResult, where preview receives it as the paper the page belongs to.
        nextPageFor = paper;
        pick(PICK_NEXT_PAGE, ORIGINAL_TYPES);
    }

    @Override
    public void scanSuggestions(PaperSummary paper) {
        // The page list is read on the UI thread before the job is queued; recognition and saving
        // run on the worker, then inBackground re-renders and shows the result or error.
        List<OriginalRecord> pages = repository.pagesForPaper(paper.id());
        inBackground("Scan pages for suggestions", () -> {
            repository.saveOcrText(paper.id(), recognize(pages));
            return "Suggestions are ready to review.";
        });
    }

    @Override
    public void setSlipField(PaperSummary paper, String fieldType) {
        String current = repository.confirmedField(paper.id(), fieldType);
        // event_date gets a format hint; any other field type is shown as its name with the first
        // letter upper-cased, e.g. "teacher" becomes "Teacher".
        String label = fieldType.equals("event_date") ? "Event date (YYYY-MM-DD)"
                : Character.toUpperCase(fieldType.charAt(0)) + fieldType.substring(1);
        // The prompt starts from the confirmed value, or empty when there is none, and the entered
        // text is trimmed before it is stored.
        prompt(paper.title(), label, current == null ? "" : current, "Confirm", value -> {
            repository.confirmField(paper.id(), fieldType, value.trim());
            render();
        });
    }

    @Override
    public void addCalendarEvent(PaperSummary paper) {
        LocalDate day;
        try {
            // The stored value is trimmed and parsed as an ISO date; text such as "3/14" throws
            // DateTimeParseException and ends in a hint instead of a calendar entry.
            day = LocalDate.parse(repository.confirmedField(paper.id(), "event_date").trim());
        } catch (DateTimeParseException error) {
            message("Add to Calendar", "Confirm the event date as YYYY-MM-DD to add it to a calendar.");
            return;
        }
        // An all-day event is given as UTC midnights; the calendar app asks for no permission here.
        long begin = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // The end is begin plus 86,400,000 ms, exactly one day, so the event covers the single
        // confirmed day; launch reports when no calendar app handles the insert.
        launch(new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, paper.title())
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, begin + 24L * 60 * 60 * 1000));
    }

    @Override
    public void confirmTitle(PaperSummary paper) {
        // The prompt starts from the current title; after confirmTitle, render rebuilds the
        // current screen from the repository.
        prompt("Edit confirmed title", "Title", paper.title(), "Confirm", title -> {
            repository.confirmTitle(paper.id(), title);
            render();
        });
    }

    @Override
    public void deletePaper(PaperSummary paper) {
        new AlertDialog.Builder(this)
                .setTitle("Delete paper?")
                .setMessage("\"" + paper.title() + "\" will be removed from your papers.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (dialog, which) -> attempt(input -> {
                    // The back stack is cleared and Home made current without rendering, so
                    // openPapers pushes Home beneath the list and Back can never reach the deleted
                    // paper's detail.
                    repository.deletePaper(paper.id());
                    back.clear();
                    screen = this::home;
                    openPapers("all");
                }))
                .show();
    }

    @Override
    public void openStorage() {
        show(() -> {
            LinearLayout list = ui.column();
            list.addView(ui.title("Local storage status"));
            // Read on every render, so the count and the cards show the queue as it is now.
            List<PendingOperation> operations = repository.pendingOperations();
            list.addView(ui.body(operations.size() + " pending local operation(s), waiting for Sync with Staging."));
            for (PendingOperation operation : operations) {
                list.addView(ui.cardView(operation.mutation() + " · paper " + operation.aggregateId(),
                        "Base revision " + operation.baseRevision() + " · " + operation.attemptCount()
                                + " attempt(s) · queued " + operation.createdAt(), null));
            }
            return ui.page(list);
        });
    }

    @Override
    public void importMigration() {
        // With one type, pick sets it directly as the picker's filter.
        pick(PICK_MIGRATION, "application/zip");
    }

    @Override
    public void exportRecovery() {
        // Create-document lets the user choose where the backup goes; the chosen URI returns under
        // CREATE_BACKUP and is filled by writeBackup.
        launchForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, BuildConfig.VAULT_NAME + "-recovery.zip"), CREATE_BACKUP);
    }

    @Override
    public void restoreRecovery() {
        pick(PICK_BACKUP, "application/zip");
    }

    @Override
    public void showHistory() {
        show(() -> {
            LinearLayout list = ui.column();
            list.addView(ui.title("History"));
            List<HistoryEntry> rows = repository.history();
            // An empty history shows a single hint line in place of cards.
            if (rows.isEmpty()) list.addView(ui.body("Changes made on this device will appear here."));
            for (HistoryEntry row : rows) {
                list.addView(ui.cardView(row.summary(), row.eventType() + " · " + row.occurredAt(), null));
            }
            return ui.page(list);
        });
    }

    @Override
    public void showPrivacy() {
        show(() -> {
            LinearLayout page = ui.column();
            page.addView(ui.title("Your files stay in this app"));
            // Every name shown comes from build constants, so the page describes whichever build
            // is installed.
            page.addView(ui.body("Files you import or photograph are copied into the private DEV vault \""
                    + BuildConfig.VAULT_NAME + "\" inside this app. Other apps cannot read it."));
            page.addView(ui.body("Papers, confirmed facts and history are kept in the Staging database \""
                    + BuildConfig.DATABASE_NAME + "\" on this device."));
            page.addView(ui.body("Opening a page gives the app you choose read-only access to that one file."));
            page.addView(ui.body("Scanning reads the text of your pages on this device."));
            page.addView(ui.body("Files leave this device only when you write a Recovery Backup to a place you choose, "
                    + "or use the DEV tool Sync with Staging, which sends titles and originals to the "
                    + BuildConfig.ENVIRONMENT + " service."));
            return ui.page(page);
        });
    }

    @Override
    public void openDevTools() {
        show(() -> {
            LinearLayout page = ui.column();
            page.addView(ui.title("Developer tools"));
            page.addView(ui.section("ENVIRONMENT"));
            page.addView(ui.body("Application ID: " + BuildConfig.APPLICATION_ID
                    + "\nChannel: " + BuildConfig.CHANNEL
                    + "\nEnvironment: " + BuildConfig.ENVIRONMENT
                    + "\nAPI origin: " + BuildConfig.API_ORIGIN
                    + "\nDatabase: " + BuildConfig.DATABASE_NAME
                    + "\nVault: " + BuildConfig.VAULT_NAME
                    + "\nVersion: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"
                    + "\nBuild type: " + BuildConfig.BUILD_TYPE
                    + "\nIsolated acceptance: " + BuildConfig.ISOLATED_ACCEPTANCE));
            page.addView(ui.section("DEV ACTIONS"));
            page.addView(ui.cardView("Import migration package", "Import a verified format 2 migration package.", this::importMigration));
            page.addView(ui.cardView("Staging setup", "Enroll this device with a Staging session token.", this::openStagingSetup));
            // The pending count is read each time this screen is built; inBackground re-renders
            // after a sync, so the count updates.
            page.addView(ui.cardView("Sync with Staging",
                    repository.pendingOperationCount() + " pending local operation(s).", this::syncStaging));
            page.addView(ui.cardView("Create synthetic sample", "Add the synthetic DEV acceptance paper.", this::addSyntheticSample));
            return ui.page(page);
        });
    }

    @Override
    public void openStagingSetup() {
        LinearLayout form = ui.column();
        EditText token = field(form, "Session token");
        token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText household = field(form, "Household ID");
        EditText device = field(form, "Device ID");
        new AlertDialog.Builder(this)
                .setTitle("Staging setup")
                .setView(ui.page(form))
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (dialog, which) -> attempt(input -> {
                    // The token is saved exactly as typed, while household and device IDs are
                    // trimmed first; the password input type only masks the token on screen.
                    new StagingCredentials(this).save(token.getText().toString(),
                            household.getText().toString().trim(), device.getText().toString().trim());
                    // Shown only if save returned; an exception goes to attempt, which shows its
                    // message instead.
                    message("Staging setup", "This device is enrolled for Staging sync.");
                }))
                .show();
    }

    @Override
    public void syncStaging() {
        // Runs on the worker thread; the result's three counts become the dialog text, e.g. "2
        // accepted · 0 conflicts · 5 pulled".
        inBackground("Sync with Staging", () -> {
            SyncClient.Result result = new SyncClient(this, repository).synchronize();
            return result.accepted() + " accepted · " + result.conflicts() + " conflicts · "
                    + result.pulledChanges() + " pulled";
        });
    }

    @Override
    public void addSyntheticSample() {
        // The new sample opens as its detail screen; a failure is shown by attempt.
        attempt(input -> openPaper(repository.createSyntheticSample()));
    }

    @Override
    public void checkForUpdates() {
        // Only writeBackup sets verifiedBackup, and it is an ordinary field, so each new run of
        // the app needs a fresh verified backup before this goes further.
        if (verifiedBackup == null) {
            message("Check for updates", "Create and verify a Recovery Backup first. It is required before installing a newer DEV APK.");
            return;
        }
        message("Check for updates", "Installed: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE
                + "). Newer DEV builds are at " + BuildConfig.API_ORIGIN + ".");
        // Opens API_ORIGIN in whichever app handles viewing that URI; launch reports when there is
        // none.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.API_ORIGIN)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera result is handled first because it carries no data URI; the file location was
        // fixed in capture and is read from captureUri.
        if (requestCode == CAPTURE) {
            Uri capture = captureUri;
            // Cleared at once so a later camera result cannot reuse this URI.
            captureUri = null;
            // The capture file goes once the preview is closed, imported or not.
            Runnable discard = () -> getContentResolver().delete(capture, null, null);
            // On success preview runs discard when its dialog closes or its inspection fails; on
            // cancel the file is deleted straight away.
            if (resultCode == RESULT_OK) preview(capture, null, discard);
            else discard.run();
            return;
        }
        // Every other request needs a returned document URI; a cancelled picker or an empty result
        // is ignored without a message.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Picked documents belong to the user and are not deleted, so their closed action does
        // nothing.
        if (requestCode == PICK_ORIGINAL) preview(uri, null, () -> {});
        else if (requestCode == PICK_NEXT_PAGE) preview(uri, nextPageFor, () -> {});
        else if (requestCode == CREATE_BACKUP) attempt(input -> writeBackup(uri));
        else if (requestCode == PICK_BACKUP) attempt(input -> confirmRestore(uri));
        else if (requestCode == PICK_MIGRATION) {
            // Migration import runs on the UI thread, and its counts are shown in a dialog.
            attempt(input -> message("Import migration package", describe(new RecoveryImporter(this, repository).importFrom(uri))));
        }
    }

    private void capture() {
        // A new capture id each time gives a fresh URI from the camera provider; the camera app is
        // granted both read and write access to it.
        captureUri = CameraCaptureProvider.uri(CAMERA_AUTHORITY, CameraCaptureProvider.newCaptureId());
        launchForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION), CAPTURE);
    }

    /**
     * Shows the name, type and size of a chosen file. For a new paper it asks for a title and
     * imports it; for a next page (pageOf given) it adds the page to that paper.
     */
    private void preview(Uri uri, PaperSummary pageOf, Runnable closed) {
        IncomingOriginal incoming;
        try {
            // Name, type, size and hash are read before anything is imported; an unsupported type
            // is raised as an IOException so both failures go through fail and then closed.
            incoming = repository.inspectOriginal(uri);
            if (!InputPolicy.supportsMediaType(incoming.mediaType())) throw new IOException("Choose a PDF, JPEG, or PNG file");
        } catch (IOException error) {
            fail(error);
            closed.run();
            return;
        }
        LinearLayout form = ui.column();
        form.addView(ui.body(incoming.displayName() + "\n" + incoming.mediaType() + " · " + incoming.byteCount() + " bytes"));
        // Only a new paper gets a title field, pre-filled by InputPolicy from the file name; a
        // next page takes no input.
        EditText title = pageOf == null ? field(form, "Title") : null;
        if (title != null) title.setText(InputPolicy.suggestedTitle(incoming.displayName()));
        new AlertDialog.Builder(this)
                .setTitle(pageOf == null ? "Import original" : "Add next page to " + pageOf.title())
                .setView(ui.page(form))
                .setNegativeButton("Cancel", null)
                .setPositiveButton(pageOf == null ? "Import" : "Add page", (dialog, which) -> attempt(input -> {
                    if (pageOf == null) {
                        // A new paper is imported and opened as its detail screen; a next page is
                        // added and the current screen re-rendered. Both pass the sha256 found
                        // during inspection.
                        openPaper(repository.importOriginal(uri, title.getText().toString(), false, incoming.sha256()));
                    } else {
                        repository.addNextPage(pageOf.id(), uri, incoming.sha256());
                        render();
                    }
                }))
                .setOnDismissListener(dialog -> closed.run())
                .show();
    }

    /** Writes the backup into the chosen document, then reopens it and verifies what was written. */
    private void writeBackup(Uri uri) throws IOException {
        // Mode "wt" truncates the document, so a shorter backup leaves no bytes of an older one
        // behind.
        try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
            if (output == null) throw new IOException("The backup document could not be written");
            new RecoveryExporter(repository).write(output);
        }
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("The written backup could not be reopened");
            // Verification reads the bytes back from the document rather than from memory and
            // checks them against the build channel; verifiedBackup changes only if verify
            // returns.
            verifiedBackup = RecoveryVerifier.verify(input, BuildConfig.CHANNEL);
        }
        // Settings reads recoveryStatus when built, so render shows the new status if Settings is
        // the current screen.
        recoveryStatus = "Last verified Recovery Backup: " + describe(verifiedBackup);
        render();
        message("Recovery Backup verified", describe(verifiedBackup));
    }

    private void confirmRestore(Uri uri) throws IOException {
        RecoveryImporter importer = new RecoveryImporter(this, repository);
        // This preview is shown in the dialog and the same object is passed to importFrom when
        // Restore is tapped.
        RecoveryPreview preview = importer.inspect(uri);
        new AlertDialog.Builder(this)
                .setTitle("Restore this backup?")
                .setMessage(describe(preview))
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Restore", (dialog, which) -> attempt(input -> {
                    RecoveryImportResult result = importer.importFrom(uri, preview);
                    render();
                    message("Restore from Recovery Backup", describe(result));
                }))
                .show();
    }

    private static String describe(RecoveryPreview preview) {
        // Joins every count of the preview into one line, used in dialogs and in the Settings
        // status.
        return preview.paperCount() + " papers, " + preview.objectCount() + " stored files (" + preview.objectBytes()
                + " bytes), " + preview.attachmentCount() + " added pages, " + preview.extractionCount()
                + " extractions, " + preview.confirmedFactCount() + " confirmed facts, "
                + preview.pendingOperationCount() + " operations, " + preview.migrationMetadataCount()
                + " migration records, " + preview.historyCount() + " history entries · exported " + preview.exportedAt();
    }

    private static String describe(RecoveryImportResult result) {
        return result.importedPapers() + " papers imported, " + result.reusedPapers() + " already here, "
                + result.importedAttachments() + " pages and attachments imported.";
    }

    /** Reads every page: PDF pages through PdfRenderer, images through BitmapFactory. */
    private String recognize(List<OriginalRecord> pages) throws IOException {
        // The engine needs eng.traineddata under a tessdata folder of its data path; the asset is
        // copied there on the first scan and reused by later ones.
        File dataPath = new File(getFilesDir(), "tesseract");
        File trainedData = new File(dataPath, "tessdata/eng.traineddata");
        if (!trainedData.isFile()) copyAsset("tessdata/eng.traineddata", trainedData);
        TessBaseAPI engine = new TessBaseAPI();
        try {
            // A false init is raised as an IOException so inBackground shows its message.
            if (!engine.init(dataPath.getAbsolutePath(), "eng")) throw new IOException("Text recognition could not start");
            StringBuilder text = new StringBuilder();
            for (OriginalRecord page : pages) {
                // Any type other than PDF is decoded as an image file; if decoding yields null,
                // read throws.
                if (!"application/pdf".equals(page.mediaType())) {
                    text.append(read(engine, BitmapFactory.decodeFile(page.path())));
                    continue;
                }
                try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(page.path()), ParcelFileDescriptor.MODE_READ_ONLY);
                     PdfRenderer renderer = new PdfRenderer(descriptor)) {
                    for (int index = 0; index < renderer.getPageCount(); index++) {
                        try (PdfRenderer.Page pdfPage = renderer.openPage(index)) {
                            // Three pixels a PDF point (216 dpi), on white as PDF pages may paint no background.
                            Bitmap image = Bitmap.createBitmap(pdfPage.getWidth() * 3, pdfPage.getHeight() * 3, Bitmap.Config.ARGB_8888);
                            image.eraseColor(Color.WHITE);
                            pdfPage.render(image, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                            text.append(read(engine, image));
                        }
                    }
                }
            }
            // read ends each page with a blank line; trim removes the last one and any leading
            // whitespace.
            return text.toString().trim();
        } finally {
            // In finally, so the engine is released even when a page fails.
            engine.end();
        }
    }

    private static String read(TessBaseAPI engine, Bitmap image) throws IOException {
        // BitmapFactory.decodeFile returns null for a file it cannot decode, and that reaches
        // here.
        if (image == null) throw new IOException("A page could not be read");
        engine.setImage(image);
        String text = engine.getUTF8Text();
        // The bitmap is recycled right after recognition, so no caller may use it again.
        image.recycle();
        // Two newlines separate one page's text from the next in the joined result.
        return text + "\n\n";
    }

    private void copyAsset(String name, File target) throws IOException {
        // The copy goes to a .part file and is renamed only at the end, so an interrupted copy
        // never leaves a partial eng.traineddata that the isFile check would accept.
        File partial = new File(target.getPath() + ".part");
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) throw new IOException("Unable to prepare text recognition");
        try (InputStream input = getAssets().open(name); FileOutputStream output = new FileOutputStream(partial)) {
            input.transferTo(output);
        }
        if (!partial.renameTo(target)) throw new IOException("Unable to prepare text recognition");
    }

    private void pick(int requestCode, String... types) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(types.length == 1 ? types[0] : "*/*");
        if (types.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        launchForResult(intent, requestCode);
    }

    private void view(Uri uri, String mediaType) {
        // The read grant lets only the chosen viewer open this one URI.
        launch(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mediaType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    private void launch(Intent intent) {
        try {
            // startActivity throws ActivityNotFoundException when no app matches; it becomes a
            // dialog instead of a crash.
            startActivity(intent);
        } catch (ActivityNotFoundException none) {
            message("No app found", "No app on this device can open this.");
        }
    }

    private void launchForResult(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException none) {
            message("No app found", "No app on this device can do this.");
        }
    }

    private void inBackground(String title, Job job) {
        // Jobs run one at a time on the single worker; a thrown exception becomes its message
        // text, so every job ends in a dialog.
        work.execute(() -> {
            String text;
            try {
                text = job.run();
            } catch (Exception error) {
                text = reason(error);
            }
            // Copied to a final local because the lambda below cannot capture the reassigned text.
            String shown = text;
            runOnUiThread(() -> {
                // Re-renders first so the screen behind the dialog already shows the job's
                // changes.
                render();
                message(title, shown);
            });
        });
    }

    private void attempt(Step step) {
        try {
            // The step runs on the calling thread with null input; any exception, checked or not,
            // is shown through fail rather than passed on.
            step.run(null);
        } catch (Exception error) {
            fail(error);
        }
    }

    private void prompt(String title, String hint, String initial, String action, Step step) {
        LinearLayout form = ui.column();
        EditText input = field(form, hint);
        input.setText(initial);
        // The field's text is read when the button is pressed and becomes the step's input; errors
        // in the step are shown by attempt.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(ui.page(form))
                .setNegativeButton("Cancel", null)
                .setPositiveButton(action, (dialog, which) -> attempt(ignored -> step.run(input.getText().toString())))
                .show();
    }

    private EditText field(LinearLayout form, String hint) {
        EditText field = new EditText(this);
        // Single-line, so Enter cannot add line breaks to titles, dates or IDs.
        field.setSingleLine(true);
        field.setHint(hint);
        form.addView(field, ui.matchWrap());
        return field;
    }

    private void fail(Exception error) {
        message("Couldn't finish", reason(error));
    }

    private static String reason(Exception error) {
        // An exception without a message falls back to toString, e.g. new IOException() shows
        // "java.io.IOException".
        return error.getMessage() == null ? error.toString() : error.getMessage();
    }

    private void message(String title, String text) {
        // One OK button that only closes the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton("OK", null).show();
    }
}
