/*
 * Tests the main screen's cards, the Full side panel with its per-app data, system, drop and
 * past-test views, the results summary dialog, and the usage-access prompt. Two shadows answer the
 * per-app traffic query: StatsService returns a NetworkStats whose Stats shadow is filled from the
 * static wifi list for Wi-Fi queries, and Stats hands those rows out one bucket at a time. start
 * publishes a network-stats binder whose every call returns null, then clears wifi so rows from
 * one test don't leak into the next.
 */
package com.elteren.netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import com.elteren.netmonitor.data.DropLog;
import com.elteren.netmonitor.data.History;
import com.elteren.netmonitor.data.Prefs;
import com.elteren.netmonitor.net.Net;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The main screen, Simple / Full and the side panel, the results summary, usage access (jobs 1, 2, 5, 16). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Robo.RealClock.class, MonitorTest.Stats.class, MonitorTest.StatsService.class})
public class MonitorTest {

    /** The system's per-app traffic: Wi-Fi buckets of {uid, rx, tx}. */
    @Implements(value = NetworkStatsManager.class, isInAndroidSdk = false)
    public static class StatsService {
        /**
         * Static and read by every querySummary call; start clears it before each test.
         */
        static final List<long[]> wifi = new ArrayList<>();

        @Implementation
        protected NetworkStats querySummary(int type, String subscriber, long start, long end) {
            // Only Wi-Fi queries get the rows, and any other type yields an empty summary; buckets
            // receives its own copy, so draining it leaves wifi whole for the next query, such as
            // the Month view.
            NetworkStats stats = Shadow.newInstanceOf(NetworkStats.class);
            if (type == ConnectivityManager.TYPE_WIFI) ((Stats) Shadow.extract(stats)).buckets.addAll(wifi);
            return stats;
        }
    }

    @Implements(value = NetworkStats.class, isInAndroidSdk = false)
    public static class Stats {
        /**
         * Drained front to back by getNextBucket; once it is empty, hasNextBucket returns false.
         */
        final List<long[]> buckets = new ArrayList<>();

        @Implementation
        protected boolean hasNextBucket() {
            return !buckets.isEmpty();
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket b) {
            // Removes the first row and writes its uid, rx and tx into the bucket's private
            // fields; on an empty list this throws, so hasNextBucket must be checked first.
            long[] row = buckets.remove(0);
            ReflectionHelpers.setField(b, "mUid", (int) row[0]);
            ReflectionHelpers.setField(b, "mRxBytes", row[1]);
            ReflectionHelpers.setField(b, "mTxBytes", row[2]);
            return true;
        }

        @Implementation
        protected void close() {
        }
    }

    private View screen;

    @Before
    public void start() {
        // The system's network statistics service, which Robolectric doesn't publish; StatsService answers.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                (INetworkStatsService) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {INetworkStatsService.class}, (proxy, method, args) -> null));
        Net.useBytes = false;
        StatsService.wifi.clear();
        Prefs.setUpdateCheck(Robo.app(), false);
    }

    private void open() {
        screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    }

    private String shown() {
        return Robo.texts(screen);
    }

    @Test
    public void cardsShowTheRateWithPeakAndAverageAndTheFootnoteTheTotals() {
        // A 3,000 ms drop five seconds ago, which makes the footnote read "Drops today 1".
        DropLog.add(Robo.app(), System.currentTimeMillis() - 5000, 3000);
        open();
        Robo.press(screen, "Full");
        // 1,250,000 bytes a second down (10 Mb/s), a tenth of it up.
        Robo.flow(1_250_000, 62_500, 4000);
        // Up is 62,500 bytes a second × 8 = 500,000 b/s, shown as 500 kb/s, while down at 10 Mb/s
        // may round to 9 to 11.
        String shown = shown();
        assertTrue(shown, shown.matches("(?s).*Live download\n(9|10|11)\\.\\d Mb/s\nPeak (9|10|11)\\.\\d Mb/s\nAverage \\d+\\.\\d Mb/s\n.*"));
        assertTrue(shown, shown.matches("(?s).*Live upload\n\\d+ kb/s\n.*"));
        // The footnote puts no-break spaces between each arrow, number and unit.
        assertTrue(shown, shown.matches(
                "(?s).*Since the phone turned on\n↓\u00a0[\\d.]+\u00a0MB  ↑\u00a0[\\d.]+\u00a0KB   Drops today 1\n.*"));
    }

