/*
 * Drives page scanning through the paper screen and checks the result through search. Each test
 * imports or creates a paper, opens it and runs scan(), which taps the scan action and waits until
 * a different dialog replaces the one shown before, then expects the ready message. The tests then
 * confirm that a recognised word finds the paper, or that adding a page afterwards makes the scan
 * stale.
 */
package com.valnevel.schoolpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.valnevel.schoolpapers.data.PaperSummary;

import org.junit.Test;

import java.util.List;

/** Scan pages for suggestions, read by tess-two's TessBaseAPI. */
public class ScanTest extends AppTest {
    private void scan() throws InterruptedException {
        AlertDialog before = dialog();
        tap("Scan pages for suggestions");
        // Compared by identity with the dialog taken before the tap, so a dialog already open
        // beforehand cannot end the wait.
        waitFor(() -> dialog() != before);
        assertEquals("Suggestions are ready to review.", message());
    }

    @Test
    public void scanningAPngPageMakesItsWordsSearchable() throws Exception {
        repository.importOriginal(Documents.put("note.png", "image/png", resource("words.png")), "Note", false);
        openPaper("Note");
        scan();
        assertTrue(screen().contains("Suggestions ready"));
        tap("Papers");
        type("museum");
        // Only Note matches the search, so the list header counts 1.
        assertTrue(screen().containsAll(List.of("ALL PAPERS · 1", "Note")));
    }

    @Test
    public void scanningTheSyntheticSamplePdfMakesItsWordsSearchable() throws Exception {
        PaperSummary sample = repository.createSyntheticSample();
        openPaper("Synthetic School Notice");
        scan();
        assertEquals(sample.id(), repository.search("device acceptance").get(0).id());
    }

    @Test
    public void addingAPageAfterwardsMakesTheScanStale() throws Exception {
        repository.importOriginal(Documents.put("note.png", "image/png", resource("words.png")), "Note", false);
        openPaper("Note");
        scan();
        tap("Add Next");
        pickerReturns(OK, Documents.put("back.png", "image/png", image(Color.RED, Bitmap.CompressFormat.PNG)));
        answer();
        assertTrue(screen().contains("Not processed"));
        assertTrue(repository.search("museum").isEmpty());
    }
}
