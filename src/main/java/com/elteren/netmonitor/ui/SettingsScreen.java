/*
 * Builds the Settings surface: a heading, a list of section buttons, and a stack of pages inside
 * one ScrollView, of which only one page is visible at a time. The constructor creates every page
 * first, then hands pages to the section builders by index, so the order of the section-name
 * arrays must match the order of the builder calls. showPage is the one place that changes the
 * current page; it syncs page visibility, button selection, scroll position, the saved page and
 * the compact strip. focus and revealTab then act on the page index it stored.
 */
package com.elteren.netmonitor.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elteren.netmonitor.data.Prefs;

/**
 * The Settings screen.  It puts the shared rows from SettingsRows and the section builders
 * into a list of sections and one page per section.  On TV and larger screens the list is
 * a column on the left with the current page on the right; a compact phone shows the list
 * as a sideways strip above the page.  Only one section's page shows at a time.
 */
public final class SettingsScreen {

    private final Context ctx;
    private final Ui ui;
    private final SettingsRows rows;
    private final LinearLayout view;
    private final ScrollView pageScroll;
    /**
     * Picked once per device kind. The last entry is always the reset section, and its index
     * equals the length of pages and sectionBtns.
     */
    private final String[] sections;
    private final int reset;
    private final Button[] sectionBtns;
    private final LinearLayout[] pages;
    /**
     * Index of the visible page. It is written only by showPage, and focus and revealTab read it.
     */
    private int page;

