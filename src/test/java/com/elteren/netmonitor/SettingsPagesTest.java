/*
 * Exercises the settings pages through the real MainActivity. Each row is chosen by its label and
 * option text, and each test checks both the saved preference and its visible effect, such as
 * orientation, window flags, a permission request or the overlay box. Overlay changes reach
 * OverlayService only as service-start intents, so deliver() replays each queued intent into one
 * Robolectric service. Robo.flow then advances time while raising the traffic totals, so the box
 * has a speed to show.
 */
package com.elteren.netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.elteren.netmonitor.data.Prefs;
import com.elteren.netmonitor.net.Net;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** Settings: the phone & tablet page, the overlay page and look & colours (jobs 6, 7). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Robo.RealClock.class)
public class SettingsPagesTest {

    private Activity main;
    private View screen;
    /**
     * Created on the first delivered intent and reused for every later one.
     */
    private ServiceController<OverlayService> service;

    @Before
    public void start() {
        // Static state is set before the activity is built, so each test starts the same way
        // whatever ran before it.
        Net.useBytes = false;
        OverlayService.appMainShowing = false;
        ReflectionHelpers.setStaticField(Live.class, "count", 0);
        Prefs.setUpdateCheck(Robo.app(), false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = main.getWindow().getDecorView();
        // Every test begins on the Settings page.
        Robo.press(screen, "Settings");
    }

    /** The host's part: each start the app asks for reaches the running service. */
    private void deliver() {
        Intent i;
        // Drains the queue of started services. The first intent creates the service, and the
        // later ones arrive as further starts on the same instance.
        while ((i = shadowOf(Robo.app()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(OverlayService.class, i).create();
            service.startCommand(0, 1);
        }
    }

    @Test
    public void phoneAndTabletRowsSaveAndApply() {
        Robo.choose(screen, "Screen rotation", "Auto-rotate");
        // Auto-rotate asks for FULL_USER orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, main.getRequestedOrientation());
        Robo.choose(screen, "Keep screen on", "On");
        // Checks that the keep-on bit is set in the window's flags.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Robo.choose(screen, "Data by app counts", "Wi-Fi & cable");
        assertEquals(Prefs.DataNetworks.WIFI, Prefs.dataNetworks(main));
        Robo.choose(screen, "Drag the overlay", "On");
        assertTrue(Prefs.overlayDrag(main));

        Robo.choose(screen, "Speed in status bar", "On");
        assertTrue(Prefs.statusSpeed(main));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The request code 71 and the notification permission are both checked, along with the
        // hint text on the page.
        assertEquals(71, asked.requestCode);
        assertEquals("android.permission.POST_NOTIFICATIONS", asked.requestedPermissions[0]);
        assertTrue(Robo.texts(screen).contains("Choose Allow so the speed can show in the status bar."));
    }

    @Test
    public void overlayWithoutThePermissionAsksForItAndSavesNothing() {
        // Without the draw-over-apps permission, turning the overlay on must save nothing and open
        // the permission screen.
        ShadowSettings.setCanDrawOverlays(false);
        Robo.press(screen, "Overlay");
        Robo.choose(screen, "Speed overlay", "On");
        assertFalse(Prefs.overlayOn(main));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(Robo.app()).getNextStartedActivity().getAction());
        assertTrue(Robo.texts(screen).contains("Turn on \"Allow display over other apps\" for TV Monitor"));
    }

    @Test
    public void overlayAndColourRowsChangeTheBox() {
        ShadowSettings.setCanDrawOverlays(true);
        Robo.press(screen, "Overlay");
        Robo.choose(screen, "Speed overlay", "On");
        deliver();
        // 1.2 s with no traffic, so the box shows its idle text.
        Robo.flow(0, 0, 1200);
        assertTrue(Robo.box().getText().toString().startsWith("idle"));

        Robo.choose(screen, "Position", "Top right   ›");
        // The service sees the new position only after deliver().
        Robo.pick(0);   // Top left
        deliver();
        assertEquals(Gravity.TOP | Gravity.START, ((WindowManager.LayoutParams) Robo.box().getLayoutParams()).gravity);
        Robo.choose(screen, "Size", "XL");
        deliver();
        // XL is 30 sp, so the expected size is 30 × scaledDensity pixels, for example 30 px at
        // density 1, with a 0.5 px tolerance.
        assertEquals(30 * main.getResources().getDisplayMetrics().scaledDensity, Robo.box().getTextSize(), 0.5);

        // Look & colours: HD from 3 Mb/s, shown in blue.
        Robo.press(screen, "Look & colours");
        // Sets the HD threshold to 3 Mb/s.
        Robo.choose(screen, "HD from", "3");
        Robo.choose(screen, "Colours", "Green / Amber / Red   ›");
        Robo.pick(1);   // HD
        // Picks Blue for the HD level, then the negative button closes the dialog in front.
        Robo.pick(3);   // Blue
        Robo.button(DialogInterface.BUTTON_NEGATIVE);
        deliver();
        // 625,000 bytes a second × 8 is 5,000,000 bits a second, which is above the 3 Mb/s HD
        // threshold, so the box should show HD.
        Robo.flow(625_000, 0, 1500);   // 5 Mb/s
        assertTrue(Robo.box().getText().toString(), Robo.box().getText().toString().startsWith("HD"));
        int blue = 0xC8195ABE;   // the blue fill, at the dark style's alpha
        assertEquals(blue, ((GradientDrawable) Robo.box().getBackground()).getColor().getDefaultColor());

        Robo.choose(screen, "Box style", "Dark   ›");
        // The style is applied only after deliver(), and flow lets the box redraw with it.
        Robo.pick(4);   // Pure black: the colour moves to the text
        deliver();
        Robo.flow(625_000, 0, 1200);
        // The blue now colours the text.
        assertEquals(0xFF64A0FF, Robo.box().getCurrentTextColor());
        // The fill is no longer the blue it was before.
        assertNotEquals(blue, ((GradientDrawable) Robo.box().getBackground()).getColor().getDefaultColor());
    }
}
