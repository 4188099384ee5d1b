/*
 * Runs a one-second sampling loop on the main thread that reads receive and transmit byte
 * counters, turns their deltas into per-second rates and feeds them to Live, the speed history
 * and, when enabled, the status-bar notification and the floating overlay. wanted and sync decide
 * from preferences whether the service should run at all. onStartCommand goes foreground first,
 * then re-applies the overlay, drop-log callback and phone server settings, and starts the loop
 * only once. The overlay is a single TextView kept attached to the WindowManager and restyled,
 * resized, shown or hidden in place each tick. Its touch listener moves it and stores where it was
 * dropped.
 */
package com.elteren.netmonitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.elteren.netmonitor.data.Device;
import com.elteren.netmonitor.data.DropLog;
import com.elteren.netmonitor.data.Prefs;
import com.elteren.netmonitor.data.SpeedLog;
import com.elteren.netmonitor.data.Sys;
import com.elteren.netmonitor.net.Net;

/** Foreground service: the system-wide speed watchdog. Samples throughput once per second, shows a
 *  draggable overlay, drives the status-bar speed, logs dropouts and serves the meter to the phone. */
public class OverlayService extends Service {

    /**
     * Channel id for the minimal keep-alive notification used when the status-bar speed is off.
     */
    private static final String CH = "overlay";
    /**
     * Channel id for the per-second speed notification; both kinds post under notification id 1,
     * so the speed notice replaces the starter notice in place.
     */
    private static final String CH_SPEED = "speed";

    /** The app's main window is in front; the overlay stays hidden meanwhile. */
    static volatile boolean appMainShowing;
    /** The overlay view is currently attached to the window manager. */
    static volatile boolean overlayShowing;

    /** The service is up exactly when something needs its loop. */
    public static boolean wanted(Context c) {
        // Any one of the drop log, history, phone view or status-bar options makes the service
        // needed; the overlay counts only when overlay permission is actually granted, so a
        // missing permission does not keep an idle service alive.
        return Prefs.dropLog(c) || Prefs.speedHistory(c) || Prefs.phoneView(c) || statusSpeedOn(c)
                || (Prefs.overlayOn(c) && Settings.canDrawOverlays(c));
    }

    /** The status-bar speed option, with Android TV carved out: a TV box has no status bar to show
     *  it in, so asking for it on one is no reason to keep the service alive. */
    private static boolean statusSpeedOn(Context c) {
        return Prefs.statusSpeed(c) && !Device.isTv(c);
    }

    /**
     * Starts or stops the service to match wanted; call it after any preference change. Starting
     * an already running service is harmless because onStartCommand re-applies settings and guards
     * the loop with looping.
     */
    public static void sync(Context c) {
        Intent i = new Intent(c, OverlayService.class);
        // Starting can throw when a background start is not allowed; the failure is swallowed and
        // the service stays in whatever state it was.
        try {
            if (wanted(c)) c.startForegroundService(i);
            else c.stopService(i);
        } catch (Exception e) { /* not allowed right now */ }
    }

    /**
     * Main-looper handler: the sampling loop, the network callback and every view update run on
     * the UI thread, so the overlay fields need no locking.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private WindowManager wm;
    private WindowManager.LayoutParams lp;
    private TextView view;
    private GradientDrawable bg;
    private ConnectivityManager cm;
    private ConnectivityManager.NetworkCallback cb;
    private PowerManager pm;

    /**
     * Counter values and elapsed-realtime timestamp from the previous tick, seeded in
     * onStartCommand so the first tick measures a real interval.
     */
    private long lastRx, lastTx, lastT;
    /**
     * Elapsed-realtime start of the current offline stretch as seen by the overlay, 0 while
     * online.
     */
    private long offSince;
    /**
     * Elapsed time until which the overlay stays visible in PROBLEMS_ONLY mode.
     */
    private long problemUntil;
    /**
     * Ensures only one copy of loop is ever posted, even when onStartCommand runs repeatedly.
     */
    private boolean looping;
    private boolean dragging;
    /** True on an Android TV box: there the overlay can't be dragged and keeps no remembered position. */
    private boolean tv;
    /**
     * backUntil and backMsg hold the latched back-online banner, shown for 8 s after a recovery.
     */
    private long backUntil;
    private String backMsg = "";

