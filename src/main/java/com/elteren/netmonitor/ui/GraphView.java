/*
 * Draws a rolling chart of download and upload rates, from one of two sources: a 120-slot ring
 * buffer filled by add(), or a recorded SpeedLog.Series set through showSeries(). add() writes at
 * head and advances it, and at() maps an oldest-first index back into the ring. onDraw uses the
 * series whenever it is non-null and the ring otherwise. Each draw recomputes the vertical scale
 * from the largest sample, rounds it with niceStep so three gridlines land on tidy values, and
 * converts it back to bytes per second so samples can be divided by it directly. showLive and
 * showSeries only swap the source, and the ring keeps filling while a series is shown.
 */
package com.elteren.netmonitor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.elteren.netmonitor.data.Device;
import com.elteren.netmonitor.data.SpeedLog;
import com.elteren.netmonitor.net.Net;

/** Live rolling graph: 120 samples (2 minutes) of download (filled) + upload line. */
public class GraphView extends View {
    private static final int SAMPLES = 120;
    private final float[] down = new float[SAMPLES];
    private final float[] up = new float[SAMPLES];
    /**
     * head is the next slot to write. count stops growing at SAMPLES, so once the ring is full the
     * oldest sample sits at head.
     */
    private int head = 0, count = 0;                 // ring buffer

    private final Paint downP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint upP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barP = new Paint();
    private final Paint upBarP = new Paint();
    private final Paint gridP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint baseP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density;

    // Optional overrides (session history) — null means show the live ring buffer.
    private SpeedLog.Series series;
    private String info = "";

    public GraphView(Context c) {
        super(c);
        density = getResources().getDisplayMetrics().density;
        downP.setColor(Ui.ACCENT);
        downP.setStyle(Paint.Style.STROKE);
        downP.setStrokeWidth(2.5f * density);
        downP.setStrokeJoin(Paint.Join.ROUND);
        // Alpha 40 of 255 gives a faint area under the download line.
        fillP.setColor(withAlpha(Ui.ACCENT, 40));
        fillP.setStyle(Paint.Style.FILL);
        upP.setColor(Ui.UP);
        upP.setStyle(Paint.Style.STROKE);
        upP.setStrokeWidth(2f * density);
        upP.setStrokeJoin(Paint.Join.ROUND);
        barP.setColor(withAlpha(Ui.ACCENT, 200));
        upBarP.setColor(withAlpha(Ui.UP, 220));
        gridP.setColor(withAlpha(Ui.TEXT, 28));
        gridP.setStrokeWidth(1f * density);
        baseP.setColor(withAlpha(Ui.TEXT, 60));
        baseP.setStrokeWidth(1f * density);
        textP.setColor(Ui.MUTED);
        textP.setTextSize(12f * density);
    }

    /** Append a sample (bytes/s). */
    public void add(double downBps, double upBps) {
        down[head] = (float) downBps;
        up[head] = (float) upBps;
        // Wraps from 119 back to 0, so once the ring is full each new sample overwrites the
        // oldest.
        head = (head + 1) % SAMPLES;
        if (count < SAMPLES) count++;
        // samples are always stored; redraw only while the live buffer is shown
        if (series == null) invalidate();
    }

    /**
     * Only the indices reset. Old values stay in the arrays, but at() never reaches them while
     * count is 0.
     */
    public void clear() {
        head = 0;
        count = 0;
        invalidate();
    }

    /** Show the live ring buffer again. */
    public void showLive() {
        series = null;
        info = "";
        invalidate();
    }

    /** Show a recorded history instead of the live buffer. */
    public void showSeries(SpeedLog.Series s, String infoText) {
        series = s;
        info = infoText;
        invalidate();
    }

    /**
     * Adding SAMPLES keeps the dividend non-negative, since head - count can be as low as -120.
     * Example: head 5, count 120, i 0 gives (5 - 120 + 0 + 120) % 120 = 5, the oldest slot.
     */
    private float at(float[] buf, int i) {
        // i = 0..count-1, oldest first
        return buf[(head - count + i + SAMPLES) % SAMPLES];
    }

