/*
 * Drives the Settings screen of MainActivity under Robolectric. Each test opens a section, changes
 * rows, and checks what follows on the main screen, the graph, the system panel, the service
 * starts and stops, and the saved history. open builds a fresh activity and keeps its controller,
 * so screen reads the current window even after a theme change recreates the activity.
 * Net.useBytes and the update check are reset before every test because both outlive a single
 * test.
 */
package com.elteren.netmonitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.elteren.netmonitor.data.History;
import com.elteren.netmonitor.data.Prefs;
import com.elteren.netmonitor.net.Net;
import com.elteren.netmonitor.ui.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** Settings: theme, graph & units, history & logs, reset & clear data (jobs 7, 8). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Robo.RealClock.class)
public class AppSettingsTest {

    /**
     * Kept as a field because the theme test needs controller.get() to return the recreated
     * activity, not the one first built.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        // Net.useBytes is static, so a value left by another test would change the units in the
        // texts asserted here.
        Net.useBytes = false;
        Prefs.setUpdateCheck(Robo.app(), false);
    }

    /**
     * The returned decor view belongs to the first activity instance; after a recreate only
     * screen() gives the new one.
     */
    private View open(String section) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        View screen = screen();
        Robo.press(screen, "Settings");
        Robo.press(screen, section);
        return screen;
    }

    /**
     * Read through the controller on each call, so it follows the activity across a recreate.
     */
    private View screen() {
        return controller.get().getWindow().getDecorView();
    }

    @Test
    public void themeChangeRecreatesTheScreenAndReopensSettings() {
        open("Look & colours");
        Activity before = controller.get();
        // Picking Light must recreate the activity, so controller.get() is a different object,
        // Ui.light is set, and the new screen shows the Settings rows (Theme) rather than the main
        // screen (Test speed & lag).
        Robo.choose(screen(), "Theme", "Light");
        Robo.idle(100);
        assertNotSame(before, controller.get());
        assertTrue(Ui.light);
        String shown = Robo.texts(screen());
        assertTrue(shown, shown.contains("Theme"));
        assertFalse(shown, shown.contains("Test speed & lag"));
    }

    @Test
    public void unitAndDetailsLineFollowTheRows() {
        View screen = open("Graph & units");
        Robo.choose(screen, "Speed unit", "MB/s");
        Robo.choose(screen, "Details line", "On");
        Robo.press(screen, "Done");
        Robo.idle(1200);
        String shown = Robo.texts(screen);
        // No traffic flows in this test, so the peak is zero, and with MB/s chosen it reads "0
        // KB/s"; the details line then names the test group, here Network.
        assertTrue(shown, shown.contains("Peak 0 KB/s"));
        assertTrue(shown, shown.contains("Test group: Network"));

        // Settings reopens on the same view, so the second change is checked without building a
        // new activity.
        Robo.press(screen, "Settings");
        Robo.choose(screen, "Details line", "Off");
        Robo.press(screen, "Done");
        assertFalse(Robo.texts(screen).contains("Test group"));
    }

    @Test
    public void graphRangeChosenHereIsTheOneTheGraphMarks() {
        View screen = open("Graph & units");
        Robo.choose(screen, "Graph range", "1 hour");
        Robo.press(screen, "Done");
        Robo.press(screen, "Full");
        // The range picked in Settings must be the selected button once Full shows the graph, and
        // 15 min must no longer be selected.
        assertTrue(Robo.find(screen, "1 hour").isSelected());
        assertFalse(Robo.find(screen, "15 min").isSelected());
    }

    @Test
    public void systemItemsSwitchALineOfTheSystemPanelOff() {
        View screen = open("Graph & units");
        // The row's value reads "6 of 12 on", and choosing it opens a multi-choice list; item 0 is
        // toggled and the positive button keeps the change.
        Robo.choose(screen, "System items", "6 of 12 on   ›");
        Robo.pick(0);   // RAM
        Robo.button(DialogInterface.BUTTON_POSITIVE);
        Robo.press(screen, "Done");
        Robo.press(screen, "Tests & history");
        // Item 3 of Tests & history is the system panel, which must still list Storage but no
        // longer RAM.
        Robo.pick(3);   // System info
        Robo.idle(300);
        String shown = Robo.texts(screen);
        assertTrue(shown, shown.contains("Storage "));
        assertFalse(shown, shown.contains("RAM "));
    }

    @Test
    public void historySwitchesStartAndStopTheService() {
        ShadowApplication app = shadowOf(Robo.app());
        View screen = open("History & logs");
        // Drains the service starts queued while opening, so later reads see only those caused by
        // the switches below.
        while (app.getNextStartedService() != null) { }

        Robo.choose(screen, "Speed history", "Off");
        // With speed history off the service is still started because the drop log is on; only
        // with both off is it stopped with no new start.
        assertNotNull("the drop log still needs it", app.getNextStartedService());
        Robo.choose(screen, "Drop log", "Off");
        assertNotNull(app.getNextStoppedService());
        assertNull(app.getNextStartedService());
        Robo.choose(screen, "Drop log", "On");
        assertNotNull(app.getNextStartedService());
    }

    @Test
    public void deletingAllDataEmptiesPastTestsAndHidesTheResults() {
        // One saved speed test, so there is something for Delete all data to remove.
        History.addSpeed(Robo.app(), "Network", 5_000_000, 1_000_000);
        View screen = open("Reset & clear data");
        Robo.press(screen, "Delete all data…");
        Robo.button(DialogInterface.BUTTON_POSITIVE);
        Robo.press(screen, "Done");
        // After deletion the results block with Download is gone, and the past-tests list (item 1)
        // reports that nothing is saved.
        assertFalse(Robo.texts(screen).contains("Download"));
        Robo.press(screen, "Tests & history");
        Robo.pick(1);   // Compare past tests
        Robo.idle(300);
        assertTrue(Robo.texts(screen).contains("No tests saved yet."));
    }
}