    /** Start of the current outage as seen by the network callback, 0 while online. */
    private volatile long lostAt;

    private final Runnable loop = new Runnable() {
        @Override public void run() {
            long now = SystemClock.elapsedRealtime();
            long rx = Net.rx(), tx = Net.tx();
            // Clamping the interval to at least 0.2 s keeps an early tick from inflating the rate:
            // 500 bytes over 0.05 s counts as 2500 B/s, not 10000 B/s.
            double secs = Math.max(0.2, (now - lastT) / 1000.0);
            /* max(0,…) guards against the counters being reset. */
            double down = Math.max(0, rx - lastRx) / secs;
            double up   = Math.max(0, tx - lastTx) / secs;
            lastRx = rx; lastTx = tx; lastT = now;

            // Missing managers count as awake and online, so sampling still runs.
            boolean awake = (pm == null || pm.isInteractive());
            boolean net;
            // A null active network marks the tick as offline; an exception is treated as online
            // rather than raising a false outage.
            try { net = (cm == null) || cm.getActiveNetwork() != null; } catch (Exception e) { net = true; }
            Live.add(down, up, awake, net);

            // With the screen off Live still receives the sample, but history, overlay and status
            // notification are skipped.
            if (awake) {
                if (Prefs.speedHistory(OverlayService.this))
                    SpeedLog.sample(OverlayService.this, System.currentTimeMillis(), down, up);
                if (view != null) updateOverlay(now);
                if (!tv && Prefs.statusSpeed(OverlayService.this)) {
                    try {
                        // Reposting under id 1 replaces the foreground notification with fresh
                        // figures each second.
                        getSystemService(NotificationManager.class).notify(1, speedNotification(down, up));
                    } catch (Exception ignore) {}
                }
            }
            // Rescheduling at the end makes the period one second plus the tick's own work;
            // onDestroy removes the pending callback.
            h.postDelayed(this, 1000);
        }
    };

    /**
     * Not a bound service; clients only start and stop it.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not duplicate it, so doing this on every
        // start is harmless.
        nm.createNotificationChannel(new NotificationChannel(CH, "TV Monitor", NotificationManager.IMPORTANCE_MIN));
        /* A second channel for the status-bar speed, kept separate from the keep-alive notice so the
         * user can set each one independently. setShowBadge(false): it's a constant background
         * readout, so it should not put a count-badge on the app icon. */
        NotificationChannel ch = new NotificationChannel(CH_SPEED, "Live speed in status bar",
                NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);

