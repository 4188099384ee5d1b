/*
 * Checks the heading the graph draws over its 15-minute range, first after the overlay service has
 * sampled a steady download and then with speed history turned off. graph finds the GraphView by a
 * depth-first walk of the view tree, and heading selects the range, then reads the graph's private
 * series and info fields by reflection. SpeedLog is cleared before each test so samples from an
 * earlier test can't raise the peak.
 */
package com.elteren.netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.elteren.netmonitor.data.Prefs;
import com.elteren.netmonitor.data.SpeedLog;
import com.elteren.netmonitor.net.Net;
import com.elteren.netmonitor.ui.GraphView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The graph's history ranges, fed by the service's sampling (job 3). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Robo.RealClock.class)
public class GraphHistoryTest {

    @Before
    public void start() {
        Net.useBytes = false;
        SpeedLog.clear(Robo.app());
        Prefs.setUpdateCheck(Robo.app(), false);
    }

    /**
     * Depth-first search that returns the first GraphView found, or null when the tree holds none.
     */
    private static GraphView graph(View v) {
        if (v instanceof GraphView) return (GraphView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GraphView g = graph(((ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        }
        return null;
    }

    /** The heading the graph draws over the series it shows. */
    private static String heading(View screen) {
        Robo.press(screen, "15 min");
        Robo.idle(300);
        SpeedLog.Series shown = ReflectionHelpers.getField(graph(screen), "series");
        // Confirms the 15-minute series is really the one shown before its heading is read.
        assertTrue(shown != null && shown.caption.equals("last 15 min"));
        return ReflectionHelpers.getField(graph(screen), "info");
    }

    @Test
    public void fifteenMinutesShowsWhatTheServiceSampled() {
        // The started service samples traffic; the loop feeds 1,250,000 bytes a second (10 Mb/s)
        // until SpeedLog.get(app, 1) reports a peak of at least 1,000,000, or until 25 seconds of
        // real time have passed.
        Robolectric.buildService(OverlayService.class).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 25_000;
        while (SpeedLog.get(Robo.app(), 1).peak < 1_000_000 && System.currentTimeMillis() < end) {
            Robo.flow(1_250_000, 0, 500);
        }
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Robo.press(screen, "Full");
        String info = heading(screen);
        // The peak may round from 9 to 11 Mb/s, and since nothing was uploaded the used-up figure
        // is 0 KB.
        assertTrue(info, info.matches("Busiest ↓ [\\d.]+ Mb/s     Peak ↓ (9|10|11)\\.\\d Mb/s     Used ↓ [\\d.]+ MB ↑ 0 KB"));
    }

    @Test
    public void withSpeedHistoryOffTheRangeSaysSo() {
        Prefs.setSpeedHistory(Robo.app(), false);
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Robo.press(screen, "Full");
        // With history off the heading is a fixed hint instead of figures.
        assertEquals("Speed history is off (Settings)", heading(screen));
    }
}
