/*
 * Builds the touch-screen settings rows, each pairing a Prefs getter for the current value with a
 * setter that saves the new value and then applies it. After saving, the setters push the change
 * out through OverlayService.sync or the host's applyScreenSettings and displaySettingsChanged.
 * They then report to the user with host.say, passing an empty message when there is nothing to
 * tell. Turning on the status bar speed may also ask for the notification permission, using
 * ASK_NOTIFICATIONS as the request code so the result can be told apart.
 */
package com.elteren.netmonitor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.LinearLayout;

import com.elteren.netmonitor.OverlayService;
import com.elteren.netmonitor.data.Prefs;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** The settings page for touch-screen devices. */
public final class TouchSettingsUi {

    /** Request code for the notification permission. */
    public static final int ASK_NOTIFICATIONS = 71;

    /**
     * Used as a plain string and checked only on SDK 33 and up, where posting notifications is a
     * runtime permission.
     */
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    private final Context ctx;
    private final SettingsRows rows;
    private final AppSettingsUi.Host host;

    /**
     * Only stores its collaborators; nothing is built until buildPage is called with the column to
     * fill.
     */
    public TouchSettingsUi(Context context, SettingsRows rows, AppSettingsUi.Host host) {
        this.ctx = context;
        this.rows = rows;
        this.host = host;
    }

    /**
     * Every getter reads straight from Prefs, and every setter writes Prefs before doing anything
     * else.
     */
    public void buildPage(LinearLayout column) {
        rows.onOff(column, "Speed in status bar", "Live download speed in the bar at the top of the screen",
                new Supplier<Boolean>() { @Override public Boolean get() { return Prefs.statusSpeed(ctx); } },
                new SettingsRows.OnOff() { @Override public void set(boolean on) { setStatusSpeed(on); } });
        rows.choice(column, "Data by app counts", "Which networks the Data by app list adds up",
                Prefs.DataNetworks.values(),
                new Supplier<Prefs.DataNetworks>() { @Override public Prefs.DataNetworks get() { return Prefs.dataNetworks(ctx); } },
                new Consumer<Prefs.DataNetworks>() { @Override public void accept(Prefs.DataNetworks value) { setDataNetworks(value); } });
        rows.choice(column, "Screen rotation", "", Prefs.Rotation.values(),
                new Supplier<Prefs.Rotation>() { @Override public Prefs.Rotation get() { return Prefs.rotation(ctx); } },
                new Consumer<Prefs.Rotation>() {
                    @Override public void accept(Prefs.Rotation value) {
                        // Saved before applyScreenSettings is called, so the stored rotation is
                        // already the new one when the host applies screen settings.
                        Prefs.setRotation(ctx, value);
                        host.applyScreenSettings();
                    }
                });
        rows.onOff(column, "Keep screen on", "Stops the screen turning off while TV Monitor is open",
                new Supplier<Boolean>() { @Override public Boolean get() { return Prefs.keepScreenOn(ctx); } },
                new SettingsRows.OnOff() {
                    @Override public void set(boolean on) {
                        Prefs.setKeepScreenOn(ctx, on);
                        host.applyScreenSettings();
                        // Turning it off passes an empty message instead of a notice.
                        host.say(on ? "The screen stays on while TV Monitor is open." : "");
                    }
                });
        rows.onOff(column, "Drag the overlay", "Move the speed box with a finger",
                new Supplier<Boolean>() { @Override public Boolean get() { return Prefs.overlayDrag(ctx); } },
                new SettingsRows.OnOff() {
                    @Override public void set(boolean on) {
                        Prefs.setOverlayDrag(ctx, on);
                        // Synced after the preference is written, the same order setStatusSpeed
                        // uses.
                        OverlayService.sync(ctx);
                        host.say(on
                                ? "Drag the speed box wherever you like. While this is on, a tap on the box itself doesn't "
                                  + "reach the app underneath. Picking a spot under Overlay \u2192 Position puts it back."
                                : "The speed box stays put now, and taps go straight through it.");
                    }
                });
    }

    private void setStatusSpeed(boolean on) {
        Prefs.setStatusSpeed(ctx, on);
        // The preference is saved and the overlay synced before any permission check, so the
        // setting stays on even while the permission is still missing.
        OverlayService.sync(ctx);
        if (!on) {
            host.say("");
            return;
        }
        // Below SDK 33, or once the permission is granted, it goes straight to the confirmation.
        // Otherwise only an Activity can raise the request; from any other context just the prompt
        // to choose Allow is shown.
        if (Build.VERSION.SDK_INT >= 33
                && ctx.checkSelfPermission(POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if (ctx instanceof Activity)
                ((Activity) ctx).requestPermissions(
                        new String[]{POST_NOTIFICATIONS}, ASK_NOTIFICATIONS);
            host.say("Choose Allow so the speed can show in the status bar.");
            return;
        }
        host.say("Live speed is now in the status bar.");
    }

    private void setDataNetworks(Prefs.DataNetworks value) {
        Prefs.setDataNetworks(ctx, value);
        host.displaySettingsChanged();
        // The choice is saved either way. For example, picking any value other than WIFI on SDK 28
        // shows the warning, while WIFI, or any value on SDK 29 and up, passes an empty message.
        if (value != Prefs.DataNetworks.WIFI && Build.VERSION.SDK_INT < 29)
            host.say("This Android version doesn't let apps read mobile data by app, "
                    + "so only Wi-Fi and cable are counted.");
        else
            host.say("");
    }
}
