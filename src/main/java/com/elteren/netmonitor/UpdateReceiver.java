/*
 * Handles the package installer's status broadcast. A pending-user-action status stores the
 * confirmation intent in a static field and shows it at once only when MainActivity.inFront;
 * otherwise it waits for a later askToInstall call. Success does nothing. Every other status gets
 * a long toast with text from failure.
 */
package com.elteren.netmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import com.elteren.netmonitor.data.Device;

/**
 * Receives the package installer's status for an update: asks the user to
 * confirm when the installer needs it, and shows a toast when it fails.
 */
public class UpdateReceiver extends BroadcastReceiver {

    /** Held between the installer asking and the user being shown the dialog. */
    private static Intent confirm;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra counts as a plain failure, so it ends in a toast.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // Replaces any intent still waiting, so only the latest request is kept.
                confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (MainActivity.inFront) {
                    askToInstall(context);
                }
                break;
            case PackageInstaller.STATUS_SUCCESS:
                break;
            default:
                Toast.makeText(context, failure(context, status),
                        Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps three specific failure codes to their own messages; every other code, STATUS_FAILURE
     * included, gets the general message.
     */
    private static String failure(Context context, int status) {
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                return "This " + Device.noun(context) + " blocked the update.";
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return "Update cancelled. TV Monitor is unchanged.";
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return "Not enough free space to update TV Monitor.";
            default:
                return "TV Monitor couldn't be updated. Try again later, or "
                        + "install the new version from GitHub.";
        }
    }

    /** Show the install dialog if one is waiting. */
    static void askToInstall(Context context) {
        if (confirm == null) {
            return;
        }
        // The context may not be an activity, so start it in a new task.
        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Cleared after starting, so the same dialog is shown only once even if askToInstall is
        // called again.
        confirm = null;
    }
}
