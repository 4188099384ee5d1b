/*
 * Builds the app-wide settings: the theme row on the look page, and the graph & units, startup,
 * history & logs and reset pages, as rows through SettingsRows. Each row reads its value from Prefs
 * through a supplier; a change is saved first and then applied, through the Host (the screen) or
 * OverlayService.sync (the running service). The Update button checks and installs off the UI
 * thread and reports each outcome through the Host on the UI thread.
 */
package com.elteren.netmonitor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import com.elteren.netmonitor.OverlayService;
import com.elteren.netmonitor.data.DropLog;
import com.elteren.netmonitor.data.History;
import com.elteren.netmonitor.data.Prefs;
import com.elteren.netmonitor.data.SpeedLog;
import com.elteren.netmonitor.data.Sys;
import com.elteren.netmonitor.net.Updater;

import java.util.stream.IntStream;

/** Theme, graph and units, startup, history and logs, and reset. */
public final class AppSettingsUi {

    /** What the settings need from the screen that shows them. */
    public interface Host extends OverlaySettingsUi.Messages {
        /** Back to the main screen. */
        void closeSettings();

        /** The theme was saved; every view has to be built again in the new colours. */
        void themeChanged();

        /** Orientation or keep-screen-on changed. */
        void applyScreenSettings();

        /** The unit, the graph range, the details line or the data networks changed. */
        void displaySettingsChanged();

        /** Peaks and averages start again. */
        void sessionReset();

        /** Everything saved was deleted. */
        void dataDeleted();
    }

    private final Context ctx;
    private final Ui ui;
    private final SettingsRows rows;
    private final Host host;
    /** The update check answers on its own thread; this brings the answer to the UI thread. */
    private final Handler main = new Handler(Looper.getMainLooper());

    public AppSettingsUi(Context ctx, Ui ui, SettingsRows rows, Host host) {
        this.ctx = ctx;
        this.ui = ui;
        this.rows = rows;
        this.host = host;
    }

    // ---- Look & colours ---------------------------------------------------

    public void buildThemeRow(LinearLayout page) {
        rows.choice(page, "Theme", "", Prefs.Theme.values(),
            () -> Prefs.theme(ctx),
            theme -> {
                // Picking the theme already in use rebuilds nothing.
                if (theme == Prefs.theme(ctx)) return;
                Prefs.setTheme(ctx, theme);
                host.themeChanged();
            });
    }

    // ---- Graph & units ----------------------------------------------------

    public void buildGraphPage(LinearLayout page) {
        rows.choice(page, "Graph range", "How much history the graph shows in Full",
            Prefs.GraphRange.values(),
            () -> Prefs.graphRange(ctx),
            range -> {
                Prefs.setGraphRange(ctx, range);
                host.displaySettingsChanged();
            });

        rows.options(page, "Speed unit", "Megabits or megabytes per second", new String[]{"Mb/s", "MB/s"},
            () -> Prefs.megabytes(ctx) ? 1 : 0,
            i -> {
                Prefs.setMegabytes(ctx, i == 1);
                // The service copies the unit on its next start command, for the overlay and the
                // status bar.
                OverlayService.sync(ctx);
                host.displaySettingsChanged();
            });

        rows.onOff(page, "Details line", "Network details under the connection line",
            () -> Prefs.showDetails(ctx),
            on -> {
                Prefs.setShowDetails(ctx, on);
                host.displaySettingsChanged();
            });

        rows.button(page, "System items", "What the System panel lists",
            this::systemSummary,
            this::chooseSystemItems);
    }

    /** The items this device offers, as indexes into Sys.NAMES. */
    private int[] offeredItems() {
        return IntStream.range(0, Sys.NAMES.length).filter(i -> Sys.offered(ctx, i)).toArray();
    }

    private String systemSummary() {
        int[] items = offeredItems();
        int on = 0;
        for (int item : items) if (Sys.on(ctx, item)) on++;
        return on + " of " + items.length + " on";
    }

