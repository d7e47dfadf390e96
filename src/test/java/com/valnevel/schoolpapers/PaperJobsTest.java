/*
 * User-level tests for each paper job: home counts, adding papers from a file, the camera or by
 * hand, searching and filtering the list, opening pages in viewer apps, adding pages, confirming
 * fields, calendar hand-off, title edits, deletion and the synthetic sample. Most set up data
 * through `repository` and then check what the screens show, the dialogs they raise and the
 * intents the app starts. Outside apps are played with `pickerReturns`, and `started` captures
 * what would have been handed to a viewer or the calendar.
 */
package com.valnevel.schoolpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.valnevel.schoolpapers.data.PaperSummary;
import com.valnevel.schoolpapers.export.CameraCaptureProvider;
import com.valnevel.schoolpapers.stubs.StartApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

/** The paper jobs, driven through MainActivity as a user would. */
public class PaperJobsTest extends AppTest {
    @Test
    public void homeCountsPapersAndShowsThreeRecentOnes() {
        for (String title : List.of("One", "Two", "Three", "Four")) repository.createManualPaper(title);
        // A date in year 2999 is in the future for any run, so "Two" counts as Upcoming.
        repository.confirmField(repository.search("Two").get(0).id(), "event_date", "2999-01-01");
        tap("Home");
        List<String> texts = screen();
        int inbox = texts.indexOf("Inbox");
        // The six texts after the "Inbox" label come in pairs of heading and count. All four
        // papers need attention, only the dated one is upcoming, and one paper takes the singular
        // "paper".
        assertEquals(List.of("Inbox", "4 papers", "Needs Attention", "4 papers", "Upcoming", "1 paper"), texts.subList(inbox, inbox + 6));
        // Only the three most recently created papers are listed, so the first one created, "One",
        // is left out.
        assertTrue(texts.containsAll(List.of("Four", "Three", "Two")));
        assertFalse(texts.contains("One"));
    }

    @Test
    public void addPaperFromFilePreviewsImportsAndRefuses() throws Exception {
        byte[] bytes = pdf(2);
        Uri trip = Documents.put("Field Trip.pdf", "application/pdf", bytes);
        tap("Add Paper");
        // Item 0 is the file option, which must start an open-document picker.
        choose(0);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickerRequest().intent.getAction());
        pickerReturns(OK, trip);
        // The preview dialog shows the file name, its type and its exact byte count, and suggests
        // the name without ".pdf" as the title.
        assertEquals(List.of("Import original", "Field Trip.pdf\napplication/pdf · " + bytes.length + " bytes", "Field Trip"),
                StartApp.texts(dialog().getWindow().getDecorView()).subList(0, 3));
        // Accepts the suggested title unchanged.
        answer();
        assertEquals("Field Trip", screen().get(0));
        // The same file again opens the paper already saved.
        tap("Home");
        tap("Add Paper");
        choose(0);
        pickerReturns(OK, trip);
        // The title typed here is ignored because the same bytes were already imported. The saved
        // paper opens instead, and the repository still holds one paper.
        answer("Another title");
        assertEquals("Field Trip", screen().get(0));
        assertEquals(1, repository.search("").size());

        tap("Home");
        tap("Add Paper");
        choose(0);
        pickerReturns(OK, Documents.put("lunch.png", "image/png", image(Color.BLUE, Bitmap.CompressFormat.PNG)));
        answer("Lunch menu");
        assertEquals("Lunch menu", screen().get(0));

        tap("Home");
        tap("Add Paper");
        choose(0);
        pickerReturns(OK, Documents.put("notes.txt", "text/plain", "notes".getBytes()));
        // An unsupported type is refused before any title is asked for, so no import dialog
        // follows.
        assertEquals("Choose a PDF, JPEG, or PNG file", message());

