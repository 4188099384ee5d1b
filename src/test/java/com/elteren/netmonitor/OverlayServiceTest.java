/*
 * Starts OverlayService under Robolectric and feeds it traffic through Robo.flow. The tests check
 * the floating box's text, tier and visibility, the saved drag position, the status-bar
 * notification title on a phone and on a TV, and the drop records written when the network
 * callback reports a loss and then a return. overlayOn grants overlay drawing, turns the overlay
 * on, clears the static appMainShowing flag and zeroes Live's private static count by reflection,
 * because these statics outlive a test. Tests that need the service without the box turn the
 * overlay off again before start.
 */
package com.elteren.netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.elteren.netmonitor.data.DropLog;
import com.elteren.netmonitor.data.Prefs;
import com.elteren.netmonitor.net.Net;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The speed box over other apps, the status-bar speed and the drop log (jobs 9, 10, 11). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Robo.RealClock.class)
public class OverlayServiceTest {

    private final Context app = Robo.app();

    @Before
    public void overlayOn() {
        ShadowSettings.setCanDrawOverlays(true);
        Prefs.setOverlayOn(app, true);
        OverlayService.appMainShowing = false;
        Net.useBytes = false;
        // count is private and static, so it is zeroed by reflection before each test.
        ReflectionHelpers.setStaticField(Live.class, "count", 0);
    }

    private static void start() {
        // Each call creates and starts a new service instance.
        Robolectric.buildService(OverlayService.class).create().startCommand(0, 1);
    }

    private static ShadowConnectivityManager network() {
        return shadowOf(Robo.app().getSystemService(ConnectivityManager.class));
    }

    @Test
    public void boxTextAndTierFollowTheRate() {
        start();
        Robo.flow(0, 0, 1500);
        // The tier label is padded to six characters ("idle" plus two spaces, "4K" plus four), so
        // the arrow always starts at the same column.
        assertTrue(Robo.box().getText().toString(), Robo.box().getText().toString().matches("idle  ↓ +0 kb/s"));
        Robo.flow(125_000, 0, 1500);                 // 1 Mb/s
        assertTrue(Robo.box().getText().toString().startsWith("low "));
        Robo.flow(1_500_000, 0, 1500);               // 12 Mb/s
        assertTrue(Robo.box().getText().toString().startsWith("HD "));
        Robo.flow(5_000_000, 100_000, 1500);         // 40 Mb/s
        assertTrue(Robo.box().getText().toString(), Robo.box().getText().toString().matches("4K    ↓ +[\\d.]+ Mb/s"));

        // A slow stretch: twenty seconds at 2 Mb/s, under HD.
        ReflectionHelpers.setStaticField(Live.class, "count", 0);
        // count is zeroed again so that the twenty slow samples added next are the only ones in
        // Live.
        for (int i = 0; i < 20; i++) Live.add(250_000, 0, true, true);
        Robo.flow(250_000, 0, 1500);
        assertTrue(Robo.box().getText().toString().startsWith("⚠ SLOW"));

        // With the default network inactive the box counts the outage: after 2,200 ms it shows 1
        // or 2 s, and once the network is back it reports the 1 to 3 s it was down.
        network().setDefaultNetworkActive(false);
        Robo.flow(0, 0, 2200);
        assertTrue(Robo.box().getText().toString(), Robo.box().getText().toString().matches("⚠ No internet  [12] s"));
        network().setDefaultNetworkActive(true);
        Robo.flow(0, 0, 1200);
        assertTrue(Robo.box().getText().toString(), Robo.box().getText().toString().matches("✓ Back online \\(was down [123] s\\)"));
    }

    @Test
    public void problemsOnlyHidesTheBoxWhileAllIsFine() {
        Prefs.setOverlayShow(app, Prefs.OverlayShow.PROBLEMS_ONLY);
        start();
        // PROBLEMS_ONLY keeps the box GONE at a healthy 12 Mb/s and makes it VISIBLE once the
        // network is down.
        Robo.flow(1_500_000, 0, 1500);
        assertEquals(View.GONE, Robo.box().getVisibility());
        network().setDefaultNetworkActive(false);
        Robo.flow(0, 0, 1200);
        assertEquals(View.VISIBLE, Robo.box().getVisibility());
    }

    @Test
    public void aDragSavesTheSpot() {
        Prefs.setOverlayDrag(app, true);
        start();
        Robo.idle(1200);
        long t = SystemClock.uptimeMillis();
        // Down at (50, 50), move to (150, 250), then up: after the up the saved spot must match
        // the window's x and y, with y above 0.
        Robo.box().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        Robo.box().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 250, 0));
        Robo.box().dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 150, 250, 0));
        int[] spot = Prefs.draggedPosition(app);
        assertNotNull(spot);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) Robo.box().getLayoutParams();
        assertEquals(spot[0], lp.x);
        assertEquals(spot[1], lp.y);
        assertTrue(spot[1] > 0);
    }

    @Test
    public void statusBarSpeedPostsTheRates() {
        // With the overlay off, only the status notification carries the speed: 1,250,000 bytes a
        // second reads as about 10 Mb/s and 125,000 as about 1 Mb/s, so the pattern allows 0.9 to
        // 1.x.
        Prefs.setOverlayOn(app, false);
        Prefs.setStatusSpeed(app, true);
        start();
        Robo.flow(1_250_000, 125_000, 2500);
        String title = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1)
                .extras.getString("android.title");
        assertTrue(title, title.matches("↓ (9|10|11)\\.\\d Mb/s     ↑ (0\\.9|1\\.\\d) Mb/s"));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void statusBarSpeedIsNotOnATv() {
        Robo.tv();
        Prefs.setOverlayOn(app, false);
        Prefs.setStatusSpeed(app, true);
        start();
        Robo.flow(1_250_000, 125_000, 2500);
        // On a TV the title stays the plain running notice and carries no rates.
        assertEquals("TV Monitor is running", shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(1).extras.getString("android.title"));
    }

    @Test
    public void dropLogRecordsAnOutageFromLostToAvailable() {
        Prefs.setOverlayOn(app, false);
        start();
        // The callback the service registered is driven directly instead of changing the network
        // state.
        ConnectivityManager.NetworkCallback cb = network().getNetworkCallbacks().iterator().next();
        cb.onLost(null);
        Robo.idle(1100);
        // A loss alone, even after 1,100 ms, writes no record; the drop is written on onAvailable
        // and lasts about 1 s.
        assertEquals(0, DropLog.countToday(app));
        cb.onAvailable(null);
        assertEquals(1, DropLog.countToday(app));
        assertTrue(DropLog.text(app, 5), DropLog.text(app, 5).contains("1 s"));
    }
}
