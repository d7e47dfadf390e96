/*
 * Builds the home page: an add button, three count cards for the inbox, attention and upcoming
 * views, and up to three recently listed papers. Every number comes from a repository search made
 * during create(), and every tap goes to the ScreenActions callbacks, so the page shows a snapshot
 * and must be rebuilt to reflect changes.
 */
package com.valnevel.schoolpapers.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.valnevel.schoolpapers.data.PaperRepository;
import com.valnevel.schoolpapers.data.PaperSummary;

import java.util.List;

public final class HomeScreen {
    private final Ui ui;
    private final PaperRepository repository;
    private final ScreenActions actions;

    public HomeScreen(Context context, PaperRepository repository, ScreenActions actions) {
        this.ui = new Ui(context);
        this.repository = repository;
        this.actions = actions;
    }

    public View create() {
        LinearLayout content = ui.column();
        content.addView(ui.title("Home"));
        content.addView(ui.body("A calm place to keep school papers moving."));
        content.addView(ui.button("Add Paper", actions::addPaper), ui.matchWrap());

        // Each card below passes the same view key to openPapers, so a key renamed here must also
        // change in the matching card.
        List<PaperSummary> inbox = repository.search("", "inbox");
        List<PaperSummary> attention = repository.search("", "attention");
        List<PaperSummary> upcoming = repository.search("", "upcoming");

        content.addView(ui.heading("Your overview"));
        content.addView(ui.cardView("Inbox", count(inbox.size(), "paper"), () -> actions.openPapers("inbox")));
        content.addView(ui.cardView("Needs Attention", count(attention.size(), "paper"), () -> actions.openPapers("attention")));
        content.addView(ui.cardView("Upcoming", count(upcoming.size(), "paper"), () -> actions.openPapers("upcoming")));

        content.addView(ui.heading("Recently added"));
        List<PaperSummary> recent = repository.search("");
        // Caps the list at three entries in the order search("") returns them; zero results show
        // the placeholder text instead of cards.
        int recentCount = Math.min(3, recent.size());
        if (recentCount == 0) {
            content.addView(ui.body("Papers you add will appear here."));
        } else {
            for (int i = 0; i < recentCount; i++) {
                PaperSummary paper = recent.get(i);
                content.addView(ui.cardView(paper.title(), date(paper.capturedAt()), () -> actions.openPaper(paper)));
            }
        }

        return ui.page(content);
    }

    /**
     * Adds "s" for every count except one: 0 gives "0 papers", 1 gives "1 paper", 12 gives "12
     * papers".
     */
    private String count(int n, String singular) {
        return n + " " + singular + (n == 1 ? "" : "s");
    }

    /**
     * Keeps the first ten characters of the timestamp; null or shorter values fall back to fixed
     * text so substring never throws.
     */
    private String date(String createdAt) {
        if (createdAt == null || createdAt.length() < 10) return "Recently added";
        return "Added " + createdAt.substring(0, 10);
    }
}
