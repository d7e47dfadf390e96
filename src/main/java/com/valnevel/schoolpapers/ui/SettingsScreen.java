/*
 * Builds the settings page from fixed cards whose taps go to ScreenActions method references, plus
 * a recovery status line supplied by the caller. The DEV flag decides the subtitle and whether the
 * update card and developer tools section are added; the pending operation count is read from the
 * repository once during create() and stays as shown until the page is rebuilt.
 */
package com.valnevel.schoolpapers.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.valnevel.schoolpapers.data.PaperRepository;

public final class SettingsScreen {
    /** This build is the DEV (Staging) variant. */
    private static final boolean DEV = true;

    private final Ui ui;
    private final PaperRepository repository;
    private final ScreenActions actions;
    private final String recoveryStatus;

    public SettingsScreen(Context context, PaperRepository repository, ScreenActions actions, String recoveryStatus) {
        this.ui = new Ui(context);
        this.repository = repository;
        this.actions = actions;
        this.recoveryStatus = recoveryStatus;
    }

    public View create() {
        LinearLayout content = ui.column();
        content.addView(ui.title("Settings"));
        content.addView(ui.body(DEV ? "School Papers DEV · Staging" : "School Papers · Production"));

        content.addView(ui.section("STORAGE & RECOVERY"));
        content.addView(ui.cardView(
                "Create Recovery Backup",
                "Write, reopen, and verify a complete copy of this library.",
                actions::exportRecovery));
        content.addView(ui.cardView(
                "Restore from Recovery Backup",
                "Verify a backup and preview its contents before restoring.",
                actions::restoreRecovery));
        // Shows the caller's status text as given, directly under the backup and restore cards.
        content.addView(ui.body(recoveryStatus));
        // The update card is shown only when DEV is true, next to the backup cards it relies on.
        if (DEV) {
            content.addView(ui.cardView(
                    "Check for updates",
                    "A verified Recovery Backup is required before installing a newer DEV APK.",
                    actions::checkForUpdates));
        }
        content.addView(ui.cardView("History", "View recent changes recorded on this device.", actions::showHistory));
        content.addView(ui.body("Desktop Backup — Coming Soon"));

        content.addView(ui.section("CALENDAR"));
        content.addView(ui.body("Confirmed dates can be handed to a calendar app. Calendar access is not requested."));

        content.addView(ui.section("PRIVACY"));
        content.addView(ui.cardView(
                "Your files stay in this app",
                "Original documents are stored in the private DEV vault.",
                actions::showPrivacy));

        if (DEV) {
            content.addView(ui.section("DEV TOOLS"));
            content.addView(ui.body("Technical tools for development and Staging testing."));
            content.addView(ui.cardView("Developer tools", "Migration, environment, and Staging controls.", actions::openDevTools));
            // The count is read once when the page is built, so completing operations does not
            // change this text until create() runs again.
            content.addView(ui.cardView(
                    "Local storage status",
                    repository.pendingOperationCount() + " pending local operation(s).",
                    actions::openStorage));
        }
        return ui.page(content);
    }
}