    public SettingsScreen(final Context ctx, final Ui ui, String version, final AppSettingsUi.Host host) {
        this.ctx = ctx;
        this.ui = ui;
        rows = new SettingsRows(ctx, ui);

        // The sections.  Which builder fills each page is below — keep the two in step.
        sections = ui.compact ? PHONE_SECTIONS : ui.touch ? TOUCH_SECTIONS : TV_SECTIONS;
        // For example, TV_SECTIONS has 7 names, so reset is 6, while TOUCH_SECTIONS has 8, so
        // reset is 7.
        reset = sections.length - 1;
        sectionBtns = new Button[sections.length];
        pages = new LinearLayout[sections.length];

        view = ui.column();

        // Heading — a touchscreen also gets a "Done" button to close settings.
        LinearLayout heading = new LinearLayout(ctx);
        heading.setGravity(Gravity.BOTTOM);
        heading.addView(ui.text("Settings", 26, Ui.TEXT, true));
        TextView ver = ui.text("TV Monitor " + version, 14, Ui.MUTED, false);
        ver.setPadding(ui.dp(16), 0, 0, ui.dp(4));
        heading.addView(ver);
        if (ui.touch) {
            heading.setGravity(Gravity.CENTER_VERTICAL);
            heading.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
            heading.addView(ui.action("Done", true, new Runnable() {
                public void run() { host.closeSettings(); } }));
        }
        view.addView(heading);

        // The section list sits beside the pages, or across the top on a compact phone.
        LinearLayout body = new LinearLayout(ctx);
        if (ui.compact) body.setOrientation(LinearLayout.VERTICAL);
        view.addView(body, ui.fill(ui.compact ? 10 : 16));

        // The list is built before pageScroll exists, which is fine because showPage is first
        // called at the end of the constructor.
        if (ui.compact) body.addView(ui.sideways(buildSectionList()), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        else body.addView(buildSectionList(), new LinearLayout.LayoutParams(ui.dp(210), ViewGroup.LayoutParams.MATCH_PARENT));

        // One page per section, piled in the scroll and only the current one shown.
        pageScroll = new ScrollView(ctx);
        pageScroll.setVerticalScrollBarEnabled(false);
        FrameLayout pageStack = new FrameLayout(ctx);
        pageScroll.addView(pageStack);
        for (int i = 0; i < pages.length; i++) {
            pages[i] = ui.column();
            // WRAP_CONTENT height lets the visible page set the scroll height, since hidden pages
            // are GONE and take no space in the FrameLayout.
            pageStack.addView(pages[i], new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Compact stacks the pages below the section strip; elsewhere they fill the width beside the list.
        LinearLayout.LayoutParams pagesParams = ui.compact
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        if (ui.compact) pagesParams.topMargin = ui.dp(10);
        else            pagesParams.leftMargin = ui.dp(20);
        body.addView(pageScroll, pagesParams);

        // Fill the pages.
        // Offsets every later builder by one when a touch page takes index 0. For a touch
        // non-compact device, overlay goes to 1, look goes to 2 and phone goes to 6, with reset at
        // 7, eight pages in all. On TV entry stays 0, so phone lands on 5 and reset on 6.
        int entry = 0;   // index of the first page after the touch page, if there is one
        if (ui.touch) {
            new TouchSettingsUi(ctx, rows, host).buildPage(pages[0]);
            entry = 1;
        }
        OverlaySettingsUi overlayUi = new OverlaySettingsUi(ctx, rows, host);
        overlayUi.buildOverlayPage(pages[entry]);
        AppSettingsUi appUi = new AppSettingsUi(ctx, ui, rows, host);
        // The theme row and the colour page fill the same page, and this call order puts the theme
        // row above the colours.
        appUi.buildThemeRow(pages[entry + 1]);
        overlayUi.buildColourPage(pages[entry + 1]);
        appUi.buildGraphPage(pages[entry + 2]);
        appUi.buildStartupPage(pages[entry + 3]);
        appUi.buildHistoryPage(pages[entry + 4]);
        // A compact phone has no "Phone" section.
        if (!ui.compact) new PhoneSettingsUi(ctx, ui, rows, host).buildPage(pages[entry + 5]);
        // Reset uses the fixed last index rather than entry plus an offset, so it matches the last
        // section name whether or not a Phone page exists.
        appUi.buildResetPage(pages[reset]);

        // Remote hint, left off on a touch screen.
        TextView hint = ui.text("▲ ▼   Choose setting          ◀ ▶   Pick option"
                + "          OK   Select          Back   Done",
                13, Ui.MUTED, false);
        hint.setPadding(0, ui.dp(10), 0, 0);
        if (!ui.touch) view.addView(hint);

        // Reopen on the section that was last in use, clamped to the pages that exist.
        showPage(Math.min(Prefs.settingsPage(ctx), pages.length - 1));
    }

    /** The whole Settings surface, ready to add to the screen. */
    public View view() { return view; }

    /** Puts every row back to the value it now holds. */
    public void refresh() { rows.refresh(); }

    /** Puts the focus on the current section button, or brings its tab into view on a touchscreen. */
    public void focus() {
        // On a touchscreen the section buttons are not given focus; the strip is only scrolled.
        if (ui.touch) revealTab();
        else sectionBtns[page].requestFocus();
    }

    /**
     * On a compact phone the sections sit in a horizontal strip that can run off the screen,
     * so once laid out, scroll the strip so the current section's button is shown.
     */
    private void revealTab() {
        if (!ui.compact) return;
        final Button tab = sectionBtns[page];
        // Bails out unless the button's grandparent is a HorizontalScrollView, which holds only
        // when ui.sideways has wrapped the row. This guards the cast on the next line.
        if (tab.getParent() == null || !(tab.getParent().getParent() instanceof HorizontalScrollView)) return;
        final HorizontalScrollView strip = (HorizontalScrollView) tab.getParent().getParent();
        // The delay gives layout time to set the tab's left edge. The scroll stops 48 dp short of
        // the tab so part of the previous tab stays in view, and it is clamped at 0. For example,
        // at density 1 a tab at x=300 scrolls the strip to 252.
        strip.postDelayed(new Runnable() { public void run() {
            strip.smoothScrollTo(Math.max(0, tab.getLeft() - ui.dp(48)), 0);
        } }, 150);
    }

    /** The list of settings sections. */
    private LinearLayout buildSectionList() {
        // A compact phone runs the sections in a row; everywhere else they stack down a
        // column, with "Reset" pushed to the bottom below a divider.
        LinearLayout list = ui.compact ? ui.row() : ui.column();
        for (int i = 0; i < sections.length; i++) {
            // The second argument marks the reset entry, which is i == reset only for the last
            // section.
            sectionBtns[i] = ui.navButton(sections[i], i == reset);
            final int section = i;
            // Moving onto a section shows its page without moving focus into it.
            sectionBtns[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                // With a D-pad, moving focus through the list previews each page while focus stays
                // on the list.
                public void onFocusChange(View v, boolean f) { if (f) showPage(section); }
            });
            // Pressing it shows the page and, when not on a touch screen, focuses its first control.
            sectionBtns[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showPage(section);
                    if (ui.touch) return;
                    // showPage has just made this page VISIBLE, so the search can find its
                    // controls. If the page has no focusable view, focus stays on the button.
                    View first = firstFocusable(pages[section]);
                    if (first != null) first.requestFocus();
                } });
            // In the strip the first button has no leading gap and each later one is set 4 dp from
            // its neighbour.
            if (ui.compact) list.addView(sectionBtns[i], i == 0 ? ui.wrap() : ui.leftGap(4));
            else {
                // The spacer has weight 1 and zero height, so it soaks up the free space in the
                // column and pushes the rule and the reset button to the bottom.
                if (i == reset) {
                    // Spacer that pushes the reset entry to the bottom of the column.
                    list.addView(new View(ctx), new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                    // A thin rule above the reset entry.
                    View rule = new View(ctx);
                    rule.setBackgroundColor(Ui.CARD2);
                    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(1));
                    rp.bottomMargin = ui.dp(8);
                    list.addView(rule, rp);
                }
                LinearLayout.LayoutParams lp = ui.below(0);
                lp.bottomMargin = ui.dp(4);
                list.addView(sectionBtns[i], lp);
            }
        }
        return list;
    }

