/*
 * Shows the paper library as a search box, six filter buttons and a result list that is rebuilt in
 * place. The selected filter and the search text are the screen's only mutable state; typing and
 * filter taps both call refresh(), which runs a repository search and repopulates the results
 * column. create() must run before refresh() can do anything, because it creates the search box
 * and the results column. Each result row adds a page summary and, for papers with pages, an
 * asynchronously loaded cover thumbnail.
 */
package com.valnevel.schoolpapers.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valnevel.schoolpapers.data.OriginalRecord;
import com.valnevel.schoolpapers.data.PaperRepository;
import com.valnevel.schoolpapers.data.PaperSummary;

import java.util.ArrayList;
import java.util.List;

public final class PapersScreen {
    /**
     * These keys drive validation in contains(), the styling loop, the result header and the
     * empty-list messages, so adding one means updating the switches below too.
     */
    public static final String[] VIEWS = {"all", "inbox", "attention", "upcoming", "completed", "archived"};

    private final Ui ui;
    private final PaperRepository repository;
    private final ScreenActions actions;
    private final String initialView;
    private final String initialQuery;
    /**
     * Filled by filterButton() during create(); updateFilterAppearance finds buttons by their
     * view-key tag.
     */
    private final List<Button> filterButtons = new ArrayList<>();
    /**
     * Stays null until create() runs; query() and refresh() check for that.
     */
    private EditText search;
    private LinearLayout results;
    private String selectedView;
    private final Context screenContext;

    public PapersScreen(Context context, PaperRepository repository, ScreenActions actions, String view, String query) {
        this.ui = new Ui(context);
        this.screenContext = context;
        this.repository = repository;
        this.actions = actions;
        this.initialView = view;
        this.initialQuery = query;
    }

