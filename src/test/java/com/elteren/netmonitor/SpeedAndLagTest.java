/*
 * Runs speed and lag tests from MainActivity against a WebStandIn server started for each test on
 * the port from the netmonitor.speed system property. Each test presses a button or picks from the
 * Tests & history list. Then finish() waits for TestRunner to stop being busy, plus a short idle
 * so the results reach the screen. History is cleared before every test, so History.latest sees
 * only this test's records.
 */
package com.elteren.netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.elteren.netmonitor.data.History;
import com.elteren.netmonitor.data.Prefs;
import com.elteren.netmonitor.net.Net;
import com.elteren.netmonitor.stubs.WebStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URI;

/** The speed & lag test from the main screen, against the speed-test stand-in (job 4). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Robo.RealClock.class)
public class SpeedAndLagTest {

    private WebStandIn web;
    private Activity main;
    private final Context app = Robo.app();

    @Before
    public void start() throws Exception {
        web = new WebStandIn(URI.create(System.getProperty("netmonitor.speed")).getPort());
        Net.useBytes = false;
        Prefs.setUpdateCheck(app, false);
        // Cleared so the latest-record lookups see only what this test saves.
        History.clear(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        web.stop();
    }

    private View screen() {
        return main.getWindow().getDecorView();
    }

    /** Waits for the running test to end and its results to reach the screen. */
    private void finish() {
        // Waits up to 60 s of real time, then 300 ms more so the results are drawn.
        Robo.until(60, () -> !TestRunner.busy());
        Robo.idle(300);
    }

    @Test
    public void speedAndLagRunToTheResultsStripAndCompareNetworks() throws Exception {
        Robo.press(screen(), "Test speed & lag");
        Robo.until(10, () -> Robo.texts(screen()).contains("Testing download…"));
        // A second press while the first run is going must show a notice instead of starting
        // another run.
        Robo.press(screen(), "Test speed & lag");
        assertTrue(Robo.texts(screen()).contains("A test is already running"));
        finish();

        String shown = Robo.texts(screen());
        // The result strip shows whole Mb/s values, one text per line.
        assertTrue(shown, shown.matches("(?s).*Download\n\\d+ Mb/s\nUpload\n\\d+ Mb/s\n.*"));
        assertTrue(shown, shown.matches("(?s).*Internet ping\n\\d+ ms\njitter \\d+ ms\n.*"));
        assertTrue(shown, shown.contains("4K remux ready\nInternet ping fine"));
        // The lag record for the default network. Field 5 must parse as a number no lower than
        // zero.
        String[] lag = History.latest(app, "L", "Network");
        assertNotNull(History.latest(app, "S", "Network"));
        assertTrue("internet ping saved", Double.parseDouble(lag[5]) >= 0);

        // Without an address, the only active network is cable, so the next run is saved under
        // "Cable" and compared with the earlier "Network" run.
        Robo.cable(null);
        Robo.press(screen(), "Test speed & lag");
        finish();
        assertNotNull(History.latest(app, "S", "Cable"));
        assertTrue(Robo.texts(screen()), Robo.texts(screen()).contains("vs Network"));
    }

    @Test
    public void speedOnlyAndLagOnlyRunOneTest() {
        Robo.press(screen(), "Tests & history");
        // List item 4 runs the speed test only.
        Robo.pick(4);
        finish();
        assertNotNull(History.latest(app, "S", "Network"));
        assertNull(History.latest(app, "L", "Network"));

        History.clear(app);
        Robo.press(screen(), "Tests & history");
        // List item 5 runs the lag test only.
        Robo.pick(5);
        finish();
        assertNull(History.latest(app, "S", "Network"));
        assertNotNull(History.latest(app, "L", "Network"));
    }

    @Test
    public void speedTestWithoutItsServerFailsAndSavesNothing() {
        // Stopping the server before the run means the speed test cannot reach it.
        web.stop();
        Robo.press(screen(), "Tests & history");
        Robo.pick(4);
        finish();
        assertTrue(Robo.texts(screen()).contains("Speed test failed: couldn't reach the test server."));
        assertNull(History.latest(app, "S", "Network"));
        // A failed run leaves Tests.lastDown at -1, checked exactly with delta 0.
        assertEquals(-1, com.elteren.netmonitor.net.Tests.lastDown, 0);
    }
}
