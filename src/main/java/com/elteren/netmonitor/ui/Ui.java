/*
 * Builds every view the screens use and holds the app-wide color palette in static fields. theme()
 * has to run before any builder, because builders copy the current palette values into drawables
 * and color lists when they are called; a widget built before a theme switch keeps its old colors.
 * Each instance keeps one Context plus the compact and touch flags, read once from Device. Buttons
 * all start from baseButton and then get a state-driven background from states/ring/round and a
 * ColorStateList for text, while the layout helpers turn dp values into pixel LayoutParams.
 */
package com.elteren.netmonitor.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.netmonitor.data.Device;
import com.elteren.netmonitor.data.Prefs;

import solradex.Shapes;

/**
 * Widget factory + metrics for the whole app. All styling lives here so the screens stay
 * readable.
 *
 * <p>The palette on static fields is set by {@link #theme(Prefs.Theme)}. All the helper
 * builders below read these fields at call time, so they reflect the theme applied last.
 */
public final class Ui {

    /** True when the current {@link Prefs.Theme} is LIGHT. */
    public static boolean light;

    /**
     * Palette values are ARGB ints shared by every Ui instance; they stay 0 until theme() is first
     * called.
     */
    public static int BG, CARD, CARD2, FOCUS, ACCENT, ACCENT_DIM;
    public static int TEXT, TEXT2, MUTED, UP, WARN, DANGER, DANGER_BG, GOOD, GOOD_BG, OK_BG;
    /** The matching {@code AlertDialog} theme for the current palette —
     *  {@code Theme_DeviceDefault_Light_Dialog_Alert} for light, {@code 0} (no override)
     *  for the dark themes. */
    public static int DIALOG;

    /** Apply one of the app's color themes. */
    public static void theme(Prefs.Theme t) {
        light = t == Prefs.Theme.LIGHT;
        // black only matters in the dark branch: every theme other than LIGHT takes the dark
        // palette, and BLACK just swaps the four surface colors.
        boolean black = t == Prefs.Theme.BLACK;
        if (light) {
            BG = 0xFFF4F5F6; CARD = 0xFFFFFFFF; CARD2 = 0xFFE7EAED; FOCUS = 0xFFD9DEE3;
            ACCENT = 0xFF0E7C93; ACCENT_DIM = 0xFFCDEAF1;
            TEXT = 0xFF15181B; TEXT2 = 0xFF3D444B; MUTED = 0xFF68717A;
            UP = 0xFFC76A12; WARN = 0xFF8A6100; DANGER = 0xFFB3261E; DANGER_BG = 0xFFFBE3E1;
            GOOD = 0xFF1E7A3E; GOOD_BG = 0xFFDDF2E3; OK_BG = 0xFFFBEFCB;
            DIALOG = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        } else {
            // Dark and Black share the rest of the palette — only BG/CARD/CARD2/FOCUS differ.
            BG = black ? 0xFF000000 : 0xFF111315; CARD = black ? 0xFF0C0D0E : 0xFF191C1F;
            CARD2 = black ? 0xFF1A1C1F : 0xFF23272B; FOCUS = black ? 0xFF24282C : 0xFF2A3036;
            ACCENT = 0xFF5CC8E0; ACCENT_DIM = 0xFF1C4A55;
            TEXT = 0xFFEEF0F2; TEXT2 = 0xFFC5CAD0; MUTED = 0xFF8C939B;
            UP = 0xFFEBA45E; WARN = 0xFFF2CF6B; DANGER = 0xFFF4A3A8; DANGER_BG = 0xFF3A1A1D;
            GOOD = 0xFF7FD49B; GOOD_BG = 0xFF1B3324; OK_BG = 0xFF3A3018;
            DIALOG = 0; // no override
        }
    }

    /** Shorthand for wrap_content. */
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /** Width of the accent focus ring drawn around focused/selected controls. */
    private static final float FOCUS_RING_DP = 3f;

    /**
     * Every view and drawable this instance makes is created against this context.
     */
    private final Context ctx;

    /** True on phones; narrow layouts scroll rows sideways and stack card headers. */
    public final boolean compact;
    /** True on anything that isn't a TV. */
    public final boolean touch;

    /**
     * compact and touch are computed once here, so a Ui built before a configuration change keeps
     * the old answers until a new Ui is created.
     */
    public Ui(Context ctx) {
        this.ctx = ctx;
        this.compact = Device.isPhone(ctx);
        this.touch = !Device.isTv(ctx);
    }

    // --- Primitives ---------------------------------------------------------

    public int dp(float v) { return Shapes.dp(ctx, v); }

