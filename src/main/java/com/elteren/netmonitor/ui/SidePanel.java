/*
 * Runs the monitor's side card, which shows either per-app usage as name-and-bar rows or a block
 * of text for the system, past-test and drop panels. The chosen panel lives in Prefs: show saves
 * it, runs the onPanelChosen callback and calls refresh. refresh reads the panel back, loads its
 * data on a new thread and posts the result to the main-thread handler. Results for a panel that
 * is no longer chosen are dropped. showApps and showText swap between the bar box and the text
 * view inside the same card.
 */
package com.elteren.netmonitor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.netmonitor.data.AppUsage;
import com.elteren.netmonitor.data.DropLog;
import com.elteren.netmonitor.data.History;
import com.elteren.netmonitor.data.Prefs;
import com.elteren.netmonitor.data.Sys;
import com.elteren.netmonitor.net.Net;

/**
 * The side panel of the monitor screen: usage by app, or the text panels (system readout,
 * past tests, drop log).  App usage is shown as rows with proportion bars.
 */
public final class SidePanel {

    private final Context ctx;
    private final Ui ui;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * PERIODS, PERIOD_NAMES and PERIOD_TOTALS line up by index. PERIOD_TOTALS is also indexed by
     * panel.ordinal() in showApps, so each app panel's ordinal must match its position here.
     */
    private static final Prefs.Panel[] PERIODS = { Prefs.Panel.APPS_TODAY, Prefs.Panel.APPS_WEEK, Prefs.Panel.APPS_MONTH };
    private static final String[] PERIOD_NAMES  = { "Today", "7 days", "Month" };
    // What the totals row means, worded to match the tab that was chosen.
    private static final String[] PERIOD_TOTALS = { "All apps today", "All apps, 7 days", "All apps this month" };
    /**
     * These caps are passed to the data loaders: MAX_APPS rows of app usage, MAX_DROPS drop
     * entries and MAX_TESTS past tests.
     */
    private static final int MAX_APPS = 5;
    private static final int MAX_DROPS = 5;
    private static final int MAX_TESTS = 3;

    private final Button[] periodChips = new Button[PERIODS.length];
    private final TextView title;
    private final LinearLayout card;
    private final LinearLayout appsBox;    // bar rows, shown for the app-usage panels
    private final TextView textTv;         // plain text, shown for the other panels / errors
    private final LinearLayout totalRow;
    private final TextView totalLabel, totalTv;
    private Runnable onPanelChosen;

    public SidePanel(Context ctx, Ui ui) {
        this.ctx = ctx;
        this.ui = ui;

        for (int i = 0; i < PERIODS.length; i++) {
            final Prefs.Panel period = PERIODS[i];
            periodChips[i] = ui.tab(PERIOD_NAMES[i], new Runnable() {
                public void run() { show(period); }
            });
        }

        title = ui.text("Data by app", 16, Ui.TEXT, true);
        // The periods act as the panel's tabs, so they ride in its header.
        LinearLayout tabs = ui.tabRow(periodChips);
        // Shifted left into the card's padding.
        tabs.setTranslationX(-ui.dp(11));
        card = ui.card(ui.cardHeader(title, ui.sidewaysAlways(tabs), true));

        appsBox = ui.column();
        // appsBox and textTv both stay in the card all the time, and showApps and showText toggle
        // which one is visible.
        card.addView(appsBox, ui.fill(10));

        textTv = ui.text("Loading…", 14, Ui.TEXT2, false);
        textTv.setLineSpacing(0, 1.15f);
        card.addView(textTv, ui.fill(10));

        // The total row, labelled with the period the number covers.
        totalRow = ui.row();
        totalRow.setPadding(0, ui.dp(8), 0, 0);
        totalLabel = ui.text("", 14, Ui.MUTED, false);
        totalRow.addView(totalLabel, ui.weight(1, 0, ViewGroup.LayoutParams.WRAP_CONTENT));
        totalTv = ui.text("", 14, Ui.TEXT, true);
        totalRow.addView(totalTv);
        card.addView(totalRow);
    }