    @Test
    public void fullShowsThePanelAndEachPanelItsData() {
        // uid 1000 moves 3 MB down and 1 MB up, and this app 9 MB and 1 MB; the panel lists this
        // app as TV Monitor with 10.0 MB and uid 1000 as Android system with 4.0 MB, 14.0 MB in
        // all.
        StatsService.wifi.add(new long[] {1000, 3_000_000, 1_000_000});
        StatsService.wifi.add(new long[] {Process.myUid(), 9_000_000, 1_000_000});
        // 125,000 ms is 125 s, shown in the drops view as 2 min 5 s.
        DropLog.add(Robo.app(), System.currentTimeMillis() - 5000, 125_000);
        History.addSpeed(Robo.app(), "Network", 5_000_000, 1_000_000);
        open();
        // The side panel is absent until Full is pressed.
        assertFalse(shown().contains("Data by app"));
        Robo.press(screen, "Full");
        Robo.idle(300);
        assertTrue(shown(), shown().contains("Data by app\nToday\n7 days\nMonth\nTV Monitor\n10.0 MB\nAndroid system\n4.0 MB\n"));
        assertTrue(shown(), shown().contains("All apps today\n14.0 MB"));
        Robo.press(screen, "Month");
        Robo.idle(300);
        // The shadow ignores the start and end times, so the month total equals today's 14.0 MB.
        assertTrue(shown(), shown().contains("All apps this month\n14.0 MB"));

        Robo.press(screen, "Tests & history");
        // In the Tests & history list, item 3 is System, 2 is Internet drops, 1 is Past tests and
        // 0 is the summary dialog.
        Robo.pick(3);
        Robo.idle(300);
        assertTrue(shown(), shown().contains("System\n") && shown().contains("RAM "));
        Robo.press(screen, "Tests & history");
        Robo.pick(2);
        Robo.idle(300);
        assertTrue(shown(), shown().contains("Internet drops\n") && shown().contains("2 min 5 s"));
        Robo.press(screen, "Tests & history");
        Robo.pick(1);
        Robo.idle(300);
        assertTrue(shown(), shown().contains("Past tests\n") && shown().contains("Network"));
    }

    @Test
    public void summaryHoldsTheLatestTestsAndTodaysDrops() {
        History.addSpeed(Robo.app(), "Network", 5_000_000, 1_000_000);
        // A null router result is shown as "no reply"; the first two values appear as internet 12
        // ms and jitter 2 ms.
        History.addLag(Robo.app(), "Network", null, new double[] {12, 2, 0});
        DropLog.add(Robo.app(), System.currentTimeMillis() - 5000, 3000);
        open();
        Robo.press(screen, "Tests & history");
        Robo.pick(0);
        String summary = Robo.dialogText();
        // 5,000,000 × 8 = 40 Mb/s and 1,000,000 × 8 = 8 Mb/s, so the speeds passed to History are
        // in bytes a second.
        assertTrue(summary, summary.contains("download 40 Mb/s, upload 8 Mb/s"));
        assertTrue(summary, summary.contains("router no reply (jitter no reply), internet 12 ms (jitter 2 ms)"));
        assertTrue(summary, summary.contains("Internet drops today: 1"));
        Robo.button(DialogInterface.BUTTON_NEUTRAL);
        // After the neutral button the screen reports no sharing apps, as none are installed under
        // Robolectric.
        assertTrue(shown().contains("This phone has no sharing apps."));
    }

    @Test
    public void withoutUsageAccessTheFirstStartAsksOnceAndThePanelSaysHow() {
        // Usage stats are denied for this app, so the first start asks, and the positive button
        // opens the usage-access settings.
        shadowOf(Robo.app().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), Robo.app().getPackageName(), AppOpsManager.MODE_IGNORED);
        open();
        assertTrue(Robo.dialogText().contains("See data used by each app?"));
        Robo.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(Robo.app()).getNextStartedActivity().getAction());

        // A second activity must not ask again; the panel instead says usage access is needed.
        open();
        assertFalse("asked once only", ShadowDialog.getLatestDialog().isShowing());
        Robo.press(screen, "Full");
        Robo.idle(300);
        assertTrue(shown(), shown().contains("Needs \"Usage access\"."));
    }
}
