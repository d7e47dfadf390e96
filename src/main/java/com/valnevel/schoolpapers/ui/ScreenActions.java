/*
 * Lists the callbacks the screens call in response to user taps; screens only pass along the
 * paper, view key or page object ID involved.
 */
package com.valnevel.schoolpapers.ui;

import com.valnevel.schoolpapers.data.PaperSummary;

public interface ScreenActions {
    void openPapers(String view);
    void openPaper(PaperSummary paper);
    void openOriginal(PaperSummary paper);
    void openPage(PaperSummary paper, String objectId);
    void chooseCover(PaperSummary paper, String objectId);
    void addPaper();
    void addNext(PaperSummary paper);
    void scanSuggestions(PaperSummary paper);
    /**
     * Field types passed in by the detail screen are "signed", "returned", "payment" and
     * "event_date".
     */
    void setSlipField(PaperSummary paper, String fieldType);
    void addCalendarEvent(PaperSummary paper);
    void confirmTitle(PaperSummary paper);
    void deletePaper(PaperSummary paper);
    void openStorage();
    void importMigration();
    void exportRecovery();
    void restoreRecovery();
    void showHistory();
    void showPrivacy();
    void openDevTools();
    void openStagingSetup();
    void syncStaging();
    void addSyntheticSample();
    void checkForUpdates();
}
