/*
 * Builds a card that shows the most recent speed and latency results stored for the network the
 * device is on now, and refreshes it from history on demand. The constructor creates the value
 * views and nests them into rows whose arrangement depends on the compact flag and the screen
 * width, then calls load() to fill them. load() reads the latest speed row and latency row, writes
 * the readings, rebuilds the verdict badges and the timestamp, and hides the whole card when
 * neither row exists. note() can show an extra message and reveals the card when that message is
 * non-empty.
 */
package com.elteren.netmonitor.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.netmonitor.data.History;
import com.elteren.netmonitor.net.Net;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The last-test strip: the latest download, upload and latency readings for the
 * current network, with verdict badges and when the test was run.
 */
public final class ResultsStrip {

    private final Context ctx;
    private final Ui ui;
    private final LinearLayout card;
    private final TextView downV, upV, routerV, netV, routerSub, netSub;
    private final LinearLayout badges;
    private final TextView whenTv, noteTv;
    /**
     * Layout choice fixed at construction; fitsScreen() compares it with the current width so a
     * strip built for another screen size can be recognised.
     */
    private final boolean wide;

    public ResultsStrip(Context ctx, Ui ui) {
        this.ctx = ctx;
        this.ui = ui;
        this.downV = value();
        this.upV = value();
        this.routerV = value();
        this.netV = value();
        this.routerSub = ui.text("", 12, Ui.MUTED, false);
        this.netSub = ui.text("", 12, Ui.MUTED, false);
        // Decided before building because it picks where the timestamp and badges are placed
        // below.
        this.wide = wide(ctx, ui);

        LinearLayout speedRow = statRow();
        LinearLayout pingRow = statRow();
        speedRow.addView(stat("Download", downV, null),
                ui.weight(1, 0, LinearLayout.LayoutParams.WRAP_CONTENT));
        speedRow.addView(stat("Upload", upV, null),
                ui.weight(1, 0, LinearLayout.LayoutParams.WRAP_CONTENT));
        pingRow.addView(stat("Router ping", routerV, routerSub),
                ui.weight(1, 0, LinearLayout.LayoutParams.WRAP_CONTENT));
        pingRow.addView(stat("Internet ping", netV, netSub),
                ui.weight(1, 0, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Compact stacks speed over ping; otherwise the two share the width evenly.
        LinearLayout stats;
        if (ui.compact) {
            stats = ui.column();
            stats.addView(speedRow);
            stats.addView(pingRow, ui.below(10));
        } else {
            stats = statRow();
            // Both rows get the same weight, so each takes half of whatever width the side column
            // leaves.
            stats.addView(speedRow, ui.weight(2, 0, LinearLayout.LayoutParams.WRAP_CONTENT));
            stats.addView(pingRow, ui.weight(2, 0, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        badges = ui.row();
        whenTv = ui.text("", 12, Ui.MUTED, false);
        noteTv = ui.text("", 12, Ui.MUTED, false);
        Ui.hideWhenEmpty(noteTv);

        card = ui.column();
        card.setPadding(ui.dp(4), ui.dp(2), ui.dp(4), 0);
        if (wide) {
            // Widescreen: the when-last-tested line and the verdicts sit
            // alongside the stats.
            LinearLayout side = ui.column();
            side.addView(whenTv);
            side.addView(badges, ui.below(4));
            // The side column is a third child after the two weighted rows and takes only the
            // width it needs.
            stats.addView(side, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            card.addView(stats);
        } else {
            LinearLayout verdictRow = ui.row();
            verdictRow.addView(badges, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            verdictRow.addView(whenTv);
            card.addView(stats);
            card.addView(verdictRow, ui.below(10));
        }
        card.addView(noteTv, ui.below(6));
        // Runs last, after every view it writes to exists.
        load();
    }

    public View view() {
        return card;
    }

    /** Whether this was built for the screen width currently in use. */
    public boolean fitsScreen() {
        // False once the width crosses 900dp in either direction or the compact flag changes,
        // since the layout built here no longer matches.
        return wide == wide(ctx, ui);
    }

    /** Enough width that the stat row and the verdict line can sit side by side. */
    private static boolean wide(Context ctx, Ui ui) {
        // A compact Ui is never wide, whatever the width; for example, 960dp counts as wide only
        // when not compact.
        return !ui.compact
                && ctx.getResources().getConfiguration().screenWidthDp >= 900;
    }

    private TextView value() {
        // Large bold reading with steady-width digits, so updates don't jitter.
        int size = ui.compact ? 20 : 28;
        return Ui.steadyDigits(ui.text("\u2013", size, Ui.TEXT, true));
    }

    private LinearLayout statRow() {
        LinearLayout row = ui.row();
        // Baseline alignment is off so stats with different text sizes line up by their tops
        // rather than shifting to a shared baseline.
        row.setBaselineAligned(false);
        row.setGravity(Gravity.TOP);
        return row;
    }

    /**
     * One labelled stat (caption above, value under it). When {@code sub} is
     * supplied it sits beside the value, bottom-aligned, as the jitter line
     * next to a ping.
     */
    private LinearLayout stat(String label, TextView value, TextView sub) {
        LinearLayout box = ui.column();
        box.addView(ui.text(label, 12, Ui.MUTED, false));
        if (sub == null) {
            box.addView(value);
        } else {
            LinearLayout line = ui.row();
            line.setGravity(Gravity.BOTTOM);
            line.addView(value);
            sub.setPadding(ui.dp(8), 0, 0, ui.dp(3));
            line.addView(sub);
            box.addView(line);
        }
        return box;
    }

    public void load() {
        String net = Net.label(ctx);
        // Speed and latency results are stored as separate history rows.
        String[] down = History.latest(ctx, "S", net);
        String[] lag = History.latest(ctx, "L", net);
        // The card shows if either row exists; a missing row just leaves its readings at -1, which
        // shows the placeholder dash.
        boolean have = down != null || lag != null;
        card.setVisibility(have ? View.VISIBLE : View.GONE);
        if (!have) {
            return;
        }
        // Fields 3 and 4 of the speed row are read as download and upload in bytes per second; -1
        // marks a missing or unparsable value.
        double dn = down != null ? num(down[3]) : -1;
        double up = down != null ? num(down[4]) : -1;
        double rp = -1, rj = -1, np = -1, nj = -1, loss = 0;
        // Latency rows with fewer than eight fields are ignored entirely, leaving all four pings
        // at -1 and loss at 0, so no latency badge appears.
        if (lag != null && lag.length >= 8) {
            rp = num(lag[3]);
            rj = num(lag[4]);
            np = num(lag[5]);
            nj = num(lag[6]);
            loss = num(lag[7]);
        }

        downV.setText(dn >= 0 ? Net.rate(dn) : "\u2013");
        upV.setText(up >= 0 ? Net.rate(up) : "\u2013");
        ms(routerV, routerSub, rp, rj);
        ms(netV, netSub, np, nj);

        badges.removeAllViews();
        // At most two badges: speed first, then one latency verdict where router ping takes
        // precedence, so internet ping is judged only when router ping is missing.
        if (dn >= 0) addBadge(speedVerdict(dn));
        if (rp >= 0) addBadge(lagVerdict(rp, rj, loss));
        else if (np >= 0) addBadge(netVerdict(np, loss));

        // Field 1 of each row is read as epoch milliseconds and the later of the two wins; an
        // absent row contributes 0 and an unparsable field -1, so the line stays blank unless one
        // holds a positive time.
        long when = Math.max(down != null ? (long) num(down[1]) : 0,
                lag != null ? (long) num(lag[1]) : 0);
        whenTv.setText(when > 0 ? "Last test \u00b7 " + when(when) : "");
    }

    private void ms(TextView value, TextView jitter, double ping, double jit) {
        value.setText(ping >= 0 ? String.format(Locale.US, "%.0f ms", ping) : "\u2013");
        // Jitter is shown only alongside a valid ping; otherwise the sub line is cleared.
        jitter.setText(ping >= 0 && jit >= 0 ? String.format(Locale.US, "jitter %.0f ms", jit) : "");
    }

    /** Shows a message under the results, making the card visible when it has text. */
    public void note(String text) {
        // Null and empty both clear the text; neither hides the card, which only load() does.
        noteTv.setText(text == null ? "" : text);
        if (text != null && !text.isEmpty()) {
            card.setVisibility(View.VISIBLE);
        }
    }

    /** The message currently shown by {@link #note(String)}. */
    public String note() {
        return noteTv.getText().toString();
    }

    /** A verdict chip, coloured by its rating. */
    private void addBadge(String[] verdict) {
        // Ratings other than good and ok, including bad, fall through to the danger colours.
        int color = verdict[1].equals("good") ? Ui.GOOD
                : verdict[1].equals("ok") ? Ui.WARN : Ui.DANGER;
        int tint = verdict[1].equals("good") ? Ui.GOOD_BG
                : verdict[1].equals("ok") ? Ui.OK_BG : Ui.DANGER_BG;
        // The first chip gets plain wrap params and each later one an 8dp left gap, so spacing
        // sits only between chips.
        badges.addView(ui.badge(verdict[0], color, tint),
                badges.getChildCount() == 0 ? ui.wrap() : ui.leftGap(8));
    }

    /** Download bytes/s -> a quality-tier verdict (thresholds in megabits/s). */
    private static String[] speedVerdict(double bps) {
        // Bytes to megabits: 6,250,000 bytes/s x 8 / 1,000,000 = 50 Mbps, which passes 40 but not
        // 80 and reads as 4K ready.
        double mbps = bps * 8 / 1_000_000.0;
        if (mbps >= 80) return new String[]{"4K remux ready", "good"};
        if (mbps >= 40) return new String[]{"4K ready", "good"};
        if (mbps >= 15) return new String[]{"1080p ready", "ok"};
        return new String[]{"Slow for HD", "bad"};
    }

    /** Router ping + jitter + loss -> how it feels for Moonlight streaming. */
    private static String[] lagVerdict(double ms, double jitter, double loss) {
        // Loss above 2 decides first, so even a 1 ms ping with loss 3 is rated bad; without loss,
        // 4 ms with 5 ms jitter fails the first tier on jitter and lands in the ok tier.
        if (loss > 2) return new String[]{"Packet loss", "bad"};
        if (ms <= 5 && jitter <= 3) return new String[]{"Great for Moonlight", "good"};
        if (ms <= 15 && jitter <= 8) return new String[]{"OK for Moonlight", "ok"};
        return new String[]{"Laggy for Moonlight", "bad"};
    }

    /** Internet ping -> a rough call on the WAN path (router latency is separate). */
    private static String[] netVerdict(double ms, double loss) {
        // Same loss rule as the router verdict; past it, a 90 ms ping lands in the middle tier.
        if (loss > 2) return new String[]{"Packet loss", "bad"};
        if (ms <= 60) return new String[]{"Internet ping fine", "good"};
        if (ms <= 120) return new String[]{"Internet ping high", "ok"};
        return new String[]{"Internet ping very high", "bad"};
    }

    private static double num(String s) {
        try {
            // Any parse failure, including a null field, yields -1, the same marker used for a
            // missing reading.
            return Double.parseDouble(s);
        } catch (Exception e) {
            return -1;
        }
    }

    /** "Today 12:41" for earlier today, otherwise "9 Jun 18:05". */
    private static String when(long millis) {
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Both checks are needed: the 24-hour test alone would call yesterday evening today, and
        // the day comparison confines it to the current calendar date in the default time zone.
        boolean today = System.currentTimeMillis() - millis < 86_400_000L
                && sameDay(millis);
        return today ? "Today " + time.format(new Date(millis))
                : new SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    private static boolean sameDay(long millis) {
        // Locale.US keeps the compared strings stable; only their equality matters here, not how
        // they display.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return day.format(new Date(millis)).equals(day.format(new Date()));
    }
}