        tap("Add Paper");
        choose(0);
        pickerReturns(OK, Documents.put("broken.png", "image/png", "not an image".getBytes()));
        // Checked before the bytes are decoded: a title of spaces is refused first, and the
        // unreadable image is only reported on the next try.
        answer("   ");
        assertEquals("A title is required", message());
        tap("Add Paper");
        choose(0);
        pickerReturns(OK, Documents.put("broken.png", "image/png", "not an image".getBytes()));
        answer("Broken");
        assertEquals("Image could not be read", message());
        // Only "Field Trip" and "Lunch menu" were saved. The refused and broken files left no
        // paper behind.
        assertEquals(2, repository.search("").size());
    }

    @Test
    public void addPaperFromCameraImportsTheCaptureAndDeletesIt() throws Exception {
        tap("Add Paper");
        choose(1);
        Intent capture = pickerRequest().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app names the file location where the camera must write. The test writes a JPEG
        // there in the camera's place.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream camera = activity.getContentResolver().openOutputStream(output, "w")) {
            camera.write(image(Color.GREEN, Bitmap.CompressFormat.JPEG));
        }
        // A camera returns no data Uri, so the app has to read the file it asked for.
        pickerReturns(OK, null);
        answer("Spelling list");
        assertEquals("Spelling list", screen().get(0));
        assertEquals("camera-capture.jpg", repository.search("").get(0).originalName());
        // Once the capture is imported, its temporary file in the cache directory no longer
        // exists.
        assertFalse(CameraCaptureProvider.file(activity.getCacheDir(), output.getLastPathSegment()).exists());
    }

    @Test
    public void addPaperWithoutAnOriginal() {
        tap("Add Paper");
        // Item 2 creates a record without an original, so no picker is started.
        choose(2);
        answer("Permission slip");
        assertEquals("Permission slip", screen().get(0));
        assertTrue(screen().contains("No original is attached to this manually created record."));
    }

    @Test
    public void papersListSearchesFiltersAndGoesBack() throws Exception {
        repository.createManualPaper("Bake sale");
        PaperSummary trip = repository.importOriginal(Documents.put("zoo.png", "image/png", image(Color.RED, Bitmap.CompressFormat.PNG)), "Zoo trip", false);
        // The far-future event date puts only "Zoo trip" in Upcoming, and "Bake sale" has no date.
        repository.confirmField(trip.id(), "event_date", "2999-06-01");
        tap("Home");
        tap("Upcoming");
        assertTrue(screen().containsAll(List.of("UPCOMING · 1", "Zoo trip")));
        tap("All");
        assertTrue(screen().containsAll(List.of("ALL PAPERS · 2", "Zoo trip", "Bake sale")));
        // The search text matches the original's file name, not a title, and still narrows the
        // list to the one imported paper.
        type("zoo.png");
        assertTrue(screen().contains("ALL PAPERS · 1"));
        assertFalse(screen().contains("Bake sale"));
        tap("Archived");
        assertTrue(screen().contains("Archived papers will appear here when archive is supported."));
        // Back from a Papers sub-view lands on Home rather than on the previous filter.
        activity.onBackPressed();
        assertEquals("Home", screen().get(0));
    }

    @Test
    public void openingAPageHandsItToAViewerOrSaysThereIsNone() throws Exception {
        byte[] bytes = pdf(1);
        repository.importOriginal(Documents.put("menu.pdf", "application/pdf", bytes), "Menu", false);
        openPaper("Menu");
        tap("Page 1 · menu.pdf");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer is allowed to read the Uri for this start only, and reading it back yields
        // the stored bytes exactly.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = activity.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(bytes, input.readAllBytes());
        }
        // From here on, Robolectric starts an activity only if something resolves the intent.
        // Nothing is registered to view a PDF, so the second tap has to fall back to the app's
        // message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap("Page 1 · menu.pdf");
        assertEquals("No app on this device can open this.", message());
    }

    @Test
    public void addNextPageThenUseItAsTheThumbnail() throws Exception {
        repository.importOriginal(Documents.put("blank.pdf", "application/pdf", pdf(1)), "Colours", false);
        tap("Papers");
        // A blank PDF page renders white, so the first thumbnail pixel is white.
        assertEquals(Color.WHITE, thumbnailPixel());
        tap("Colours");
        // Add Next goes straight to the file picker, without the three-way chooser.
        tap("Add Next");
        pickerReturns(OK, Documents.put("red.png", "image/png", image(Color.RED, Bitmap.CompressFormat.PNG)));
        answer();
        assertTrue(screen().containsAll(List.of("2 pages", "Page 2 · red.png")));
        tap("Use page 2 as thumbnail");
        tap("Papers");
        assertEquals(Color.RED, thumbnailPixel());
    }

    private int thumbnailPixel() throws InterruptedException {
        // The first `ImageView` on the Papers screen belongs to the only paper.
        ImageView thumbnail = first(ImageView.class, activity.findViewById(android.R.id.content));
        // The thumbnail is drawn in the background, so the test waits until a drawable appears.
        waitFor(() -> thumbnail.getDrawable() != null);
        return ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(5, 5);
    }

    @Test
    public void slipFieldsEventDateAndCalendarHandOff() {
        repository.createManualPaper("Trip form");
        openPaper("Trip form");
        tap("Signed");
        answer("Yes, by Sam");
        assertTrue(screen().contains("Yes, by Sam"));
        // The calendar action appears only once an event date is confirmed.
        assertFalse(screen().contains("Add to Calendar"));
        tap("Event date");
        answer("2030-05-09");
        tap("Add to Calendar");
        Intent insert = started();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Trip form", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertTrue(insert.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        // The event is all-day and begins at midnight UTC on the confirmed date, 2030-05-09.
        assertEquals(LocalDate.of(2030, 5, 9).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
                insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void editConfirmedTitleRefusesAnEmptyOne() {
        repository.createManualPaper("Form");
        openPaper("Form");
        tap("Edit confirmed title");
        answer(" ");
        // A title of one space is refused.
        assertEquals("Confirmed title cannot be empty", message());
        tap("Edit confirmed title");
        answer("Museum form");
        // A confirmed title replaces the header, and the placeholder for an unconfirmed title goes
        // away.
        assertEquals("Museum form", screen().get(0));
        assertFalse(screen().contains("No title has been confirmed yet."));
    }

    @Test
    public void deletePaperAfterConfirmationReturnsToPapers() {
        repository.createManualPaper("Old notice");
        openPaper("Old notice");
        tap("Delete paper");
        // Deletion happens only after the confirmation dialog's positive button is pressed.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen().containsAll(List.of("Papers", "ALL PAPERS · 0")));
        activity.onBackPressed();
        // Back after deleting skips the deleted paper's screen and returns to Home.
        assertEquals("Home", screen().get(0));
    }

    @Test
    public void syntheticSampleIsCreatedOnceAndOpened() {
        tap("Settings");
        tap("Developer tools");
        tap("Create synthetic sample");
        assertEquals("Synthetic School Notice", screen().get(0));
        assertTrue(screen().contains("Page 1 · synthetic-school-notice.pdf"));
        activity.onBackPressed();
        // A second tap, after going back, does not add a second sample.
        tap("Create synthetic sample");
        assertEquals(1, repository.search("").size());
        // The sample carries a real original file on disk, not just a database row.
        assertTrue(new File(repository.originalForPaper(repository.search("").get(0).id()).path()).isFile());
    }
}
