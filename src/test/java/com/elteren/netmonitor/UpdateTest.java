package com.elteren.netmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;

import com.elteren.netmonitor.data.Prefs;
import com.elteren.netmonitor.stubs.WebStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

/** Update: the daily check at start and install from Settings → Startup (job 14). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Robo.RealClock.class, UpdateTest.RecordingSession.class})
public class UpdateTest {

    /** Keeps what is written into a PackageInstaller session. */
    @Implements(value = PackageInstaller.Session.class, isInAndroidSdk = false)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static because Robolectric makes the shadow instances, so the test can't reach them;
         * start() resets it since it outlives each test.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            // FilterOutputStream routes array writes through write(int), so each byte lands once
            // in the record and once in the real session stream.
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override public void write(int b) throws IOException {
                    written.write(b);
                    out.write(b);
                }
            };
        }
    }

    // Served as the release file in every test and compared byte for byte with what the session
    // received.
    private static final byte[] APK = "PK\3\4 not much of an APK".getBytes();

    private WebStandIn web;
    private final Context app = Robo.app();

    @Before
    public void start() throws Exception {
        // The port must match netmonitor.speed, because that property is where the app looks for
        // the server.
        web = new WebStandIn(URI.create(System.getProperty("netmonitor.speed")).getPort());
        RecordingSession.written.reset();
    }

    @After
    public void stop() {
        web.stop();
    }

    private static String shown(Activity a) {
        return Robo.texts(a.getWindow().getDecorView());
    }

    @Test
    public void startSaysWhenANewerReleaseIsOut() {
        web.release("1.1", APK);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robo.until(10, () -> shown(main).contains(
                "TV Monitor 1.1 is out. Settings → Startup → Update installs it."));
        assertArrayEquals(new String[] {"1.1", web.base() + "/download/netmonitor-1.1.apk"}, Prefs.updateFound(app));
    }

    @Test
    public void startSaysNothingWhenTheReleaseIsNotNewer() {
        web.release("1.0", APK);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A nonzero check time shows the start check has finished. The extra 300 ms gives any
        // notice time to appear before its absence is asserted.
        Robo.until(10, () -> Prefs.updateChecked(app) != 0);
        Robo.idle(300);
        assertFalse(shown(main).contains("is out"));
        assertNull(Prefs.updateFound(app));
    }

    @Test
    public void updateButtonSaysEachOutcomeAndInstallsTheServedApk() throws Exception {
        // Turns off the check at start so that only the button presses below produce the outcomes.
        Prefs.setUpdateCheck(app, false);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        Robo.press(screen, "Settings");
        Robo.press(screen, "Startup");

        web.release("1.0", APK);
        Robo.choose(screen, "Update", "Check now   ›");
        Robo.until(10, () -> shown(main).contains("TV Monitor is up to date."));

        // With the server stopped, the next check can't connect, which must give the failure text.
        web.stop();
        Robo.choose(screen, "Update", "Check now   ›");
        Robo.until(10, () -> shown(main).contains("Couldn't check for updates."));

        // Rebinds the same port, since the app's URLs still point there.
        web = new WebStandIn(URI.create(System.getProperty("netmonitor.speed")).getPort());
        web.release("2.0", APK);
        Robo.choose(screen, "Update", "Check now   ›");
        Robo.until(10, () -> shown(main).contains("TV Monitor 2.0 is downloaded."));
        // The whole served file must have reached the installer session unchanged.
        assertArrayEquals(APK, RecordingSession.written.toByteArray());
        Robo.find(screen, "Install 2.0   ›");

        // The installer asks the user to confirm; MainActivity is in front, so it shows at once.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Plays the installer's callback: a PendingIntent to UpdateReceiver carrying
        // STATUS_PENDING_USER_ACTION and the confirm intent, which the receiver is expected to
        // start.
        PendingIntent.getBroadcast(app, 0, new Intent(app, UpdateReceiver.class),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                .send(app, 0, new Intent()
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                        .putExtra(Intent.EXTRA_INTENT, confirm));
        // Lets the broadcast be delivered before the started activities are read.
        Robo.idle(100);
        Intent started = shadowOf(Robo.app()).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
    }
}
