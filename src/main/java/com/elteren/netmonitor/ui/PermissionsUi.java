/*
 * Puts one settings row that grants the app overlay drawing and usage-stats access. On a phone it
 * opens the matching system settings screens, one per press. On a TV a background thread either
 * runs appops through su, when an su binary exists, or connects to the device's own ADB over
 * loopback and runs the appops commands there, then re-reads both permissions to decide the
 * result. Progress and results go into one dialog through the main-thread handler, with a short
 * message as fallback if the dialog was closed. The running flag blocks a second attempt until the
 * worker finishes, and every attempt ends by refreshing the rows and syncing the overlay service.
 */
package com.elteren.netmonitor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;

import com.elteren.netmonitor.OverlayService;
import com.elteren.netmonitor.data.AppUsage;
import com.elteren.netmonitor.data.Device;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import solradex.SelfAdb;

/** Allow the overlay and data-by-app permissions, through the system settings or the TV's own ADB. */
public final class PermissionsUi {

  private static final int ADB_PORT = 5555;

  private final Context ctx;
  private final SettingsRows rows;
  private final OverlaySettingsUi.Messages messages;
  /**
   * Worker threads post every UI change through this handler, because dialogs, rows and messages
   * are only touched on the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  /**
   * Set on the main thread in start() and cleared by the worker in its finally block; volatile so
   * the next button press sees the cleared value.
   */
  private volatile boolean running;

  public PermissionsUi(Context ctx, SettingsRows rows, OverlaySettingsUi.Messages messages) {
    this.ctx = ctx;
    this.rows = rows;
    this.messages = messages;
  }

  public void buildRow(LinearLayout page) {
    rows.button(
        page,
        "Permissions",
        "Overlay and data by app need allowing once",
        new Supplier<String>() {
          @Override
          public String get() {
            // The label is recomputed on each refresh, so after a successful grant it switches to
            // the finished text.
            if (allAllowed()) return "All allowed";
            return Device.isTv(ctx) ? "Allow on this TV" : "Allow";
          }
        },
        new Runnable() {
          @Override
          public void run() {
            start();
          }
        });
  }

  private boolean overlayAllowed() {
    return Settings.canDrawOverlays(ctx);
  }

  private boolean usageAllowed() {
    return AppUsage.allowed(ctx);
  }

  private boolean allAllowed() {
    return overlayAllowed() && usageAllowed();
  }

  private boolean fireTv() {
    // This feature flag picks vendor-specific wording in debuggingSteps(), the blocked message and
    // done().
    return ctx.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
  }

  private String debuggingSteps() {
    return fireTv()
        ? "1.  Settings → My Fire TV → About: press OK on the device name 7 times.\n"
            + "2.  Settings → My Fire TV → Developer options → ADB debugging → ON."
        : "1.  Settings → System → About: press OK on the build number 7 times.\n"
            + "2.  Settings → System → Developer options → turn on USB debugging "
            + "(and Network debugging, if it's listed).";
  }

