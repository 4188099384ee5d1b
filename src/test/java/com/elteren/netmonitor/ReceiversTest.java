/*
 * Checks the app's broadcast handling under Robolectric. A boot broadcast must start the service
 * only while the drop log or the speed history is on. Each PackageInstaller failure status sent to
 * UpdateReceiver must show its own toast. A confirm-install intent must wait until MainActivity is
 * in front. Every broadcast is followed by a short idle, so the main looper runs the receiver
 * before the test checks started services, activities or toasts.
 */
package com.elteren.netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.elteren.netmonitor.data.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Start at boot and the installer's answers (jobs 12, 14). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Robo.RealClock.class)
public class ReceiversTest {

    /**
     * Records the services and activities the app starts. getNext… takes them off the queue one by
     * one.
     */
    private final ShadowApplication app = shadowOf(Robo.app());

    private void boot() {
        Robo.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the main looper deliver the broadcast to the receiver.
        Robo.idle(50);
    }

    @Test
    public void bootStartsTheServiceOnlyWhenSomethingNeedsIt() {
        boot();
        // Taking this start off the queue means the second check sees only what the second boot
        // starts.
        assertNotNull("the drop log and speed history are on", app.getNextStartedService());
        Prefs.setDropLog(Robo.app(), false);
        Prefs.setSpeedHistory(Robo.app(), false);
        boot();
        // With both features off, boot starts nothing.
        assertNull(app.getNextStartedService());
    }

    private void status(int status, Intent confirm) {
        // An explicit broadcast to UpdateReceiver carrying the same extras as PackageInstaller's
        // result. The confirm intent is null for failures.
        Robo.app().sendBroadcast(new Intent(Robo.app(), UpdateReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
        Robo.idle(50);
    }

    @Test
    public void eachInstallFailureHasItsOwnToast() {
        status(PackageInstaller.STATUS_FAILURE_BLOCKED, null);
        assertEquals("This phone blocked the update.", ShadowToast.getTextOfLatestToast());
        status(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals("Update cancelled. TV Monitor is unchanged.", ShadowToast.getTextOfLatestToast());
        status(PackageInstaller.STATUS_FAILURE_STORAGE, null);
        assertEquals("Not enough free space to update TV Monitor.", ShadowToast.getTextOfLatestToast());
        status(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, null);
        assertEquals("TV Monitor couldn't be updated. Try again later, or install the new version from GitHub.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmWaitsUntilTheAppIsInFront() {
        Prefs.setUpdateCheck(Robo.app(), false);
        // Marks the app as not in front, so the confirm intent has to be held back.
        MainActivity.inFront = false;
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        // Nothing is launched while the app is not in front.
        assertNull(app.getNextStartedActivity());
        Robolectric.buildActivity(MainActivity.class).setup();
        // Starting MainActivity is what launches the held confirm intent.
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", app.getNextStartedActivity().getAction());
    }
}