    public View create() {
        LinearLayout content = ui.column();
        content.addView(ui.title("Papers"));
        content.addView(ui.body("Your paper library"));

        search = new EditText(screenContext);
        search.setSingleLine(true);
        search.setHint("Search titles, filenames, and scanned text");
        // The text is set before the watcher is attached, so restoring the initial query does not
        // trigger an early refresh.
        search.setText(initialQuery);
        search.setContentDescription("Search local papers by title, filename, or scanned text");
        LinearLayout.LayoutParams searchParams = ui.matchWrap();
        searchParams.bottomMargin = ui.dp(8);
        content.addView(search, searchParams);

        LinearLayout primaryFilters = ui.row();
        primaryFilters.addView(filterButton("All", "all"), ui.weighted());
        primaryFilters.addView(filterButton("Inbox", "inbox"), ui.weighted());
        primaryFilters.addView(filterButton("Needs Attention", "attention"), ui.weighted());
        content.addView(primaryFilters, ui.matchWrap());

        LinearLayout secondaryFilters = ui.row();
        secondaryFilters.addView(filterButton("Upcoming", "upcoming"), ui.weighted());
        secondaryFilters.addView(filterButton("Completed", "completed"), ui.weighted());
        secondaryFilters.addView(filterButton("Archived", "archived"), ui.weighted());
        content.addView(secondaryFilters, ui.matchWrap());

        results = ui.column();
        content.addView(results, ui.matchWrap());
        // An unknown or null view falls back to "all"; for example "trash" is not in VIEWS and
        // selects the All filter.
        selectedView = contains(initialView) ? initialView : "all";
        // Runs only after all six buttons exist, so each one is styled once for the starting
        // selection.
        for (String view : VIEWS) updateFilterAppearance(view);

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            // Every keystroke re-runs the repository search and rebuilds all rows.
            @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) { refresh(); }
            @Override public void afterTextChanged(Editable editable) {}
        });

        // Fills the list once for the initial query and filter, because no text change has fired
        // yet.
        refresh();
        return ui.page(content);
    }

    /**
     * These getters return the same kind of values the constructor takes, so passing them back
     * rebuilds the screen with the same filter and text.
     */
    public String selectedView() { return selectedView; }
    public String query() { return search == null ? initialQuery : search.getText().toString(); }

    private View filterButton(String label, String view) {
        Button button = new Button(screenContext);
        button.setText(label);
        button.setTextSize(11);
        button.setAllCaps(false);
        button.setMinHeight(ui.dp(46));
        // A tap changes the selection, restyles every button so the old one loses its highlight,
        // and then reloads the results.
        button.setOnClickListener(v -> {
            selectedView = view;
            for (String item : VIEWS) updateFilterAppearance(item);
            refresh();
        });
        button.setTag(view);
        filterButtons.add(button);
        return button;
    }

    /**
     * Plain equality against VIEWS; a null argument matches nothing and returns false.
     */
    private boolean contains(String view) {
        for (String item : VIEWS) {
            if (item.equals(view)) return true;
        }
        return false;
    }

    /**
     * Only the button whose tag equals the key is touched; it gets bold text when that key is the
     * current selection and normal text otherwise.
     */
    private void updateFilterAppearance(String view) {
        for (Button button : filterButtons) {
            if (view.equals(button.getTag())) {
                boolean selected = view.equals(selectedView);
                button.setTextColor(selected ? Ui.BRAND : Ui.INK);
                button.setTypeface(Typeface.DEFAULT, selected
                        ? Typeface.BOLD : Typeface.NORMAL);
            }
        }
    }

    private void refresh() {
        // Guards calls made before create() has built the results column.
        if (results == null) return;
        results.removeAllViews();
        // Clearing first and searching with the live text and selected view means each call fully
        // replaces the list.
        List<PaperSummary> papers = repository.search(query(), selectedView);
        // The header shows the label and the match count, for example "INBOX · 3".
        results.addView(ui.section(selectedLabel() + " · " + papers.size()));
        // The message depends on the selected view; a view without its own case uses the generic
        // one.
        if (papers.isEmpty()) {
            String message;
            switch (selectedView) {
                case "inbox":
                    message = "Your Inbox is clear."; break;
                case "attention":
                    message = "Nothing needs attention right now."; break;
                case "upcoming":
                    message = "No confirmed upcoming dates."; break;
                case "completed":
                    message = "Completed papers will appear here when completion is supported."; break;
                case "archived":
                    message = "Archived papers will appear here when archive is supported."; break;
                default:
                    message = "Papers you add will appear here.";
            }
            results.addView(ui.body(message));
            return;
        }
        for (PaperSummary paper : papers) {
            // Pages are looked up separately for each result, so a search returning 20 papers
            // makes 20 extra repository calls.
            List<OriginalRecord> originalPages = repository.pagesForPaper(paper.id());
            // The first page's name plus a count, for example "scan.jpg · 3 pages"; papers without
            // pages get a fixed "Manual record" label.
            String filename = originalPages.isEmpty()
                    ? "Manual record · no page attached" : originalPages.get(0).displayName();
            if (!originalPages.isEmpty()) {
                filename += " · " + originalPages.size() + (originalPages.size() == 1 ? " page" : " pages");
            }
            // The second line prefers a non-blank attention reason over the plain status.
            String detail = filename + "\n"
                    + (paper.attentionReason() != null && !paper.attentionReason().isBlank()
                    ? "Needs review · " + paper.attentionReason() : paper.status());
            View card = ui.cardView(paper.title(), detail, () -> actions.openPaper(paper));
            LinearLayout row = ui.row();
            ImageView thumbnail = new ImageView(screenContext);
            thumbnail.setBackgroundColor(Color.WHITE);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setContentDescription("Color thumbnail for " + paper.title());
            // Fixed 80×100 dp frame with a white background, so papers without pages still line up
            // with ones that have thumbnails.
            LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(ui.dp(80), ui.dp(100));
            thumbParams.setMargins(0, 0, ui.dp(8), ui.dp(10));
            row.addView(thumbnail, thumbParams);
            // Loading is skipped for paper records without pages, leaving the blank white box.
            if (!originalPages.isEmpty()) {
                ThumbnailLoader.into(thumbnail, repository.coverForPaper(paper.id()));
            }
            // Zero width with weight 1 makes the card fill whatever width the thumbnail leaves.
            row.addView(card, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Both the row and the card open the paper, so taps on the thumbnail area also work.
            row.setOnClickListener(v -> actions.openPaper(paper));
            results.addView(row, ui.matchWrap());
        }
    }

    /**
     * "all" and any unmatched key share the ALL PAPERS label.
     */
    private String selectedLabel() {
        switch (selectedView) {
            case "inbox": return "INBOX";
            case "attention": return "NEEDS ATTENTION";
            case "upcoming": return "UPCOMING";
            case "completed": return "COMPLETED";
            case "archived": return "ARCHIVED";
            case "all": default: return "ALL PAPERS";
        }
    }
}
