/*
 * Builds the detail page for one paper as a fixed sequence of sections: original pages, extracted
 * suggestions, confirmed title, status, permission slip fields and event date. The paper object
 * fixes the title and status text, while pages, scanned text and confirmed fields are read from
 * the repository during create(). Every button and card forwards to ScreenActions with this paper,
 * so changes only appear once the page is built again.
 */
package com.valnevel.schoolpapers.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.valnevel.schoolpapers.data.OriginalRecord;
import com.valnevel.schoolpapers.data.PaperRepository;
import com.valnevel.schoolpapers.data.PaperSummary;

import java.util.List;
import java.util.Locale;

public final class PaperDetailScreen {
    private final Ui ui;
    private final PaperRepository repository;
    private final ScreenActions actions;
    private final PaperSummary paper;

    public PaperDetailScreen(Context context, PaperRepository repository, ScreenActions actions, PaperSummary paper) {
        this.ui = new Ui(context);
        this.repository = repository;
        this.actions = actions;
        this.paper = paper;
    }

    public View create() {
        LinearLayout content = ui.column();
        content.addView(ui.title(paper.title()));
        content.addView(ui.body("Paper details"));

        content.addView(ui.section("ORIGINAL"));
        // With no stored pages, the paper is treated as a manually created record and gets a
        // message instead of page cards.
        List<OriginalRecord> pages = repository.pagesForPaper(paper.id());
        if (pages.isEmpty()) {
            content.addView(ui.body("No original is attached to this manually created record."));
        } else {
            content.addView(ui.body(pages.size() + (pages.size() == 1 ? " page" : " pages")));
            // Labels are 1-based, so index 0 is shown as "Page 1"; each page's objectId, not its
            // position, is passed to the callbacks.
            for (int i = 0; i < pages.size(); i++) {
                OriginalRecord page = pages.get(i);
                content.addView(ui.cardView(
                        "Page " + (i + 1) + " · " + page.displayName(),
                        page.mediaType() + " · " + readableBytes(page.byteCount()) + " · SHA-256 recorded",
                        () -> actions.openPage(paper, page.objectId())));
                content.addView(ui.button(
                        "Use page " + (i + 1) + " as thumbnail",
                        () -> actions.chooseCover(paper, page.objectId())), ui.matchWrap());
            }
        }
        content.addView(ui.button("Add Next", () -> actions.addNext(paper)), ui.matchWrap());

        content.addView(ui.section("EXTRACTED"));
        content.addView(ui.button("Scan pages for suggestions", () -> actions.scanSuggestions(paper)), ui.matchWrap());
        String extractedStatus = paper.extractedStatus();
        // Scanned text existing in the repository outranks the stored status when choosing the
        // card title below.
        boolean hasExtractedText = !repository.ocrText(paper.id()).isEmpty();
        // Three cases: text present gives "Suggestions ready"; no text but status "ready" asks for
        // a rescan; anything else is mapped by extractedLabel.
        content.addView(ui.cardView(
                hasExtractedText
                        ? "Suggestions ready"
                        : "ready".equals(extractedStatus) ? "Rescan to restore suggestions" : extractedLabel(extractedStatus),
                "Scanned text is private and can be regenerated from saved pages.", null));

        content.addView(ui.section("CONFIRMED"));
        content.addView(ui.cardView(
                "Title",
                paper.confirmedTitle() == null ? "No title has been confirmed yet." : paper.confirmedTitle(),
                null));

        content.addView(ui.section("PAPER STATUS"));
        // The inbox flag takes precedence, so an inbox paper shows "In Inbox" rather than its
        // status string.
        content.addView(ui.body(paper.inbox() ? "In Inbox" : paper.status()));
        // A null or whitespace-only reason adds no line.
        if (paper.attentionReason() != null && !paper.attentionReason().isBlank()) {
            content.addView(ui.body("Needs review · " + paper.attentionReason()));
        }

        content.addView(ui.section("PERMISSION SLIP"));
        // Each card reads its value through value(), one repository lookup per field, and passes
        // the same field key to setSlipField when tapped.
        content.addView(ui.cardView("Signed", value("signed"), () -> actions.setSlipField(paper, "signed")));
        content.addView(ui.cardView("Returned", value("returned"), () -> actions.setSlipField(paper, "returned")));
        content.addView(ui.cardView("Payment", value("payment"), () -> actions.setSlipField(paper, "payment")));

        content.addView(ui.section("DATE"));
        content.addView(ui.cardView("Event date", value("event_date"), () -> actions.setSlipField(paper, "event_date")));
        // The calendar button appears only once an event date has been confirmed; this reads the
        // field a second time, separate from the card above.
        if (repository.confirmedField(paper.id(), "event_date") != null) {
            content.addView(ui.button("Add to Calendar", () -> actions.addCalendarEvent(paper)), ui.matchWrap());
        }

        content.addView(ui.button("Edit confirmed title", () -> actions.confirmTitle(paper)), ui.matchWrap());
        content.addView(ui.button("Delete paper", () -> actions.deletePaper(paper)), ui.matchWrap());
        return ui.page(content);
    }

    /**
     * Turns a missing confirmed value into a prompt that invites a tap.
     */
    private String value(String type) {
        String value = repository.confirmedField(paper.id(), type);
        return value == null ? "Not set · tap to update" : value;
    }

    /**
     * Null and "not_run" share the same label, and any unrecognised status gets a generic one.
     */
    private String extractedLabel(String status) {
        if (status == null) return "Not processed";
        switch (status) {
            case "ready":
                return "Ready for review";
            case "failed":
                return "Processing needs attention";
            case "not_run":
                return "Not processed";
            default:
                return "Processing status";
        }
    }

    /**
     * Integer division truncates: 512 gives "512 bytes", 1536 gives "1 KB", and 5242880 gives "5.0
     * MB". Locale.ROOT keeps a dot as the decimal mark on every device.
     */
    private String readableBytes(long bytes) {
        if (bytes < 1024) return bytes + " bytes";
        if (bytes < 1024 * 1024) return Math.max(1, bytes / 1024) + " KB";
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private String date(String createdAt) {
        if (createdAt == null || createdAt.length() < 10) return "date not available";
        return createdAt.substring(0, 10);
    }
}
