/*
 * Opens MainActivity in Full mode on the default phone configuration and on a television
 * configuration, and checks the texts that differ between them: the device named in the totals
 * footnote and, on a TV, a Phone row in Settings. Each test first resets Net.useBytes and turns
 * off the update check.
 */
package com.elteren.netmonitor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.elteren.netmonitor.data.Prefs;
import com.elteren.netmonitor.net.Net;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The main screen on a phone and on a TV (jobs 1 and the start). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Robo.RealClock.class)
public class MainActivityTest {

    @Before
    public void reset() {
        Net.useBytes = false;
        Prefs.setUpdateCheck(Robo.app(), false);
    }

    private static View screen(Activity a) {
        return a.getWindow().getDecorView();
    }

    @Test
    public void phoneShowsTheCompactLayout() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robo.press(screen(a), "Full");
        // Runs 1,500 ms of queued work so the cards are filled before their texts are read.
        Robo.idle(1500);
        String shown = Robo.texts(screen(a));
        assertTrue(shown, shown.contains("TV Monitor"));
        assertTrue(shown, shown.contains("Live download"));
        assertTrue(shown, shown.contains("Since the phone turned on"));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void tvShowsTheWideLayoutAndThePhoneSection() {
        // Robo.tv is called before the activity is built, so the activity is created in TV mode.
        Robo.tv();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robo.press(screen(a), "Full");
        Robo.idle(1500);
        String shown = Robo.texts(screen(a));
        assertTrue(shown, shown.contains("Since the TV turned on"));
        Robo.press(screen(a), "Settings");
        Robo.find(screen(a), "Phone");
    }
}