    /**
     * setTextSize with a bare float uses scaled pixels. With bold set, sp 20 or more gets
     * DEFAULT_BOLD, so a 24sp title is fully bold while a 13sp badge gets the medium face. Without
     * bold the default typeface is kept.
     */
    public TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) {
            // Real bold for large text, the medium weight for smaller labels.
            t.setTypeface(sp >= 20f ? Typeface.DEFAULT_BOLD : Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        return t;
    }

    /** Hide a label while it has no content and reveal it the moment it does. */
    public static void hideWhenEmpty(TextView t) {
        // Visibility is set right away because the watcher fires only on later edits: a label
        // created empty starts GONE and appears after setText("x"). Each call adds another
        // watcher, so calling this twice on one view makes both update the same visibility.
        t.setVisibility(t.length() == 0 ? View.GONE : View.VISIBLE);
        t.addTextChangedListener(new TextWatcher() {
            // Only afterTextChanged does any work; the other two callbacks exist because
            // TextWatcher requires them.
            @Override public void beforeTextChanged(CharSequence s, int i, int n, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                t.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    /** Solid rounded fill. */
    public GradientDrawable round(int color, float radiusDp) {
        return Shapes.rounded(ctx, color, radiusDp);
    }

    /** A colored ring around {@code fill} — see {@link #FOCUS_RING_DP}. */
    private GradientDrawable ring(int fill, float radiusDp, int ringColor) {
        return Shapes.ringed(ctx, fill, radiusDp, ringColor, FOCUS_RING_DP);
    }

    /**
     * A base color with a distinct color for focus/press and one for selection ({@code active}).
     * Focused and pressed states get an accent ring; selection alone gets a plain fill.
     */
    public StateListDrawable states(int base, int focused, int active, float radiusDp) {
        // A StateListDrawable uses the first entry whose states all match, so the order below
        // matters. Focused plus selected must come before focused alone, or a focused selected
        // control would lose its active fill. The empty set must come last as the catch-all. For
        // example, a pressed selected control that lacks focus hits the pressed entry and shows
        // the focused fill with a ring.
        StateListDrawable sel = new StateListDrawable();
        sel.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_selected},
                ring(active, radiusDp, ACCENT));
        sel.addState(new int[]{android.R.attr.state_focused}, ring(focused, radiusDp, ACCENT));
        sel.addState(new int[]{android.R.attr.state_pressed}, ring(focused, radiusDp, ACCENT));
        sel.addState(new int[]{android.R.attr.state_selected}, round(active, radiusDp));
        sel.addState(new int[]{}, round(base, radiusDp));
        return sel;
    }

    // --- Widgets ------------------------------------------------------------

    /** A button primitive: focusable, tap-aware; every button below is built via this. */
    private Button baseButton(String label, Runnable onClick) {
        Button b = new Button(ctx);
        b.setText(label);
        b.setAllCaps(false); // keep the label's own case
        b.setStateListAnimator(null); // no Button-default state animation
        b.setMinWidth(0); b.setMinimumWidth(0); // shrink-wrap to text, not a stretched minimum
        b.setMinHeight(0); b.setMinimumHeight(0);
        b.setFocusable(true);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // A null onClick leaves the button without a listener, so the caller attaches its own;
        // navButton relies on this.
        if (onClick != null) b.setOnClickListener(v -> onClick.run());
        return b;
    }

    /** A filter pill with 3 visual states (unselected / selected / focused). */
    public Button chip(String label, Runnable onClick) {
        Button b = baseButton(label, onClick);
        b.setTextSize(13);
        b.setPadding(dp(13), dp(7), dp(13), dp(7));
        // Base CARD2, focus or press FOCUS, and selection a solid TEXT fill, all at an 18dp
        // radius.
        b.setBackground(states(CARD2, FOCUS, TEXT, 18));
        // Selected comes first here too, so a focused selected chip keeps BG-colored text on its
        // TEXT fill and stays readable. Focused gets TEXT, and the rest get TEXT2.
        b.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {android.R.attr.state_focused}, {}},
                new int[]{BG, TEXT, TEXT2}));
        return b;
    }

    /**
     * A tab: where {@link #chip} fully inverts when selected, a selected tab keeps its
     * text color and is marked by an underline instead.
     */
    public Button tab(String label, Runnable onClick) {
        Button b = baseButton(label, onClick);
        b.setTextSize(14);
        b.setPadding(dp(11), dp(6), dp(11), dp(8)); // a little extra bottom room for the underline
        b.setSingleLine(true);
        // Same first-match order as states(). Pressed without focus gets a plain FOCUS fill
        // without a ring, and the transparent default lets the row's background show through.
        StateListDrawable sel = new StateListDrawable();
        sel.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_selected},
                underlined(ring(FOCUS, 8, ACCENT)));
        sel.addState(new int[]{android.R.attr.state_focused}, ring(FOCUS, 8, ACCENT));
        sel.addState(new int[]{android.R.attr.state_pressed}, round(FOCUS, 8)); // brief touch feedback, no outline
        sel.addState(new int[]{android.R.attr.state_selected}, underlined(round(Color.TRANSPARENT, 8)));
        sel.addState(new int[]{}, round(Color.TRANSPARENT, 8));
        b.setBackground(sel);
        b.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {android.R.attr.state_focused}, {}},
                new int[]{TEXT, TEXT, MUTED}));
        return b;
    }

    /** {@code box} with a short bar drawn along its bottom edge, layered above it. */
    private LayerDrawable underlined(GradientDrawable box) {
        // Layer 0 is the box and layer 1 the bar. The 11dp side insets match the tab's 11dp
        // horizontal padding, so the bar spans the label width. The bar is 2dp tall and sits 3dp
        // above the bottom edge, inside the tab's 8dp bottom padding.
        LayerDrawable ld = new LayerDrawable(new Drawable[]{box, round(TEXT, 1)});
        ld.setLayerGravity(1, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ld.setLayerHeight(1, dp(2));
        ld.setLayerInset(1, dp(11), 0, dp(11), dp(3));
        return ld;
    }

    /**
     * Tabs are added with no margins, unlike chipRow; each tab's own padding supplies the spacing.
     */
    public LinearLayout tabRow(Button... tabs) {
        LinearLayout row = row();
        for (Button t : tabs) row.addView(t, wrap());
        return row;
    }

    /** Tabular digits so ticking stats never jitter. */
    public static TextView steadyDigits(TextView t) {
        // The OpenType feature gives every digit the same advance width. The same view is returned
        // so the call can wrap a text(...) call inline.
        t.setFontFeatureSettings("tnum");
        return t;
    }

    /** A small colored dot beside a short label. */
    public LinearLayout marked(int color, String label) {
        LinearLayout row = row();
        View dot = new View(ctx);
        // An 8dp square with a 4dp corner radius is drawn as a full circle.
        dot.setBackground(round(color, 4));
        LinearLayout.LayoutParams d = new LinearLayout.LayoutParams(dp(8), dp(8));
        d.rightMargin = dp(8);
        row.addView(dot, d);
        row.addView(text(label, 14, MUTED, false));
        return row;
    }

    /** Primary / secondary action button. {@code primary} uses the dimmed accent fill. */
    public Button action(String label, boolean primary, Runnable onClick) {
        Button b = baseButton(label, onClick);
        b.setTextSize(15);
        b.setPadding(dp(20), dp(10), dp(20), dp(10));
        // Focused: accent fill with a ring; otherwise a plain fill.
        b.setBackground(Shapes.whenFocused(ring(ACCENT, 10, TEXT), round(primary ? ACCENT_DIM : CARD2, 10)));
        // Focus puts BG-colored text on the ACCENT fill; in every other state the text is TEXT.
        b.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {}},
                new int[]{BG, TEXT}));
        return b;
    }

    public Button dangerAction(String label, Runnable onClick) {
        // This starts from a secondary action and then replaces its colors. setTextColor(int)
        // swaps out the whole state list, so the text stays DANGER in every state. Base and focus
        // share DANGER_BG, which leaves the ACCENT ring as the only sign of focus, while selection
        // fills with DANGER.
        Button b = action(label, false, onClick);
        b.setTextColor(DANGER);
        b.setBackground(states(DANGER_BG, DANGER_BG, DANGER, 10));
        return b;
    }

    /** Left-aligned side-menu button. */
    public Button navButton(String label, boolean danger) {
        Button b = baseButton(label, null);
        b.setTextSize(15);
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        b.setPadding(dp(16), dp(11), dp(16), dp(11));
        // Focused and selected share the same soft fill.
        StateListDrawable bg = states(Color.TRANSPARENT, FOCUS, FOCUS, 10);
        b.setBackground(bg);
        // A single empty state set matches every state, so a danger entry stays DANGER whether it
        // is focused, selected or idle.
        b.setTextColor(danger
                ? new ColorStateList(new int[][]{{}}, new int[]{DANGER})
                : new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {android.R.attr.state_focused}, {}},
                new int[]{TEXT, TEXT, TEXT2}));
        return b;
    }

    /** A small pill-shaped status badge. */
    public TextView badge(String label, int fg, int bg) {
        // Because bold is true at 13sp, text() gives the badge the medium face rather than full
        // bold, and the 12dp radius rounds its ends into a pill.
        TextView t = text(label, 13, fg, true);
        t.setPadding(dp(10), dp(4), dp(10), dp(4));
        t.setBackground(round(bg, 12));
        return t;
    }

    public LinearLayout column() {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public LinearLayout row() {
        LinearLayout l = new LinearLayout(ctx);
        // LinearLayout defaults to horizontal orientation, so only the vertical centering needs
        // setting.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /** A surface card: vertical, padded, holding the given children. */
    public LinearLayout card(View... children) {
        LinearLayout c = column();
        // The 20dp sides and 14dp top and bottom are applied to every card built here.
        int p = dp(20);
        c.setPadding(p, dp(14), p, dp(14));
        c.setBackground(round(CARD, 14));
        for (View ch : children) c.addView(ch);
        return c;
    }

    /** A horizontal row of {@link #chip}s, 6dp apart. */
    public LinearLayout chipRow(Button... chips) {
        LinearLayout r = row();
        for (int i = 0; i < chips.length; i++) {
            // The first chip gets no margin, so the row starts flush: three chips get left gaps of
            // 0, 6 and 6dp.
            r.addView(chips[i], i == 0 ? wrap() : leftGap(6));
        }
        return r;
    }

    /**
     * On compact screens, wrap a too-wide row in a horizontal scroller so it pans instead
     * of pushing the layout off-screen; elsewhere the view is returned as-is.
     */
    public View sideways(View content) {
        // Callers must add the returned view to their parent rather than content, since on compact
        // screens content now sits inside the scroller. content must not already have a parent, or
        // addView throws.
        if (!compact) return content;
        HorizontalScrollView scroller = new HorizontalScrollView(ctx);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setHorizontalFadingEdgeEnabled(true);
        scroller.setFadingEdgeLength(dp(48));
        scroller.addView(content);
        return scroller;
    }

    /** Like {@link #sideways(View)}, but on every device, with a shorter fade and unclipped children. */
    public View sidewaysAlways(View content) {
        HorizontalScrollView scroller = new HorizontalScrollView(ctx);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setHorizontalFadingEdgeEnabled(true);
        scroller.setFadingEdgeLength(dp(24));
        // With clipping off, children may draw outside their bounds without being cut off at the
        // scroller's edge.
        scroller.setClipChildren(false);
        scroller.addView(content);
        return scroller;
    }

    /**
     * A card's title with its controls: side by side (title taking the spare width), or,
     * when {@code stacked}, the controls on their own line below the title.
     */
    public LinearLayout cardHeader(TextView title, View controls, boolean stacked) {
        // In a row the title gets zero width with weight 1, so it takes all the width the controls
        // leave and pushes them to the end.
        LinearLayout header = stacked ? column() : row();
        LinearLayout.LayoutParams titleP = stacked
                ? wrap()                                      // its own line
                : new LinearLayout.LayoutParams(0, WRAP, 1);  // spare width
        header.addView(title, titleP);
        LinearLayout.LayoutParams controlsP = wrap();
        // The 8dp gap only applies when the controls sit under the title.
        if (stacked) controlsP.topMargin = dp(8);
        header.addView(controls, controlsP);
        return header;
    }

    // --- Layout helpers -----------------------------------------------------

    public LinearLayout.LayoutParams wrap() {
        // Every helper below starts from wrap-content params and changes only what it needs.
        return new LinearLayout.LayoutParams(WRAP, WRAP);
    }

    public LinearLayout.LayoutParams leftGap(int dpVal) {
        // dpVal is converted here, so callers pass dp, not pixels.
        LinearLayout.LayoutParams p = wrap();
        p.leftMargin = dp(dpVal);
        return p;
    }

    /** Zero-width params growing by weight {@code w}; margin and height are in pixels. */
    public LinearLayout.LayoutParams weight(float w, int rightMargin, int height) {
        // Unlike the other helpers, nothing is converted here: callers pass dp(...) results for
        // the margin and height.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, height, w);
        p.rightMargin = rightMargin;
        return p;
    }

    /** Full-width stacked block. {@code gapDp} is the space above it. */
    public LinearLayout.LayoutParams below(int gapDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, WRAP);
        p.topMargin = dp(gapDp);
        return p;
    }

    /** Full-width block that takes all remaining vertical space (a scrolling list). */
    public LinearLayout.LayoutParams fill(int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        p.topMargin = dp(topDp);
        return p;
    }
}
