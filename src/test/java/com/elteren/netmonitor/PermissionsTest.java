/*
 * Tests the Permissions row in Settings on a TV, where the app grants itself overlay and usage
 * access through ADB on local port 5555, and on a phone, where it opens the system settings
 * screens. appops acts as the device: AdbStandIn passes it each command, and it sets the matching
 * shadow state, so a successful run reports both permissions allowed. The other TV tests cover no
 * listener on port 5555 and a listener that closes each connection at once, and check the help
 * text each case produces. nothingAllowed starts every test with both permissions denied.
 */
package com.elteren.netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import com.elteren.netmonitor.data.Prefs;
import com.elteren.netmonitor.stubs.AdbStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.net.ServerSocket;
import java.net.Socket;

/** Settings → Overlay → Permissions, on a TV through its own ADB and on a phone (job 15). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Robo.RealClock.class)
public class PermissionsTest {

    /**
     * The package name goes into the exact appops commands matched below.
     */
    private final String pkg = Robo.app().getPackageName();
    private View screen;

    @Before
    public void nothingAllowed() {
        ShadowSettings.setCanDrawOverlays(false);
        usage(AppOpsManager.MODE_IGNORED);
        Prefs.setUpdateCheck(Robo.app(), false);
    }

    private void usage(int mode) {
        shadowOf(Robo.app().getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), pkg, mode);
    }

    /** What the two appops commands do on a device. */
    private String appops(String command) {
        // Only these two exact commands are recognised; each grants its permission in the shadows
        // and returns empty output, and any other command returns "Unknown command".
        if (command.equals("appops set " + pkg + " SYSTEM_ALERT_WINDOW allow")) ShadowSettings.setCanDrawOverlays(true);
        else if (command.equals("appops set " + pkg + " GET_USAGE_STATS allow")) usage(AppOpsManager.MODE_ALLOWED);
        else return "Unknown command";
        return "";
    }

    private String allowOnThisTv() {
        // TV mode is set before the activity is built; Robo.until then waits, with a limit of 20,
        // until the dialog no longer shows the "…" progress mark.
        Robo.tv();
        screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Robo.press(screen, "Settings");
        Robo.choose(screen, "Permissions", "Allow on this TV   ›");
        Robo.until(20, () -> !Robo.dialogText().contains("…"));
        Robo.idle(100);
        return Robo.dialogText();
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void tvAllowsBothThroughItsOwnAdb() throws Exception {
        // Listens on port 5555 and answers with appops; it is stopped in finally so the port is
        // free for the next test.
        AdbStandIn adb = new AdbStandIn(5555, this::appops);
        try {
            assertTrue(allowOnThisTv().contains("Done.\n\nOverlay: allowed\nData by app: allowed"));
        } finally {
            adb.stop();
        }
        // After success the row's value reads All allowed.
        Robo.find(screen, "All allowed   ›");
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void tvWithoutAdbGivesTheSteps() {
        // Nothing listens on port 5555 here, so the dialog explains that ADB is off and how to
        // turn it on.
        String shown = allowOnThisTv();
        assertTrue(shown, shown.contains("ADB debugging is off on this TV."));
        assertTrue(shown, shown.contains("Developer options → turn on USB debugging"));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void tvThatDropsTheConnectionGivesTheAdbCommands() throws Exception {
        // Accepts one connection and closes it at once; the dialog then lists the adb shell
        // commands to run from a computer. The ServerSocket is closed by the try block.
        try (ServerSocket refusing = new ServerSocket(5555)) {
            Thread t = new Thread(() -> {
                try (Socket s = refusing.accept()) {
                    // closed at once, as such a TV does
                } catch (Exception ignored) {
                }
            });
            t.start();
            String shown = allowOnThisTv();
            assertTrue(shown, shown.contains("This TV doesn't let an app do this for itself."));
            assertTrue(shown, shown.contains("adb shell appops set " + pkg + " SYSTEM_ALERT_WINDOW allow"));
        }
    }

    @Test
    public void phoneOpensTheOverlayScreenThenUsageAccess() {
        screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Robo.press(screen, "Settings");
        Robo.press(screen, "Overlay");
        // On a phone the first press opens the overlay permission screen; once overlays are
        // allowed, the same row opens usage access next.
        Robo.choose(screen, "Permissions", "Allow   ›");
        Intent first = shadowOf(Robo.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, first.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        Robo.choose(screen, "Permissions", "Allow   ›");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(Robo.app()).getNextStartedActivity().getAction());
    }
}
