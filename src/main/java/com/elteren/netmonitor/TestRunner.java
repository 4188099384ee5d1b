/*
 * Runs one test job at a time on a new thread, using a static compare-and-set flag that every
 * instance shares, so a background run and a run from a screen keep each other out. Each job gets
 * the network label and runs the tests. If the tests left figures behind, the job compares them
 * with the history first and only then adds them, so they are never compared with themselves.
 * Progress text goes through report, which stores it in the static status and posts it to the
 * Output on the main thread. The job's return value, the comparison text, is posted to finished
 * after the flag is cleared.
 */
package com.elteren.netmonitor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elteren.netmonitor.data.History;
import com.elteren.netmonitor.net.Net;
import com.elteren.netmonitor.net.Tests;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the speed and lag tests on a background thread, remembers the latest
 * status, saves the results and compares them with earlier ones. Only one
 * test runs at a time.
 */
final class TestRunner {
    /** True while a test is running, whichever sort it is. */
    private static final AtomicBoolean BUSY = new AtomicBoolean();

    /** The latest status message, kept across screens. */
    private static volatile String status = "";

    /** Output that ignores everything, for runs with no screen. */
    private static final Output NO_SCREEN = new Output() {
        public void progress(String message) { }
        public void finished(String message) { }
    };

    static boolean busy()   { return BUSY.get(); }

    static String status()  { return status; }

    /** Run the speed and lag tests one after the other, with no screen open. */
    static boolean runBothInBackground(Context context) {
        // Returns false without running if a test is already going; NO_SCREEN drops every message,
        // but status is still updated for any screen that opens later.
        return new TestRunner(context, NO_SCREEN).runBoth();
    }

    private final Context app;
    private final Output out;
    /**
     * Bound to the main looper, so Output callbacks run on the main thread whichever thread calls
     * report.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Tests.Progress progress = new Tests.Progress() {
        public void update(String message) {
            report(message);
        }
    };

    /** Where a test reports what it is doing — a screen, or nothing at all. */
    interface Output {
        /** Called on the main thread mid-test. */
        void progress(String message);

        /** Called on the main thread when the test finishes. */
        void finished(String message);
    }

    TestRunner(Context context, Output out) {
        this.app = context.getApplicationContext();
        this.out = out;
    }

    /** Run the speed test. False if a test is already running. */
    boolean runSpeed() {
        return start("Starting speed test…", new Job() {
            public String run(String net) {
                // A one-element array lets the helper hand back the comparison alongside its
                // report; it stays empty when nothing was recorded.
                String[] comparison = {""};
                report(speed(net, progress, comparison));
                return comparison[0];
            }
        });
    }

    /** Run the lag test. False if a test is already running. */
    boolean runLag() {
        return start("Starting lag test…", new Job() {
            public String run(String net) {
                String[] comparison = {""};
                report(lag(net, progress, comparison));
                return comparison[0];
            }
        });
    }

    /** Run both, one after the other. False if a test is already running. */
    boolean runBoth() {
        return start("Starting speed test (1 of 2)…", new Job() {
            public String run(String net) {
                String[] speedComparison = {""};
                String[] lagComparison = {""};

                // Final so the lag progress callback below can capture it; each lag message is
                // prefixed with the speed result so both stay on screen together.
                final String speed = speed(net, progress, speedComparison);
                report(speed + "\nNow testing lag (2 of 2)…");

                String lagResult = lag(net, new Tests.Progress() {
                    public void update(String message) {
                        report(speed + "\n" + message);
                    }
                }, lagComparison);

                report(speed + "\n" + lagResult);
                // Only the joined comparisons reach finished; the test reports themselves went out
                // through report.
                return joinComparisons(speedComparison[0], lagComparison[0]);
            }
        });
    }

    /** Put the two comparisons together, once only if they are the same. */
    static String joinComparisons(String speed, String lag) {
        // For example, speed "" and lag "x" gives "x", "a" and "a" gives "a", "a" and "" gives
        // "a", and "a" and "b" gives "a\nb".
        if (speed.isEmpty() || speed.equals(lag)) {
            return lag;
        }
        if (lag.isEmpty()) {
            return speed;
        }
        return speed + "\n" + lag;
    }

    /** Report on the main thread, and remember it as the latest status. */
    private void report(final String message) {
        status = message;
        handler.post(new Runnable() {
            public void run() {
                out.progress(message);
            }
        });
    }

    private boolean start(final String opening, final Job job) {
        // The atomic swap means two callers can never both start; the loser changes nothing and
        // gets false.
        if (!BUSY.compareAndSet(false, true)) {
            return false;
        }
        status = opening;
        // Called directly rather than posted, so this first message arrives on the caller's own
        // thread.
        out.progress(opening);

        new Thread(new Runnable() {
            public void run() {
                final String result;
                try {
                    result = job.run(Net.label(app));
                } finally {
                    BUSY.set(false);
                }
                handler.post(new Runnable() {
                    public void run() {
                        out.finished(result);
                    }
                });
            }
        }).start();
        return true;
    }

    /** Run the speed test and put it on the record. */
    private String speed(String net, Tests.Progress progress, String[] comparison) {
        String result = Tests.speed(progress);
        // A negative lastDown means no speed figures were produced, so nothing is compared or
        // saved.
        if (Tests.lastDown >= 0) {
            comparison[0] = History.compareSpeed(app, net, Tests.lastDown, Tests.lastUp);
            History.addSpeed(app, net, Tests.lastDown, Tests.lastUp);
        }
        return result;
    }

    /** Run the lag test and put it on the record. */
    private String lag(String net, Tests.Progress progress, String[] comparison) {
        String result = Tests.lag(app, progress);
        // Either lag figure is enough to record; the other may be passed to History as null.
        if (Tests.lastRouter != null || Tests.lastNet != null) {
            comparison[0] = History.compareLag(app, net, Tests.lastRouter, Tests.lastNet);
            History.addLag(app, net, Tests.lastRouter, Tests.lastNet);
        }
        return result;
    }

    private interface Job {
        /** Runs off the main thread. */
        String run(String net);
    }
}