    /** Adds a footnote at the bottom of the card, below a thin rule. */
    public void setFootnote(TextView footnote) {
        View rule = new View(ctx);
        rule.setBackgroundColor(Ui.CARD2);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(1));
        lp.topMargin = ui.dp(8);
        card.addView(rule, lp);
        // Added after totalRow, so the footnote sits below everything else. Each call adds another
        // rule and footnote.
        card.addView(footnote, ui.below(6));
    }

    public View view() { return card; }

    public void setOnPanelChosen(Runnable r) { onPanelChosen = r; }

    public void show(Prefs.Panel panel) {
        // The panel must be saved before refresh, because refresh and the stale check both read it
        // back from Prefs.
        Prefs.setPanel(ctx, panel);
        if (onPanelChosen != null) onPanelChosen.run();
        refresh();
    }

    public void refresh() {
        final Prefs.Panel panel = Prefs.panel(ctx);
        // Tab highlights are set before loading so the chosen tab is marked at once. For a non-app
        // panel, no tab is selected.
        for (int i = 0; i < PERIODS.length; i++) periodChips[i].setSelected(PERIODS[i] == panel);
        title.setText(title(panel));

        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                AppUsage.Usage u = null;
                String text = null;
                try {
                    // The ordinal tells AppUsage.list which period to load.
                    if (panel.isApps()) u = AppUsage.list(app, MAX_APPS, panel.ordinal());
                    else text = text(app, panel);
                } catch (Throwable e) {
                    // Any failure becomes a readable line instead of a crash.
                    text = "Couldn't load this on your device (" + e.getClass().getSimpleName() + ").";
                }
                final AppUsage.Usage fu = u;
                final String ft = text;
                handler.post(new Runnable() {
                    public void run() {
                        // Drops a late result when another panel was chosen while this one loaded.
                        // For example, if Today is tapped and then System before Today's load
                        // finishes, the Today rows are never shown.
                        if (Prefs.panel(app) != panel) return;
                        // The drop log uses the proportional font, and every other text panel is
                        // monospaced.
                        if (fu != null) showApps(fu, panel); else showText(ft, panel != Prefs.Panel.DROPS);
                    }
                });
            }
        }).start();
    }

    private static String title(Prefs.Panel p) {
        switch (p) {
            case SYSTEM:  return "System";
            case COMPARE: return "Past tests";
            case DROPS:   return "Internet drops";
            default:      return "Data by app";
        }
    }

    private static String text(Context app, Prefs.Panel p) {
        switch (p) {
            case SYSTEM:     return Sys.panel(app);
            case COMPARE:    return History.table(app, MAX_TESTS);
            default:         return DropLog.text(app, MAX_DROPS);
        }
    }

    private void showText(String s, boolean mono) {
        // Clears a usage-access tap handler that an earlier error may have left on textTv.
        textTv.setOnClickListener(null);
        textTv.setClickable(false);
        appsBox.setVisibility(View.GONE);
        totalRow.setVisibility(View.GONE);
        textTv.setVisibility(View.VISIBLE);
        textTv.setTypeface(mono ? Typeface.MONOSPACE : Typeface.DEFAULT);
        textTv.setTextSize(mono ? 13 : 14);
        textTv.setText(s);
    }

    private void showApps(AppUsage.Usage u, Prefs.Panel panel) {
        if (u.error != null) {
            // The error uses a monospaced font on non-touch screens and the proportional font on
            // touchscreens.
            showText(u.error, !ui.touch);
            // On a touchscreen a tap on the message opens the usage-access settings.
            if (u.needsAccess && ui.touch) textTv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try { ctx.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)); }
                    catch (Exception ignored) {}
                }
            });
            return;
        }
        // An empty period shows a message instead of an empty box and a zero total.
        if (u.total == 0) { showText("No app data recorded yet.", false); return; }

        textTv.setVisibility(View.GONE);
        appsBox.setVisibility(View.VISIBLE);
        totalRow.setVisibility(View.VISIBLE);
        // The rows are rebuilt from scratch on each refresh.
        appsBox.removeAllViews();

        // Bars are scaled against the first entry, and the floor of 1 avoids dividing by zero. For
        // example, 800 and 200 bytes give fractions 1.0 and 0.25.
        long top = u.bytes.isEmpty() ? 1 : Math.max(1, u.bytes.get(0));
        for (int i = 0; i < u.names.size(); i++) {
            LinearLayout row = new LinearLayout(ctx);
            TextView nameTv = ui.text(u.names.get(i), 15, Ui.TEXT, false);
            nameTv.setSingleLine(true);
            nameTv.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(nameTv, ui.weight(1, 0, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView amount = ui.text(Net.bytes(u.bytes.get(i)), 15, Ui.TEXT2, true);
            amount.setPadding(ui.dp(10), 0, 0, 0);
            row.addView(amount);
            appsBox.addView(row, ui.below(i > 0 ? 9 : 0));
            // Each app adds exactly two children, a name row and then its bar, so even indices are
            // names and odd indices are bars. The post-layout loop relies on this.
            appsBox.addView(bar((float) u.bytes.get(i) / top), barParams());
        }

        // After layout, hide each name/bar pair whose bar does not fully fit in the box.
        appsBox.post(new Runnable() { public void run() {
            int limit = appsBox.getHeight();
            // INVISIBLE rather than GONE keeps the layout fixed, so hiding one pair does not move
            // the later pairs and change whether they fit.
            for (int i = 0; i + 1 < appsBox.getChildCount(); i += 2) {
                boolean fits = appsBox.getChildAt(i + 1).getBottom() <= limit;
                appsBox.getChildAt(i).setVisibility(fits ? View.VISIBLE : View.INVISIBLE);
                appsBox.getChildAt(i + 1).setVisibility(fits ? View.VISIBLE : View.INVISIBLE);
            }
        } });

        // For example, APPS_WEEK is assumed to be ordinal 1 here, which gives "All apps, 7 days".
        totalLabel.setText(PERIOD_TOTALS[panel.ordinal()]);
        totalTv.setText(Net.bytes(u.total));
    }

    /** A slim proportion bar: grey track, accent fill. */
    private View bar(float f) {
        // The fraction is clamped so the smallest app still shows a sliver, and overshoot cannot
        // exceed the track. 0.001 becomes 0.02 and 1.3 becomes 1.
        f = Math.max(0.02f, Math.min(1f, f));
        LinearLayout track = new LinearLayout(ctx);
        track.setBackground(ui.round(Ui.CARD2, 3));
        View fill = new View(ctx);
        fill.setBackground(ui.round(Ui.ACCENT, 3));
        track.addView(fill, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, f));
        // The tiny extra keeps this weight above zero when f is 1. With f = 0.25, the weights are
        // 0.25 and 0.7501, so the fill takes about a quarter of the track.
        track.addView(new View(ctx), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f - f + 0.0001f));
        return track;
    }

    private LinearLayout.LayoutParams barParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(5));
        lp.topMargin = ui.dp(4);
        return lp;
    }
}
