/*
 * Builds the live download and upload readouts and the speed graph panel, and drives them from a
 * one-second loop on the main thread. Each tick reads the byte counters from Net and turns the
 * change since the previous tick into a per-second rate. It then updates the peaks and running
 * totals, writes the text views and feeds the graph. The counter baseline, totals and sample count
 * are shared between start, resetSession and the tick. The graph shows LIVE in simple mode and the
 * saved Prefs range otherwise; non-live ranges are loaded from SpeedLog on a worker thread and
 * applied back through the handler.
 */
package com.elteren.netmonitor.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.netmonitor.data.Prefs;
import com.elteren.netmonitor.data.SpeedLog;
import com.elteren.netmonitor.net.Net;

/**
 * The live speed readout: the two big numbers with a "Peak / Average" line
 * beneath each, then the graph. Owns the tick loop that drives all of it.
 */
public final class SpeedDisplay {

    /** Below this the link is shown as idle. */
    private static final double IDLE_BPS = 1250.0;

    /** One tick per second. */
    private static final long TICK_MS = 1000;
    /**
     * Counted on samples, which resetSession zeroes, so reloads fall on the 10th, 20th and later
     * ticks after a reset.
     */
    private static final int HISTORY_REFRESH = 10;    // a sampled graph re-reads its history every ten ticks

    private final Context ctx;
    private final Ui ui;

    private final TextView downTv, downSub;
    private final TextView upTv, upSub;
    private final LinearLayout cards;

    private final View rangeRow;
    private final Button[] rangeChips;
    private final GraphView graph;
    private final LinearLayout graphCard;

    private TickListener listener;

    /**
     * Bound to the main looper, so the tick and the posted graph results both run on the UI
     * thread, where the views may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counter values and clock time from the previous tick or baseline; each tick measures against
     * them and then replaces them.
     */
    private long lastRx, lastTx, lastT;
    private double sumUp, peakUp, sumDown, peakDown;
    private int samples;
    private boolean simple = true;