  /** On Android, settings screens can do it. On a TV, it takes one trick. */
  private void start() {
    // Checked first so an already granted device never opens settings or an ADB connection.
    if (allAllowed()) {
      messages.say("Both permissions are already allowed. Nothing to do.");
      return;
    }
    if (!Device.isTv(ctx)) {
      openSystemScreens();
      return;
    }
    // This guard only applies on the TV path; on a phone every press opens a settings screen.
    if (running) return;
    running = true;

    final AlertDialog dialog =
        new AlertDialog.Builder(ctx, Ui.DIALOG)
            .setTitle("Allow permissions on this TV")
            .setMessage("Getting ready…")
            .setPositiveButton("Close", null)
            .create();
    // Shown before the worker starts, so show() finds it open and writes progress into it rather
    // than into messages.
    dialog.show();

    // Closing the dialog while connected closes the ADB connection.
    final SelfAdb[] open = new SelfAdb[1];
    dialog.setOnDismissListener(
        new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface d) {
            final SelfAdb adb = open[0];
            if (adb != null) {
              // The close runs on a new thread so the main thread is not held up by it.
              new Thread(
                      new Runnable() {
                        @Override
                        public void run() {
                          adb.close();
                        }
                      })
                  .start();
            }
          }
        });

    new Thread(
            new Runnable() {
              @Override
              public void run() {
                String result;
                try {
                  // The root path is tried first whenever su exists and never touches ADB, so the
                  // ADB-specific catches below can only come from grant().
                  result = rooted() ? grantWithRoot(dialog) : grant(dialog, open);
                } catch (ConnectException e) {
                  // ADB debugging off is only fixable from settings.
                  result =
                      "ADB debugging is off on this TV. Turn it on, then press this "
                          + "button again:\n\n"
                          + debuggingSteps();
                } catch (SocketTimeoutException e) {
                  result =
                      "Nobody chose Allow on the TV's \"Allow debugging?\" box, so "
                          + "nothing was changed. Press the button to try again.";
                } catch (SelfAdb.Blocked e) {
                  result =
                      (fireTv()
                              ? "Fire TV doesn't let an app do this for itself (Amazon blocks it)."
                              : "This TV doesn't let an app do this for itself.")
                          + " Nothing was changed.\n\n"
                          + "Allow it once from a PC or an Android phone with ADB instead:\n\n"
                          + "adb shell appops set "
                          + ctx.getPackageName()
                          + " SYSTEM_ALERT_WINDOW allow\n"
                          + "adb shell appops set "
                          + ctx.getPackageName()
                          + " GET_USAGE_STATS allow\n\n"
                          + "Then switch ADB debugging off again: while it's on, other "
                          + "devices on your Wi-Fi can ask to control the TV.";
                } catch (SelfAdb.Unsupported e) {
                  // SelfAdb's own message is shown first, followed by the fixed advice.
                  result = e.getMessage() + " Allow the permissions from a PC instead (see the app's instructions).";
                } catch (Exception e) {
                  Log.w("TVMonitor", "Allow on this TV failed", e);
                  // A failure after the commands ran may still leave both permissions allowed, so
                  // the live state decides between the success text and the failure text.
                  result =
                      allAllowed()
                          ? done()
                          : "That didn't work, and nothing was changed. If the TV asked "
                              + "\"Allow debugging?\", choose Allow next time.";
                } finally {
                  // Cleared before the result is posted, so a press made right after the dialog
                  // updates can start a new attempt.
                  running = false;
                }
                show(dialog, result);
                // Posted after show(), so the handler runs the message update first, then
                // refreshes the row label and lets the overlay service react to the new permission
                // state.
                main.post(
                    new Runnable() {
                      @Override
                      public void run() {
                        rows.refresh();
                        OverlayService.sync(ctx);
                      }
                    });
              }
            },
            "allow-permissions")
        .start();
  }

  private void openSystemScreens() {
    // Only one screen opens per press: the overlay screen first, and usage access on a later press
    // once overlay is allowed.
    boolean needOverlay = !overlayAllowed();
    Intent intent =
        needOverlay
            ? new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + ctx.getPackageName()))
            : new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
    try {
      ctx.startActivity(intent);
      String prefix = needOverlay
          ? "Turn on \"Allow display over other apps\" for TV Monitor, then come back."
          : "Find TV Monitor in the list, turn on usage access, then come back.";
      // Tells the user a second press is needed only when both permissions are missing.
      if (needOverlay && !usageAllowed()) {
        prefix += " Press Allow again for data by app.";
      }
      messages.say(prefix);
    } catch (Exception e) {
      messages.say(
          "This device has no settings screen for that. Allow it from a PC with ADB "
              + "instead (see the app's instructions).");
    }
  }

  /** Connect to the TV's own ADB, run the appops commands, then verify. */
  private String grant(final AlertDialog dialog, final SelfAdb[] open) throws Exception {
    String packageName = ctx.getPackageName();
    SelfAdb adb =
        SelfAdb.connect(
            "127.0.0.1",
            ADB_PORT,
            3_000,
            90_000,
            new SelfAdb.Listener() {
              @Override
              public void waitingForApproval() {
                show(
                    dialog,
                    "The TV is asking \"Allow debugging?\".\n\n"
                        + "Move to Allow and press OK. You don't need to tick "
                        + "\"Always allow\".");
              }
            });
    // Published only after connect returns, so closing the dialog during approval closes nothing;
    // after this point closing it ends the connection.
    open[0] = adb;
    try {
      show(dialog, "Allowing…");
      adb.shell("appops set " + packageName + " SYSTEM_ALERT_WINDOW allow");
      adb.shell("appops set " + packageName + " GET_USAGE_STATS allow");
      // The extra appop is sent only for one manufacturer, matched case-insensitively with a
      // root-locale upper-case so the device language cannot change the comparison.
      if (Build.MANUFACTURER != null
          && Build.MANUFACTURER.toUpperCase(Locale.ROOT).contains("TCL")) {
        adb.shell("appops set " + packageName + " AUTO_START allow");
      }
    } finally {
      // Cleared before close so the dismiss listener will not close the same connection a second
      // time.
      open[0] = null;
      adb.close();
    }
    // The outcome is judged by re-reading both permissions, because the shell output is never
    // inspected.
    if (!allAllowed()) {
      return "The TV accepted the connection but didn't change the permissions.\n\n"
          + "Overlay: "
          + (overlayAllowed() ? "allowed" : "not allowed")
          + "\nData by app: "
          + (usageAllowed() ? "allowed" : "not allowed");
    }
    return done();
  }

  /** Whether an su binary is present in one of the usual places. */
  private static boolean rooted() {
    // Only file existence in these four directories is checked; an su binary anywhere else counts
    // as not rooted.
    for (String dir : new String[] {"/system/bin/", "/system/xbin/", "/sbin/", "/debug_ramdisk/"}) {
      if (new File(dir + "su").exists()) return true;
    }
    return false;
  }

  /** Root can set both permissions in one command. */
  private String grantWithRoot(final AlertDialog dialog) throws Exception {
    String packageName = ctx.getPackageName();
    show(
        dialog,
        "This TV is rooted. If your root manager asks whether TV Monitor may "
            + "use root, choose Grant.");
    // Both appops commands run in one su invocation joined by ';', so a single root prompt covers
    // both.
    Process process =
        new ProcessBuilder(
                "su",
                "-c",
                "appops set "
                    + packageName
                    + " SYSTEM_ALERT_WINDOW allow; appops set "
                    + packageName
                    + " GET_USAGE_STATS allow")
            .redirectErrorStream(true)
            .start();
    // Waits up to sixty seconds, which leaves time for a root prompt; on timeout the process is
    // destroyed, and the permission re-check below still decides the message because the exit code
    // is never read.
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      process.destroy();
    }
    if (allAllowed()) {
      return "Done, using root.\n\nOverlay: allowed\nData by app: allowed\n\n"
          + "These stay allowed.";
    }
    return "Root access wasn't given, so nothing was changed. If your root "
        + "manager asked, choose Grant and press the button again.\n\n"
        + "Overlay: "
        + (overlayAllowed() ? "allowed" : "not allowed")
        + "\nData by app: "
        + (usageAllowed() ? "allowed" : "not allowed");
  }

  private String done() {
    return "Done.\n\n"
        + "Overlay: allowed\n"
        + "Data by app: allowed\n\n"
        + "These stay allowed. You can switch ADB debugging off again now (it's "
        + "safer off):\n"
        + (fireTv()
            ? "Settings → My Fire TV → Developer options."
            : "Settings → System → Developer options.");
  }

  private void show(final AlertDialog dialog, final String text) {
    main.post(
        new Runnable() {
          @Override
          public void run() {
            // When the dialog is closed, progress texts ending in '…' are dropped and only the
            // first line of a final result is sent, e.g. "Done.\n\nOverlay: allowed…" becomes
            // "Done.".
            if (dialog.isShowing()) {
              dialog.setMessage(text);
            } else if (!text.endsWith("…")) {
              // They closed it, so the result has to reach them somehow.
              messages.say(firstLine(text));
            }
          }
        });
  }

  private static String firstLine(String text) {
    int newline = text.indexOf('\n');
    return newline < 0 ? text : text.substring(0, newline);
  }

}