    /** Shows one section's page and marks its button, hiding the others. */
    private void showPage(int page) {
        this.page = page;
        for (int i = 0; i < pages.length; i++) {
            // GONE rather than INVISIBLE, so a hidden page takes no height and the scroll length
            // follows only the current page.
            pages[i].setVisibility(i == page ? View.VISIBLE : View.GONE);
            sectionBtns[i].setSelected(i == page);
        }
        pageScroll.scrollTo(0, 0);                  // a new section starts at its top
        Prefs.setSettingsPage(ctx, page);           // and is where reopening settings comes back to
        revealTab();                                // a newly-shown section can sit off-screen
    }

    /** The first visible focusable view under a view, depth-first in layout order. */
    private static View firstFocusable(View v) {
        // Depth-first pre-order: a view is returned before any of its children, and children are
        // tried in index order.
        if (v.isFocusable() && v.getVisibility() == View.VISIBLE) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = firstFocusable(g.getChildAt(i));
                if (f != null) return f;
            }
        }
        // Null is returned when no focusable, visible view is found anywhere under v.
        return null;
    }

    // Section names per device kind; the last entry is always the reset section.

    private static final String[] TOUCH_SECTIONS = { "Phone & tablet", "Overlay", "Look & colours",
            "Graph & units", "Startup", "History & logs", "Phone", "Reset & clear data" };

    /**
     * Same as TOUCH_SECTIONS without "Phone", which matches the builder skipping the Phone page
     * when ui.compact.
     */
    private static final String[] PHONE_SECTIONS = { "Phone & tablet", "Overlay", "Look & colours",
            "Graph & units", "Startup", "History & logs", "Reset & clear data" };

    private static final String[] TV_SECTIONS = { "Overlay", "Look & colours", "Graph & units",
            "Startup", "History & logs", "Phone", "Reset & clear data" };

}