    public SpeedDisplay(Context context, Ui host) {
        this.ctx = context;
        this.ui = host;

        downTv  = Ui.steadyDigits(host.text("--", host.compact ? 30f : 22f, Ui.TEXT, true));
        upTv    = Ui.steadyDigits(host.text("--", host.compact ? 30f : 22f, Ui.TEXT, true));
        downSub = Ui.steadyDigits(host.text("", 13f, Ui.MUTED, false));
        upSub   = Ui.steadyDigits(host.text("", 13f, Ui.MUTED, false));

        cards = host.row();
        cards.setPadding(host.dp(4), 0, host.dp(4), host.dp(2));
        LinearLayout down = host.column();
        LinearLayout up = host.column();
        down.addView(host.marked(Ui.ACCENT, "Live download"));
        down.addView(downTv);
        down.addView(downSub);
        up.addView(host.marked(Ui.UP, "Live upload"));
        up.addView(upTv);
        up.addView(upSub);
        cards.addView(down, host.weight(1, host.dp(12), LinearLayout.LayoutParams.WRAP_CONTENT));
        cards.addView(up, host.weight(1, 0, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Chips are made in enum order, so chip i matches ordinal i, which refresh relies on when
        // it picks the selected chip.
        Prefs.GraphRange[] ranges = Prefs.GraphRange.values();
        rangeChips = new Button[ranges.length];
        for (int i = 0; i < ranges.length; i++) {
            final Prefs.GraphRange range = ranges[i];
            rangeChips[i] = host.tab(range.label(), new Runnable() {
                @Override public void run() { setRange(range); }
            });
        }
        rangeRow = host.tabRow(rangeChips);
        if (host.compact) rangeRow.setTranslationX(-host.dp(11));

        graph = new GraphView(context);
        graph.setBackgroundColor(Color.TRANSPARENT);
        graphCard = host.card(host.cardHeader(host.text("Speed over time", 16f, Ui.TEXT, true),
                rangeRow, host.compact));
        graphCard.addView(graph, host.fill(8));

        // Must run after graph is created because it clears the graph; it also takes the first
        // counter baseline.
        resetSession();
    }

    /** The row holding the download and upload cards. */
    public View cards() { return cards; }

    /** The whole graph panel: its own heading row, then the plot under it. */
    public LinearLayout graphCard() { return graphCard; }

    public void setTickListener(TickListener tickListener) { this.listener = tickListener; }

    /** Called on every tick with the sample count and the current byte counters. */
    public interface TickListener {
        void onTick(int ticks, long rx, long tx);
    }

    private static void live(TextView tv, double bytesPerSecond) {
        // Rates under IDLE_BPS show "Idle" in the muted colour instead of a number: 900 shows
        // Idle, while 5000 shows Net.rate(5000).
        boolean idle = bytesPerSecond < IDLE_BPS;
        tv.setText(idle ? "Idle" : Net.rate(bytesPerSecond));
        tv.setTextColor(idle ? Ui.MUTED : Ui.TEXT);
    }

    /**
     * Only called from the tick after samples has been incremented, so the division is by at least
     * 1; compact mode puts peak and average on two lines.
     */
    private String summary(double peak, double sum) {
        return "Peak " + Net.rate(peak) + (ui.compact ? "\n" : "      ")
                + "Average " + Net.rate(sum / samples);
    }

    /** Start the tick loop, taking a fresh baseline for the counters. */
    public void start() {
        lastRx = Net.rx();
        lastTx = Net.tx();
        lastT = SystemClock.elapsedRealtime();
        // Removing any pending tick first keeps a second start from running two loops. The fresh
        // baseline means the first tick counts only traffic since start, not the time spent
        // stopped.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        // Cancels only the pending tick and keeps totals, peaks and samples, so a later start
        // carries on with the same averages.
        handler.removeCallbacks(tick);
    }

    /** Everything from zero again: baseline, totals, peaks and the graph. */
    public void resetSession() {
        // Leaves the tick loop alone; a running loop keeps going and measures from this new
        // baseline.
        lastRx = Net.rx();
        lastTx = Net.tx();
        lastT = SystemClock.elapsedRealtime();
        sumUp = 0; peakUp = 0; sumDown = 0; peakDown = 0; samples = 0;
        graph.clear();
    }

    public void setSimple(boolean isSimple) {
        simple = isSimple;
        // Simple mode hides the range chips, and range() then reports LIVE whatever range is
        // saved.
        rangeRow.setVisibility(isSimple ? View.GONE : View.VISIBLE);
        refresh();
    }

    /** Highlight the saved range and redraw the graph. */
    public void refresh() {
        int current = Prefs.graphRange(ctx).ordinal();
        for (int i = 0; i < rangeChips.length; i++) rangeChips[i].setSelected(i == current);
        refreshGraph();
    }

    private Prefs.GraphRange range() {
        return simple ? Prefs.GraphRange.LIVE : Prefs.graphRange(ctx);
    }

    private void setRange(Prefs.GraphRange range) {
        Prefs.setGraphRange(ctx, range);
        refresh();
    }

    /** The sampled series, off the main thread — views only change on the UI thread. */
    private void refreshGraph() {
        final Prefs.GraphRange range = range();
        if (range == Prefs.GraphRange.LIVE) {
            graph.showLive();
            return;
        }
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                final SpeedLog.Series series = SpeedLog.get(app, range.ordinal());
                final String info = Prefs.speedHistory(app)
                        ? SpeedLog.stats(series) : "Speed history is off (Settings)";
                handler.post(new Runnable() {
                    @Override public void run() {
                        if (range() == range)             // the user may have moved on
                            graph.showSeries(series, info);
                    }
                });
            }
        }).start();
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            long now = SystemClock.elapsedRealtime();
            long rx = Net.rx(), tx = Net.tx();
            // Elapsed time is floored at 0.2 s, so a tick right after a baseline can't divide by
            // almost zero: 5000 bytes over 50 ms counts as 25000 per second, not 100000. A counter
            // that drops gives 0 rather than a negative rate.
            double dt = Math.max(0.2, (now - lastT) / 1000.0);
            double down = Math.max(0, rx - lastRx) / dt;     // bytes per second
            double up = Math.max(0, tx - lastTx) / dt;
            lastRx = rx; lastTx = tx; lastT = now;
            peakDown = Math.max(peakDown, down); sumDown += down;
            peakUp = Math.max(peakUp, up); sumUp += up; samples++;
            live(downTv, down);
            live(upTv, up);
            downSub.setText(summary(peakDown, sumDown));
            upSub.setText(summary(peakUp, sumUp));
            graph.add(down, up);
            // While a non-live range is showing, it is reloaded from history on every
            // HISTORY_REFRESH-th sample.
            if (samples % HISTORY_REFRESH == 0
                    && range() != Prefs.GraphRange.LIVE)
                refreshGraph();
            // The listener gets the counters just read, and a sample count that already includes
            // this tick.
            if (listener != null) listener.onTick(samples, rx, tx);
            // Rescheduled only at the end, so each tick runs about TICK_MS after the previous one
            // finished; stop cancels this pending post.
            handler.postDelayed(this, TICK_MS);
        }
    };
}