    private void chooseSystemItems() {
        int[] items = offeredItems();
        String[] names = new String[items.length];
        boolean[] checked = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = Sys.NAMES[items[i]];
            checked[i] = Sys.on(ctx, items[i]);
        }
        rows.pickMany("System items", names, checked, (i, on) -> Sys.set(ctx, items[i], on));
    }

    // ---- Startup ----------------------------------------------------------

    public void buildStartupPage(LinearLayout page) {
        rows.choice(page, "Start screen", "What TV Monitor opens on", Prefs.StartScreen.values(),
            () -> Prefs.startScreen(ctx),
            screen -> Prefs.setStartScreen(ctx, screen));

        rows.onOff(page, "Check for updates", "Once a day, when TV Monitor starts",
            () -> Prefs.updateCheck(ctx),
            on -> Prefs.setUpdateCheck(ctx, on));

        rows.button(page, "Update", "Downloads and installs the newest release",
            () -> {
                String[] found = Prefs.updateFound(ctx);
                return found == null ? "Check now" : "Install " + found[0];
            },
            this::update);
    }

    private void update() {
        host.say("Checking for a newer TV Monitor…");
        new Thread(() -> {
            String result;
            try {
                Updater.Release release = Updater.newer(ctx);
                if (release == null) {
                    result = "TV Monitor is up to date.";
                } else {
                    tell("Downloading TV Monitor " + release.version + "…");
                    try {
                        Updater.install(ctx, release);
                        result = "TV Monitor " + release.version
                                + " is downloaded. Confirm the install when Android asks.";
                    } catch (Exception e) {
                        result = "The download of TV Monitor " + release.version + " failed. Try again later.";
                    }
                }
            } catch (Exception e) {
                result = "Couldn't check for updates. Check the internet connection and try again.";
            }
            tell(result);
        }, "update").start();
    }

    /** Says it on the UI thread, and shows the release found on the Update button. */
    private void tell(String text) {
        main.post(() -> {
            rows.refresh();
            host.say(text);
        });
    }

    // ---- History & logs ---------------------------------------------------

    public void buildHistoryPage(LinearLayout page) {
        rows.onOff(page, "Speed history", "Keeps the graph's 15 min, 1 hour and Today ranges",
            () -> Prefs.speedHistory(ctx),
            on -> {
                Prefs.setSpeedHistory(ctx, on);
                // The service runs only while something needs it.
                OverlayService.sync(ctx);
            });

        rows.onOff(page, "Drop log", "Notes each time the internet drops, and for how long",
            () -> Prefs.dropLog(ctx),
            on -> {
                Prefs.setDropLog(ctx, on);
                OverlayService.sync(ctx);
            });
    }

    // ---- Reset & clear data -----------------------------------------------

    public void buildResetPage(LinearLayout page) {
        rows.shell(page, "Live session", "Peak and average start again from now")
            .addView(ui.action("Reset session", false, () -> {
                host.sessionReset();
                host.say("Peak and average start again from now.");
            }));

        rows.shell(page, "Delete all data", "Past tests, the drop log, speed history and every setting")
            .addView(ui.dangerAction("Delete all data…", this::confirmDelete));
    }

    private void confirmDelete() {
        AlertDialog dialog = new AlertDialog.Builder(ctx, Ui.DIALOG)
            .setTitle("Delete all data?")
            .setMessage("Past tests, the drop log, speed history and all settings are deleted. "
                + "This can't be undone.")
            .setPositiveButton("Delete", (d, which) -> {
                History.clear(ctx);
                DropLog.clear(ctx);
                SpeedLog.clear(ctx);
                Prefs.clear(ctx);
                OverlayService.sync(ctx);
                host.dataDeleted();
                host.say("All data deleted.");
            })
            .setNegativeButton("Cancel", null)
            .create();
        dialog.show();
        // Safe default: Enter should not delete everything.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
    }
}
