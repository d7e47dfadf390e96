/*
 * Builds the app's views in code: layouts, text in fixed sizes and colours, buttons, bordered
 * cards and scrolling pages. Spacing is given in dp and converted to pixels for the screen's
 * density. All text helpers share one private factory, so size, colour and weight come from the
 * method chosen.
 */
package com.valnevel.schoolpapers.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Plain views built in code for every screen, in one type scale and palette. */
public final class Ui {
    /**
     * Colours are ARGB with 0xFF alpha, so they are fully opaque; INK and BRAND are public for use
     * outside this class.
     */
    public static final int INK = 0xFF1F2328;
    private static final int MUTED = 0xFF57606A;
    public static final int BRAND = 0xFF8B1E3F;
    private static final int LINE = 0xFFD0D7DE;

    private final Context context;

    public Ui(Context context) {
        this.context = context;
    }

    public LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /** Scrolls the content with the screen's outer padding. */
    public View page(View content) {
        ScrollView scroll = new ScrollView(context);
        // The padding is set on the content, not the ScrollView, so it scrolls with the content;
        // the bottom gets 24 dp against 16 on the other sides.
        content.setPadding(dp(16), dp(16), dp(16), dp(24));
        // Wrap-content height lets the content grow taller than the screen, which gives the
        // ScrollView something to scroll.
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    public TextView title(String text) {
        TextView view = text(text, 26, INK, true);
        view.setPadding(0, 0, 0, dp(4));
        return view;
    }

    public TextView heading(String text) {
        TextView view = text(text, 19, INK, true);
        view.setPadding(0, dp(16), 0, dp(6));
        return view;
    }

    public TextView section(String text) {
        TextView view = text(text, 12, BRAND, true);
        // Letter spacing is in ems: 0.08 of the 12 sp size, about 1 sp between letters.
        view.setLetterSpacing(0.08f);
        view.setPadding(0, dp(18), 0, dp(6));
        return view;
    }

    public TextView body(String text) {
        TextView view = text(text, 15, INK, false);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    public View button(String label, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        // Labels keep their written case instead of the button's default capitals.
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /** A bordered card; without an action it is not clickable. */
    public View cardView(String title, String detail, Runnable action) {
        LinearLayout card = column();
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke(dp(1), LINE);
        background.setCornerRadius(dp(10));
        card.setBackground(background);
        card.addView(text(title, 16, INK, true));
        card.addView(text(detail, 14, MUTED, false));
        // Setting a click listener is what makes the card clickable, so a null action leaves it
        // inert.
        if (action != null) card.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = matchWrap();
        // The 10 dp bottom margin spaces stacked cards apart; these params only apply inside a
        // LinearLayout parent.
        params.bottomMargin = dp(10);
        card.setLayoutParams(params);
        return card;
    }

    public LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public LinearLayout.LayoutParams weighted() {
        // Zero width with weight 1 splits the row equally among weighted children, e.g. the three
        // bottom tabs each get a third.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    public int dp(int value) {
        // Multiplies by density and rounds to pixels: 16 dp at density 2.75 is 44 px, and 1 dp at
        // 2.75 rounds up to 3.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        // The one-argument setTextSize takes scaled pixels (sp), so text follows the user's
        // font-size setting.
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }
}