    private static double toUnits(double bytesPerSecond) {                       // chart numbers depend on the unit setting
        // Converts bytes/s to megabytes or megabits per second depending on Net.useBytes, and
        // fromUnits is the exact inverse. Example: 125000 B/s in bit mode gives 1.0.
        return (Net.useBytes ? bytesPerSecond : bytesPerSecond * 8) / 1e6;
    }

    private static double fromUnits(double v) {
        return Net.useBytes ? v * 1e6 : v * 1e6 / 8;
    }

    private static final int GRID_LINES = 3;                          // gridlines + the maximum label

    /**
     * Example: maxNeeded 10.08 gives rough 3.36, pow 1 and f 3.36, which rounds up to 5, so the
     * step is 5 and the top gridline is 15. The 125000 floor in onDraw keeps maxNeeded positive,
     * so log10 never sees zero.
     */
    private static double niceStep(double maxNeeded) {                // a tidy value / GRID_LINES so labels aren't random
        double rough = maxNeeded / GRID_LINES;
        double pow = Math.pow(10, Math.floor(Math.log10(rough)));
        double f = rough / pow;
        double nice = f <= 1 ? 1 : f <= 2 ? 2 : f <= 2.5 ? 2.5 : f <= 5 ? 5 : 10;
        return nice * pow;
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        float pad = 6 * density;
        float labelSize = textP.getTextSize();
        // bottom time axis line + padding
        float axisY = h - labelSize - 1.5f * pad;
        float labelY = h - 0.5f * pad;
        // room above the top gridline for the info heading
        float top = pad + labelSize + 4f * density;

        // scale: nice-rounded step so the axis labels read as tidy values
        double maxSpeed = 125000;                                    // floor = 1 Mb/s so empty charts stay flat
        // Reads series.up and series.has with the indices of series.down, so those arrays must be
        // at least as long as down. Slots without data still count toward the maximum.
        if (series != null) {
            for (int i = 0; i < series.down.length; i++) maxSpeed = Math.max(maxSpeed, Math.max(series.down[i], series.up[i]));
        } else {
            for (int i = 0; i < count; i++) maxSpeed = Math.max(maxSpeed, Math.max(at(down, i), at(up, i)));
        }
        // The 1.05 headroom keeps the peak just below the top gridline. A 9.6 Mb/s peak becomes
        // 10.08, giving step 5 and a scale of 15 Mb/s, which is 1,875,000 B/s.
        double step = niceStep(toUnits(maxSpeed) * 1.05);
        float scale = (float) fromUnits(step * GRID_LINES);

        // horizontal gridlines at even tidy steps, the top one being the max label
        for (int s = 1; s <= GRID_LINES; s++) {
            // s == GRID_LINES lands exactly on top, and s == 1 is the lowest line above the axis.
            float gy = axisY - s * (axisY - top) / GRID_LINES;
            c.drawLine(0, gy, w, gy, gridP);
        }
        // bottom axis line
        c.drawLine(0, axisY, w, axisY, baseP);

        // x-axis labels: start time on the left, "now" on the right
        String leftLabel = series != null ? series.caption : "2 min ago";
        c.drawText(leftLabel, 0, labelY, textP);
        if (series == null) {
            String nowLabel = "now";
            c.drawText(nowLabel, w - textP.measureText(nowLabel), labelY, textP);
        }

        if (series != null) {                                                    // recorded session, one bar per sample
            int n = series.down.length;
            // With no recorded samples, a centred hint is drawn instead of bars.
            if (series.filled == 0) {
                String hint = "Collecting… history is recorded while the " + Device.noun(getContext()) + " is on.";
                c.drawText(hint, (w - textP.measureText(hint)) / 2f, top + (axisY - top) / 2f, textP);
            } else {
                // Each bar is one pixel narrower than its slot to leave a gap, but never less than
                // 1 px. The upload bar covers the middle half of the slot over the download bar.
                float bw = (float) w / n;
                for (int i = 0; i < n; i++) {
                    if (!series.has[i]) continue;
                    float x = i * bw;
                    float bh = (float) (series.down[i] / scale) * (axisY - top);
                    c.drawRect(x, axisY - bh, x + Math.max(1, bw - 1), axisY, barP);
                    float ubh = (float) (series.up[i] / scale) * (axisY - top);
                    c.drawRect(x + bw * 0.25f, axisY - ubh, x + Math.max(1, bw * 0.75f), axisY, upBarP);
                }
            }
        } else if (count >= 2) {
            // Spacing is fixed for a full 120-sample ring, so the newest point is always at the
            // right edge and a partly filled ring grows in from the right. With count 2, startX is
            // w - dx.
            float dx = (float) w / (SAMPLES - 1);
            float startX = w - (count - 1) * dx;

            // filled download area
            path.reset();
            path.moveTo(startX, axisY);
            for (int i = 0; i < count; i++) {
                float x = startX + i * dx;
                float y = axisY - (at(down, i) / scale) * (axisY - top);
                path.lineTo(x, y);
            }
            // Dropping back to the axis before close() turns the line into a fillable area.
            path.lineTo(startX + (count - 1) * dx, axisY);
            path.close();
            c.drawPath(path, fillP);

            // upload line
            path.reset();
            // Upload is stroked before the download line, so download stays on top where they
            // cross.
            for (int i = 0; i < count; i++) {
                float x = startX + i * dx;
                float y = axisY - (at(up, i) / scale) * (axisY - top);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            c.drawPath(path, upP);
            // download line on top of fill
            path.reset();
            for (int i = 0; i < count; i++) {
                float x = startX + i * dx;
                float y = axisY - (at(down, i) / scale) * (axisY - top);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            c.drawPath(path, downP);
        }

        // y-scale labels along the left edge, one per gridline (only the top one on tiny graphs)
        float labelGap = 4f * density;
        float topLabelW = 0;
        // When gridlines are closer than 1.8 label heights, only the top label (s = 3) is drawn so
        // labels don't overlap.
        int firstLabel = (axisY - top) / GRID_LINES < 1.8f * labelSize ? GRID_LINES : 1;
        for (int s = firstLabel; s <= GRID_LINES; s++) {
            // Removing ".0 " makes whole values read without a trailing decimal.
            String lbl = Net.rate(fromUnits(step * s)).replace(".0 ", " ");
            c.drawText(lbl, 0, axisY - s * (axisY - top) / GRID_LINES - labelGap, textP);
            // This top label is at the left edge, at about the height of the info heading, so its
            // width limits the room for that heading.
            if (s == GRID_LINES) topLabelW = textP.measureText(lbl);   // width of the top label
        }
        // session info heading: flush right near the top, fitted so it never runs into the labels
        if (info != null && info.length() > 0) {
            float iw = textP.measureText(info);
            float infoY = top - labelGap;
            float iStart = w - iw;
            float gap = 3 * pad;
            // Three cases: the heading fits at full width, it fits after squeezing to no less than
            // 40% of the view, or it moves below the top gridline.
            if (topLabelW + gap <= iStart) {
                c.drawText(info, iStart, infoY, textP);
            } else if (w - topLabelW - gap > w * 0.4f) {
                // headroom exists between the labels and the info: compress only the width (scaleX),
                // so the text keeps its height and never runs into the scale labels
                float avail = w - topLabelW - gap;
                c.save();
                // Scaling about (w, infoY) pins the right end at w. Text drawn from w - iw
                // therefore ends at w and starts at w - avail.
                c.scale(avail / iw, 1f, w, infoY);
                c.drawText(info, iStart, infoY, textP);
                c.restore();
            } else {
                // graph too tight: drop the heading to the empty band below gridline 1
                float downY = top + labelSize + 2f * density;
                // Shrinks only when the text is wider than the whole view, pivoting on the right
                // edge.
                float scaleX = Math.min(1f, w / iw);                       // never wider than the screen
                c.save();
                c.scale(scaleX, 1f, w, downY);
                c.drawText(info, w - iw, downY, textP);
                c.restore();
            }
        }
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the top byte of the ARGB colour and keeps its RGB bits.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }
}