        // a starter notification is needed to go foreground — the live speed right away if it's on
        Notification n = statusSpeedOn(this)
                ? speedNotification(0, 0)
                : new Notification.Builder(this, CH)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle("TV Monitor is running").build();
        // API 34 and later take a foreground service type, here special use; older versions use
        // the untyped call.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, n);
        }

        // startForeground above must still run before stopping, because the service was started
        // with startForegroundService.
        if (!wanted(this)) {           // opened the app but turned everything off — don't leave it running
            PhoneServer.stop();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Settings are re-read on every start, so preference changes made in the app take effect
        // through sync.
        tv = Device.isTv(this);
        Net.useBytes = Prefs.megabytes(this);
        if (cm == null) cm = getSystemService(ConnectivityManager.class);
        if (pm == null) pm = getSystemService(PowerManager.class);

        // Each apply step both adds and removes its feature according to the current preferences.
        applyOverlay();
        applyLog();
        PhoneServer.sync(this);

        if (!looping) {
            looping = true;
            // Seeding the baseline here keeps the first tick from counting everything the counters
            // held before the service started as one second of traffic.
            lastRx = Net.rx(); lastTx = Net.tx(); lastT = SystemClock.elapsedRealtime();
            h.post(loop);
        }
        return START_STICKY;
    }

    /** The arrow → speed line notification and the icon beside it.
     *  The icon is a rendered bitmap because a status-bar icon may only carry an image, never text. */
    private Notification speedNotification(double down, double up) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across ticks instead of
        // creating a new one each second.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        /* setOnlyAlertOnce: the notification is re-posted every second, and each tick must arrive as
         * a quiet update rather than a fresh alert. */
        return new Notification.Builder(this, CH_SPEED)
                .setSmallIcon(Icon.createWithBitmap(speedIcon(down)))
                .setContentTitle("↓ " + Net.rate(down) + "     ↑ " + Net.rate(up))
                .setContentText("Tap to open TV Monitor")
                .setContentIntent(open)
                .setOngoing(true)                // a utility readout — it must not be swiped away
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                /* Keep it on the lock screen too. */
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();
    }

    /** The little status-bar icon: the rate as a short number with its unit, drawn white at 96px. */
    private static Bitmap speedIcon(double bps) {
        /* Two lines — value over unit — so each line is short enough for a legible size. */
        String[] vu = Net.rate(bps).split(" ");
        // The rate string splits at spaces, so "3.2 MB/s" gives value "3.2" and unit "MB/s";
        // without a space the unit is empty, and any further tokens are dropped.
        String value = vu[0], unit = vu.length > 1 ? vu[1] : "";
        int W = 96; int pad = 2;
        Bitmap b = Bitmap.createBitmap(W, W, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        /* Start big and shrink only if the string would overhang the tile. */
        float size = 66;
        p.setTextSize(size);
        // The value shrinks one unit at a time but stops at 20, so a very long value may still
        // overhang; baseline 58 leaves room for the unit line at 93 in the 96-px tile.
        while (p.measureText(value) > W - pad && size > 20) { size -= 1; p.setTextSize(size); }
        c.drawText(value, W / 2f, 58, p);

        /* The unit sits below, shrunk separately until it fits the tile's width. */
        p.setTextSize(30);
        while (p.measureText(unit) > W - pad) p.setTextSize(p.getTextSize() - 1);
        c.drawText(unit, W / 2f, 93, p);
        return b;
    }

    /**
     * Converts density-independent pixels to pixels: 24 dp on a density-2.0 screen gives 48 px.
     */
    private float dp(float d) { return d * getResources().getDisplayMetrics().density; }

    /**
     * Brings the overlay in line with preferences: removes it when unwanted, builds and attaches
     * it on first need, otherwise restyles it and re-applies the window params.
     */
    private void applyOverlay() {
        /* Mid-drag, reapplying layout params would make the view snap; let the drag finish first. */
        if (dragging && view != null) return;
        boolean want = Prefs.overlayOn(this) && Settings.canDrawOverlays(this);
        if (wm == null) wm = getSystemService(WindowManager.class);

        // Losing the overlay permission also lands here and detaches the view.
        if (!want) { removeOverlay(); return; }

        if (view == null) {
            view = new TextView(this);
            view.setTextColor(Color.WHITE);
            view.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            view.setSingleLine(true);
            view.setGravity(Gravity.CENTER);
            bg = new GradientDrawable();
            bg.setColor(Color.argb(170, 0, 0, 0));
            view.setBackground(bg);
            style();
            // The listener is attached only when dragging is allowed, matching the touch flags
            // params sets.
            view.setOnTouchListener(draggable() ? dragger : null);

            // params reads the view size for clamping; a view not yet laid out reports 0, so its
            // dp fallbacks apply.
            lp = params();
            curW = -1; lineW = 0;                            // force a fresh measure
            try {
                // If adding fails, view is reset to null so the next applyOverlay tries again from
                // scratch.
                wm.addView(view, lp);
            } catch (Exception e) {
                view = null;
                return;
            }
            overlayShowing = true;
            /* Starts hidden when it should only show on problems. */
            if (Prefs.overlayShow(this) == Prefs.OverlayShow.PROBLEMS_ONLY) view.setVisibility(View.GONE);
        } else {
            style();
            view.setOnTouchListener(draggable() ? dragger : null);
            lp = params();
            curW = -1; lineW = 0;                            // size for the new text/size
            try { wm.updateViewLayout(view, lp); } catch (Exception ignore) {}
        }
    }

    /* ---- In-place overlay updates ------------------------------------------------------------------
     * The overlay is not removed and re-added each tick; one view is updated in place with
     * updateViewLayout. The window width follows the measured text; while dragging it never shrinks. */

    private int curW = -1;   // window width currently requested (text plus horizontal padding)
    private int lineW = 0;   // width of the last steady line

    /** message: the text is shown at least as wide as the last steady line, instead of
     *  replacing the remembered width. */
    private void setTextAndFit(String text, boolean message) {
        view.setText(text);
        // Width is the measured text plus both paddings plus a 4-px margin, rounded up: text
        // measuring 120.3 px with 20 px padding per side gives 121 + 40 + 4 = 165.
        int line = (int) Math.ceil(view.getPaint().measureText(text)) + view.getPaddingLeft() + view.getPaddingRight() + 4;
        if (message) {
            // An outage or back-online message keeps at least the steady width, so the box does
            // not shrink when a status line briefly replaces the speeds.
            line  = Math.max(line, lineW);
        } else {
            lineW = line;                        // a steady line follows its own size, both ways
        }
        /* While dragging, never shrink the window below its current width. */
        int width = dragging ? Math.max(line, curW) : line;
        // The window is relaid out only when the width actually changes, not every second.
        if (width != curW && lp != null) {
            curW = width;
            lp.width = width;
            try { wm.updateViewLayout(view, lp); } catch (Exception ignore) {}
        }
    }

    private void style() {  // size/padding from the chosen OverlaySize
        // Padding and corner radius scale with the text size: at 14 sp on density 2.0, horizontal
        // padding is 23 px, vertical 9 px and the radius 16.8 px.
        int sp = Prefs.overlaySize(this).sp;
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        int ph = (int) dp(sp * 0.85f), pv = (int) dp(sp * 0.35f);
        view.setPadding(ph, pv, ph, pv);
        bg.setCornerRadius(dp(sp * 0.6f));
    }

    /**
     * TV boxes never get dragging, whatever the preference says.
     */
    private boolean draggable() { return !tv && Prefs.overlayDrag(this); }

    private WindowManager.LayoutParams params() {
        /* Never focusable; it passes taps through unless dragging is enabled, in which case it takes
         * touches on itself and lets the rest through. */
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                  | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // FLAG_NOT_TOUCH_MODAL lets touches outside the box reach the windows below;
        // FLAG_NOT_TOUCHABLE sends every touch through.
        flags |= draggable() ? WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                             : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flags, PixelFormat.TRANSLUCENT);

        /* A remembered dropped spot wins over the nine-position grid; it is clamped to the screen. */
        int[] spot = tv ? null : Prefs.draggedPosition(this);
        if (spot != null) {
            p.gravity = Gravity.TOP | Gravity.START;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Before layout the view's size is unknown, so 160 by 40 dp is used for clamping.
            int w = view != null && view.getWidth() > 0 ? view.getWidth() : (int) dp(160);
            int h = view != null && view.getHeight() > 0 ? view.getHeight() : (int) dp(40);
            // Clamping keeps a saved spot on screen after rotation: a saved x of 1900 on a
            // 1080-px-wide screen with a 300-px box becomes 780.
            p.x = Math.max(0, Math.min(spot[0], dm.widthPixels - w));
            p.y = Math.max(0, Math.min(spot[1], dm.heightPixels - h));
            return p;
        }

        Prefs.OverlayPosition pos = Prefs.overlayPosition(this);
        // Row 0 is top, 1 centre and anything else bottom; columns likewise map to start, centre
        // and end.
        int row = pos.row(), col = pos.column();
        int g = Gravity.NO_GRAVITY;
        g |= (row == 0) ? Gravity.TOP : (row == 1) ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM;
        g |= (col == 0) ? Gravity.START : (col == 1) ? Gravity.CENTER_HORIZONTAL : Gravity.END;
        p.gravity = g;
        // Centred axes get no offset; edges are inset 24 dp horizontally and 20 dp vertically.
        p.x = (col == 1) ? 0 : (int) dp(24);
        p.y = (row == 1) ? 0 : (int) dp(20);
        return p;
    }

    private void removeOverlay() {
        // Clearing dragging here keeps a drag that was cut off with the view from blocking a later
        // applyOverlay.
        if (view != null) try { wm.removeView(view); } catch (Exception ignore) {}
        view = null;
        dragging = false;
        overlayShowing = false;
    }

    /** Draw the box for `level` (0 idle, 1 slow, 2 hd, 3 4k, 4 back online). BoxStyle dresses it,
     *  ColourMode tints it, the overlay size scales its rim. */
    private void paint(int level) {
        Prefs.BoxStyle st  = Prefs.boxStyle(this);
        Prefs.ColourMode cm = Prefs.colourMode(this);
        // idle, or colour turned off: a neutral grey box
        boolean idle   = level == 0 || cm == Prefs.ColourMode.OFF;
        // Levels 0, 3 and 4 all look up the UHD_4K colour; for level 0 it goes unused because idle
        // overrides it.
        Prefs.SpeedColour sc = Prefs.colour(this,
                level == 1 ? Prefs.SpeedLevel.SLOW : level == 2 ? Prefs.SpeedLevel.HD : Prefs.SpeedLevel.UHD_4K);
        int[] textRgb   = idle ? new int[]{150, 150, 150} : sc.bright();
        // In outline mode the colour moves to the rim and the fill stays black.
        boolean stroke  = cm == Prefs.ColourMode.OUTLINE && !idle;
        int[] fillRgb   = idle || stroke ? new int[]{0, 0, 0} : sc.fill();
        // quiet marks boxes that carry no fill colour, which the styles below draw fainter or
        // darker.
        boolean quiet   = idle || stroke;
        bg.setStroke(0, 0);                      // reset; the framed styles re-add their own rim below

        int a = 255;
        int text;
        switch (st) {
            case SEE_THROUGH:
                // Fill alpha of 70 or 115 keeps the see-through box faint while the text stays
                // nearly opaque.
                a = quiet ? 70 : 115;
                text = Color.argb(225, 255, 255, 255);
                break;
            case SOLID:
                text = Color.WHITE;
                if (quiet) fillRgb = new int[]{30, 30, 30};
                break;
            case HIGH_CONTRAST:                  // full fill + white stroke
                text = Color.WHITE;
                bg.setStroke((int) dp(Prefs.overlaySize(this) == Prefs.OverlaySize.TINY ? 1 : 2), Color.WHITE);
                break;
            case PURE_BLACK:                     // black fill, the colour carried by the text
                fillRgb = new int[]{0, 0, 0};
                // With colour off, non-idle text is light grey so it still stands apart from the
                // dimmer idle grey.
                text = cm == Prefs.ColourMode.OFF && level != 0
                        ? Color.rgb(220, 220, 220)
                        : Color.rgb(textRgb[0], textRgb[1], textRgb[2]);
                break;
            default:
                text = Color.WHITE;
                a = quiet ? 170 : 200;
                break;
        }

        /* Outline mode: the speed colour goes on the rim instead of the fill. */
        if (stroke) {
            bg.setStroke((int) dp(Prefs.overlaySize(this) == Prefs.OverlaySize.TINY ? 2 : 3),
                    Color.rgb(textRgb[0], textRgb[1], textRgb[2]));
        }
        // Alpha applies to the fill only; the text colour is set separately.
        bg.setColor(Color.argb(a, fillRgb[0], fillRgb[1], fillRgb[2]));
        view.setTextColor(text);
    }

    private void updateOverlay(long now) {
        int hd4k = Prefs.uhd4kSpeed(this);
        int hd   = Prefs.hdSpeed(this);

        boolean online;
        // Same online test as the loop, repeated so the overlay reacts on this very tick.
        try { online = cm == null || cm.getActiveNetwork() != null; } catch (Exception e) { online = true; }
        /* Start the outage clock on the first offline tick. */
        if (!online && offSince == 0) offSince = now;
        /* Latch "back online" on the leading edge and show it for 8 s. */
        if (online && offSince != 0) { backMsg = "Back online (was down " + Math.max(1, (now - offSince) / 1000) + " s)"; backUntil = now + 8000; offSince = 0; }

        // Index 0 drives the tier, converted from bytes per second to megabits (2,500,000 B/s
        // gives 20 Mb/s); indices 1 and 2 feed the download and upload figures.
        double[] recent = Live.recent(10);
        double mbps = recent[0] * 8 / 1e6;
        // Slowness is judged only while online, so an outage shows as no internet rather than
        // SLOW.
        boolean slow = online && Live.slow(hd);

        String text;
        int status;                                      // 0 idle, 1 slow, 2 hd, 3 4k, 4 back online
        if (!online) {
            // Seconds offline, counted from offSince as set on this or an earlier tick.
            long s = (now - offSince) / 1000;
            text = "\u26a0 No internet  " + s + " s";
            status = 1;
        } else if (now < backUntil) {
            text = "\u2713 " + backMsg;
            status = 4;
        } else {
            String top;
            // Tiers compare megabits against the user thresholds: with HD at 5 and 4K at 25, 12
            // Mb/s shows HD; below 0.3 counts as idle, and both low and idle use grey level 0.
            if (mbps >= hd4k) { top = "4K";  status = 3; }
            else if (mbps >= hd) { top = "HD"; status = 2; }
            else if (mbps >= 0.3) { top = "low"; status = 0; }
            else { top = "idle"; status = 0; }
            // A slow verdict from Live overrides whatever tier the recent average reached.
            if (slow) { top = "\u26a0 SLOW"; status = 1; }

            StringBuilder line = new StringBuilder();
            if (Sys.on(this, Sys.OV_TAG)) line.append(String.format("%-4s", top)); // tier tag; pad keeps block width steady
            if (Sys.on(this, Sys.OV_DOWN)) {
                // Two spaces separate sections only once something has already been appended.
                line.append(line.length() == 0 ? "" : "  ");
                line.append("↓ ").append(steady(Net.rate(recent[1]), 9));
            }
            if (Sys.on(this, Sys.OV_UP)) {
                line.append(line.length() == 0 ? "" : "  ");
                line.append("↑ ").append(steady(Net.rate(recent[2]), 9));
            }
            String built = line.append(Sys.overlayExtra(this)).toString();
            // When every section is off and no extra text exists, the tier word alone is shown.
            text = built.isEmpty() ? top : built;
        }

        /* Latch a problem, and keep it latched 5 s after it clears. */
        if (!online || now < backUntil || slow) problemUntil = now + 5000;

        /* Hidden while the app's main window is in front. */
        boolean show = (Prefs.overlayShow(this) == Prefs.OverlayShow.ALWAYS || now < problemUntil)
                && !appMainShowing;

        /* Show/hide in place through the view's visibility. */
        if (!show) {
            // Visibility is set only when it changes, avoiding needless relayouts each tick.
            if (view.getVisibility() != View.GONE) view.setVisibility(View.GONE);
            return;
        }
        if (view.getVisibility() != View.VISIBLE) view.setVisibility(View.VISIBLE);
        paint(status);
        // Outage and back-online lines are fitted as messages, so they never shrink below the last
        // speed line.
        setTextAndFit(text, !online || now < backUntil);
    }

    /** Pad to a fixed width so the ↓/↑ block keeps its size and letters don't re-space every second. */
    private String steady(String s, int w) {
        // Left-pads with spaces to w characters; strings of length w or more come back unchanged,
        // so "1.2 MB/s" at width 9 gains one leading space.
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < w; i++) sb.append(' ');
        return sb + s;
    }

    /** A toast for a drop or recovery; skipped while the overlay is showing. */
    private void alert(String msg) {
        // Toasts appear only while no overlay view exists.
        if (view != null) return;
        try { Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show(); } catch (Exception ignore) {}
    }

    private void applyLog() {
        // Registers at most one callback; turning the option off unregisters it and forgets any
        // open outage.
        if (Prefs.dropLog(this) && cb == null) {
            cb = new ConnectivityManager.NetworkCallback() {
                @Override public void onLost(Network network) {
                    // Only the first loss of an outage is recorded, and only while the screen is
                    // interactive, so drops during sleep are neither logged nor toasted.
                    if (lostAt != 0 || !pm.isInteractive()) return;
                    lostAt = System.currentTimeMillis();
                    alert("⚠ TV Monitor: no internet");
                }
                @Override public void onAvailable(Network network) {
                    // Reading lostAt once and clearing it before logging gives each outage at most
                    // one DropLog entry even if onAvailable fires repeatedly.
                    long s = lostAt;
                    if (s == 0) return;
                    lostAt = 0;
                    // Duration is in wall-clock milliseconds; the toast rounds it down to seconds
                    // but shows at least 1.
                    long dur = System.currentTimeMillis() - s;
                    DropLog.add(OverlayService.this, s, dur);
                    alert("✓ TV Monitor: internet back (was down " + Math.max(1, dur / 1000) + " s)");
                }
            };
            // Passing h delivers the callbacks on the main thread, alongside the loop.
            try { cm.registerDefaultNetworkCallback(cb, h); }
            catch (Exception e) { cb = null; } // registration refused → no outages, no crash
        } else if (!Prefs.dropLog(this) && cb != null) {
            try { cm.unregisterNetworkCallback(cb); } catch (Exception ignore) {}
            cb = null;
            lostAt = 0;
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation can end a drag without ACTION_UP, so dragging is cleared to let applyOverlay
        // proceed.
        dragging = false;
        /* Re-seat the view against the new screen bounds so it stays on-screen. */
        if (view != null && !tv) applyOverlay();
    }

    @Override public void onDestroy() {
        // Stopping the loop first means no tick touches the overlay after it is removed.
        h.removeCallbacks(loop); looping = false;
        PhoneServer.stop();
        removeOverlay();
        if (cb != null) try { cm.unregisterNetworkCallback(cb); } catch (Exception ignore) {}
        cb = null;
        super.onDestroy();
    }

    /* Drag the overlay to any spot (honoured by params() above). Touch only arrives once
     * FLAG_NOT_TOUCHABLE is cleared, which params() does when dragging is enabled. */
    private final View.OnTouchListener dragger = new View.OnTouchListener() {
        // sx, sy hold the window origin at touch-down and tx, ty the raw finger position, so each
        // move is an offset from the start rather than an accumulated step.
        private int sx, sy; private float tx, ty;
        @Override public boolean onTouch(View v, MotionEvent e) {
            if (lp == null) return false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = true;
                    /* Convert the measured on-screen origin into explicit top/start gravity so the
                     * drag moves from where the view actually is. */
                    int[] loc = new int[2];
                    v.getLocationOnScreen(loc);
                    // Switching to TOP|START with absolute coordinates lets moves and the saved
                    // spot use plain screen pixels, whatever grid position was in use before.
                    lp.gravity = Gravity.TOP | Gravity.START;
                    lp.x = sx = loc[0]; lp.y = sy = loc[1];
                    tx = e.getRawX(); ty = e.getRawY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // The origin is clamped to keep the whole box on screen: dragging 500 px right
                    // from x 700 on a 1080-px screen with a 300-px box stops at 780.
                    lp.x = Math.max(0, Math.min(dm.widthPixels - v.getWidth(), sx + Math.round(e.getRawX() - tx)));
                    lp.y = Math.max(0, Math.min(dm.heightPixels - v.getHeight(), sy + Math.round(e.getRawY() - ty)));
                    try { wm.updateViewLayout(v, lp); } catch (Exception ignore) {}
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    // The final spot is saved on release, and params uses it the next time the
                    // layout is applied.
                    Prefs.setDraggedPosition(OverlayService.this, lp.x, lp.y);
                    return true;
            }
            return false;
        }
    };
}
