/*
 * Builds and runs the main screen. The monitor pane holds the live speed cards and graph from
 * SpeedDisplay, a side panel, a results strip and a status line, and it shares one frame with the
 * settings pane. onCreate reads preferences and the theme before any view exists, builds the wide
 * or compact layout, then syncs the overlay and may ask for usage access or check for an update.
 * While the activity is resumed, SpeedDisplay calls onTick to refresh the text lines and the
 * panel; TestRunner reports through the Output callbacks and SettingsScreen through the Host
 * methods. The static inFront flag and OverlayService.appMainShowing tell other code whether this
 * screen is in view.
 */
package com.elteren.netmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elteren.netmonitor.data.AppUsage;
import com.elteren.netmonitor.data.Device;
import com.elteren.netmonitor.data.DropLog;
import com.elteren.netmonitor.data.History;
import com.elteren.netmonitor.data.Prefs;
import com.elteren.netmonitor.data.Sys;
import com.elteren.netmonitor.net.Net;
import com.elteren.netmonitor.net.Updater;
import com.elteren.netmonitor.ui.AppSettingsUi;
import com.elteren.netmonitor.ui.ResultsStrip;
import com.elteren.netmonitor.ui.SettingsScreen;
import com.elteren.netmonitor.ui.SidePanel;
import com.elteren.netmonitor.ui.SpeedDisplay;
import com.elteren.netmonitor.ui.TouchSettingsUi;
import com.elteren.netmonitor.ui.Ui;

/**
 * Acts as host to the settings screen, tick listener for the speed display and output for the test
 * runner, so each of those helpers calls straight back into this activity.
 */
public class MainActivity extends Activity implements AppSettingsUi.Host, SpeedDisplay.TickListener, TestRunner.Output {

    private SidePanel panel;
    private SettingsScreen settings;
    private TestRunner tests;
    private Ui ui;

    private TextView connTv, detailsTv, bootTv, msgTv;
    private Button simpleChip, fullChip, testBtn, settingsBtn;
    private View mainView;
    private SpeedDisplay speed;
    private ResultsStrip results;
    /**
     * True between onResume and onPause. It is combined with the main view's visibility to decide
     * what the overlay is told.
     */
    private boolean resumed;

    /**
     * Full progress log of the current test. finished() scans it for failure lines, because the
     * strip only ever showed the last line.
     */
    private String lastProgress = "";
    /** Clears the status line. */
    private final Runnable clearMessage = new Runnable() {
        @Override public void run() { msgTv.setText(""); }
    };

    /**
     * Static so other components can read it; onResume sets it true and onPause sets it false.
     */
    static boolean inFront;
    /**
     * Static because recreate() builds a new instance. That instance's onCreate reads the flag,
     * clears it and reopens settings.
     */
    private static boolean backToSettings;   // set for the recreate() a theme change needs

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, because it may overwrite the saved view mode and panel that everything
        // below reads.
        applyStartScreen();   // before the view mode is first read
        // Copied into Net before any speed text is formatted. displaySettingsChanged copies it
        // again after a settings change.
        Net.useBytes = Prefs.megabytes(this);
        Ui.theme(Prefs.theme(this));   // before any view is built
        ui = new Ui(this);
        // Also reapplied in applyScreenSettings on every resume, so a changed orientation setting
        // takes effect on return.
        setRequestedOrientation(Device.orientation(this));
        speed = new SpeedDisplay(this, ui);
        speed.setTickListener(this);
        panel = new SidePanel(this, ui);
        // Choosing another panel reruns arrange(), so the graph can be hidden or shown for the
        // System panel.
        panel.setOnPanelChosen(new Runnable() {
            @Override public void run() { arrange(); }
        });
        settings = new SettingsScreen(this, ui, versionName(), this);
        // The activity serves as both the context and the Output for the runner.
        tests = new TestRunner(this, this);

        LinearLayout root = ui.column();
        root.setBackgroundColor(Ui.BG);
        // Touch build: leave full screen and paint the system bars in the background colour.
        if (ui.touch) {
            Window w = getWindow();
            w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            w.setStatusBarColor(Ui.BG);
            w.setNavigationBarColor(Ui.BG);
            // Dark bar icons on a light theme.
            if (Ui.light) w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        // Compact screens get tighter padding; all values are in dp, converted by ui.dp.
        if (ui.compact) root.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(10));
        else root.setPadding(ui.dp(40), ui.dp(20), ui.dp(40), ui.dp(14));

        // The monitor and the settings screen share one frame; only one of them is visible.
        FrameLayout panes = new FrameLayout(this);
        mainView = buildMain();
        // Settings starts hidden. openSettings later swaps the visibility of the two panes.
        settings.view().setVisibility(View.GONE);
        panes.addView(mainView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        panes.addView(settings.view(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(panes, ui.fill(0));

        msgTv = ui.text("", 14, Ui.TEXT2, false);
        msgTv.setPadding(0, ui.dp(6), 0, 0);
        Ui.hideWhenEmpty(msgTv);
        root.addView(msgTv);

        // Touch build: the content is fitted inside the system bars.
        if (ui.touch) {
            FrameLayout frame = new FrameLayout(this);
            frame.setBackgroundColor(Ui.BG);
            // Fitting system windows insets the frame by the system bars, so content is not drawn
            // under the bars that are now shown after full screen was cleared.
            frame.setFitsSystemWindows(true);
            frame.addView(root, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setContentView(frame);
        } else {
            setContentView(root);
        }

        // Must run after buildMain, since arrange() touches the chips, the panel and the graph
        // built there.
        applyView();
        // After a theme change, the recreated activity returns to settings instead of focusing the
        // test button.
        if (backToSettings) {
            backToSettings = false;
            openSettings(true);
        } else {
            // Posted so the focus request runs after the content view has been attached and laid
            // out.
            root.post(new Runnable() { @Override public void run() { testBtn.requestFocus(); } });
        }

        // Runs on every create, so the overlay state follows the saved preference.
        OverlayService.sync(this);
        askForUsageAccess();
        checkForUpdate();
    }

    /**
     * At most once a day, and off the UI thread, looks for a newer release and mentions it.
     */
    private void checkForUpdate() {
        if (!Prefs.updateCheck(this)) return;
        // 24L * 60 * 60 * 1000 is 86,400,000 ms, one day; the L keeps the product in long
        // arithmetic.
        if (System.currentTimeMillis() - Prefs.updateChecked(this) < 24L * 60 * 60 * 1000) return;
        // A new thread keeps the UI thread free while the check runs.
        new Thread(new Runnable() {
            @Override public void run() {
                Updater.Release r;
                try { r = Updater.newer(MainActivity.this); }
                catch (Exception quietly) { return; }   // a failed check stays silent
                // The check time is saved only when newer() did not throw, so a failed check is
                // tried again on the next create.
                Prefs.setUpdateChecked(MainActivity.this, System.currentTimeMillis());
                // A null result means nothing newer was found. The message goes through
                // runOnUiThread because say() changes views.
                if (r != null) runOnUiThread(new Runnable() { @Override public void run() {
                    say("TV Monitor " + r.version + " is out. Settings → Startup → Update installs it.");
                }});
            }
        }).start();
    }

    /**
     * Once, on a touch device, asks for usage access so data per app can be listed.
     */
    private void askForUsageAccess() {
        // Returns at once on non-touch builds, when the question was already asked, or when access
        // is already granted.
        if (!ui.touch || Prefs.askedUsageAccess(this) || AppUsage.allowed(this)) return;
        // Saved before the dialog shows, so the question is never repeated, even if the dialog is
        // dismissed.
        Prefs.setAskedUsageAccess(this);
        new AlertDialog.Builder(this, Ui.DIALOG)
            .setTitle("See data used by each app?")
            .setMessage("TV Monitor can list how much data each app has used. Android needs you to "
                + "switch that on once:\n\n"
                + "Tap Allow, find TV Monitor in the list and turn it on.\n\n"
                + "Everything else works without it, and you can do this later from the Data by app card.")
            .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    // startActivity throws when no activity handles this settings action; the
                    // catch turns that into a status message.
                    try { startActivity(new Intent(android.provider.Settings
                            .ACTION_USAGE_ACCESS_SETTINGS)); }
                    catch (Exception e) {
                        say("This device has no settings screen for usage access.");
                    }
                }
            })
            .setNegativeButton("Not now", null)
            .show();
    }

    // Applies the chosen startup screen to the saved view mode and panel.
    private void applyStartScreen() {
        // Writes the saved preferences themselves, so later reads of viewMode and panel see the
        // start screen. SYSTEM means Full mode with the System panel.
        switch (Prefs.startScreen(this)) {
            case SIMPLE: Prefs.setViewMode(this, Prefs.ViewMode.SIMPLE); break;
            case FULL:   Prefs.setViewMode(this, Prefs.ViewMode.FULL);   break;
            case SYSTEM: Prefs.setViewMode(this, Prefs.ViewMode.FULL);
                         Prefs.setPanel    (this, Prefs.Panel.SYSTEM);   break;
            default:     /* keep what was saved */                        break;
        }
    }

    private String versionName() {
        // Returns an empty string when the package info lookup throws.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation and keep-screen-on are reapplied because settings may have changed them
        // while the activity was away.
        applyScreenSettings();
        settings.refresh();
        updateDetails();
        // Ticks only run while resumed; speed.stop() in onPause pairs with this call.
        speed.start();
        inFront = true; resumed = true;
        // Both flags must be set before this call, because tellOverlay reads resumed.
        tellOverlay();
        UpdateReceiver.askToInstall(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping first means no tick arrives after the activity leaves the front.
        speed.stop();
        inFront = false; resumed = false;
        tellOverlay();
    }

    /** Tells the overlay whether the main screen is showing. */
    private void tellOverlay() {
        // False while settings cover the main view, even when the activity itself is in front.
        OverlayService.appMainShowing = resumed && mainView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Rebuild the results strip, keeping its note, when it no longer fits the screen.
        if (results.fitsScreen()) return;
        // The new strip goes back at the same index with the old layout params, so it keeps its
        // place among its siblings.
        View old = results.view();
        ViewGroup parent = (ViewGroup) old.getParent();
        int at = parent.indexOfChild(old);
        parent.removeViewAt(at);
        // The note is the only state carried into the new strip.
        String note = results.note();
        results = new ResultsStrip(this, ui);
        results.note(note);
        parent.addView(results.view(), at, old.getLayoutParams());
    }

    @Override
    public void onBackPressed() {
        // Back inside Settings returns to the main screen.
        if (settings.view().getVisibility() == View.VISIBLE) { openSettings(false); return; }
        super.onBackPressed();
    }

    private View buildMain() {
        LinearLayout body = ui.column();

        LinearLayout header = ui.row();
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.icon);
        mark.setBackground(ui.round(0, 7));
        // Clipping to the outline gives the icon the rounded corners of its background.
        mark.setClipToOutline(true);
        // The icon is 26 dp square on compact screens and 30 dp otherwise, with a 10 dp gap before
        // the title.
        int m = ui.dp(ui.compact ? 26 : 30);
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(m, m);
        ml.rightMargin = ui.dp(10);
        header.addView(mark, ml);
        header.addView(ui.text("TV Monitor", ui.compact ? 22 : 26, Ui.TEXT, true));

        connTv = ui.text("", 14, Ui.MUTED, false);

        if (ui.compact) {
            // Compact: a spacer fills the header; the connection line goes below it.
            header.addView(new View(this), ui.weight(1, 0, 1));
        } else {
            connTv.setPadding(ui.dp(18), ui.dp(4), 0, 0);
            // In the wide layout, the connection line takes the header's spare width between the
            // title and the tabs.
            header.addView(connTv, ui.weight(1, 0, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        simpleChip = ui.tab("Simple", new Runnable() { @Override public void run() { setViewMode(Prefs.ViewMode.SIMPLE); } });
        fullChip   = ui.tab("Full",   new Runnable() { @Override public void run() { setViewMode(Prefs.ViewMode.FULL);   } });
        header.addView(ui.tabRow(new Button[] {simpleChip, fullChip}));
        body.addView(header);
        // The same TextView is added in only one place, either here or in the header, because a
        // view can have only one parent.
        if (ui.compact) {
            connTv.setPadding(0, ui.dp(6), 0, 0);
            body.addView(connTv);
        }

        detailsTv = ui.text("", 12, Ui.MUTED, false);
        detailsTv.setTypeface(Typeface.MONOSPACE);
        detailsTv.setPadding(0, ui.dp(4), 0, 0);
        body.addView(detailsTv);

        // Steady digits keep the footnote's width from changing every tick.
        results = new ResultsStrip(this, ui);
        bootTv = Ui.steadyDigits(ui.text("", 12, Ui.MUTED, false));
        // The side panel shows the since-boot traffic line as its footnote; onTick fills in its
        // text.
        panel.setFootnote(bootTv);

        testBtn = ui.action("Test speed & lag", true, new Runnable() { @Override public void run() {
            // runBoth returns false when a test is already running, and started() then tells the
            // user.
            started(tests.runBoth());
        }});
        settingsBtn = ui.action("Settings", false, new Runnable() { @Override public void run() {
            openSettings(true);
        }});
        final Button resultsBtn = ui.action("Tests & history", false, new Runnable() { @Override public void run() {
            showResultsMenu();
        }});

        // The compact order is cards, test button, button row, results strip, graph, panel;
        // buildPhoneBody adds everything after the cards.
        if (ui.compact) {
            body.addView(speed.cards(), ui.below(14));
            return buildPhoneBody(body, resultsBtn);
        }
        // The wide order is results strip, speed cards, graph and panel, then the button row.
        body.addView(results.view(), ui.below(14));
        body.addView(speed.cards(), ui.below(14));

        // Graph and side panel side by side, two to one.
        LinearLayout graphs = new LinearLayout(this);
        // Weights 2 and 1 split the row two to one. The 12 dp right margin on the graph is the gap
        // that arrange() later switches off.
        graphs.addView(speed.graphCard(), ui.weight(2, ui.dp(12), ViewGroup.LayoutParams.MATCH_PARENT));
        graphs.addView(panel.view(), ui.weight(1, 0, ViewGroup.LayoutParams.MATCH_PARENT));
        // The graph row takes the remaining height, so the buttons stay at the bottom.
        body.addView(graphs, ui.fill(12));

        LinearLayout row = ui.row();
        row.addView(testBtn);
        row.addView(resultsBtn, ui.leftGap(10));
        row.addView(settingsBtn, ui.leftGap(10));
        body.addView(row, ui.below(10));
        return body;
    }

    /**
     * Compact layout: everything in one scrolling column, with a fixed-height graph.
     */
    private View buildPhoneBody(LinearLayout body, Button resultsBtn) {
        // The test button spans the full width, and the other two buttons share the next row
        // equally.
        body.addView(testBtn, ui.below(12));

        LinearLayout second = ui.row();
        second.addView(resultsBtn, ui.weight(1, ui.dp(8), ViewGroup.LayoutParams.WRAP_CONTENT));
        second.addView(settingsBtn, ui.weight(1, 0, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(second, ui.below(8));

        body.addView(results.view(), ui.below(12));

        // Inside a ScrollView the height is unbounded, so the graph gets a fixed 240 dp instead of
        // a weight.
        LinearLayout.LayoutParams g = new LinearLayout.LayoutParams(-1, ui.dp(240));
        g.topMargin = ui.dp(12);
        body.addView(speed.graphCard(), g);
        body.addView(panel.view(), ui.below(12));

        // The whole column scrolls, so the panel below the graph can still be reached on small
        // screens.
        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        sv.addView(body);
        return sv;
    }

    private void setViewMode(Prefs.ViewMode m) {
        // Returning early skips a second layout pass and panel refresh when the current tab is
        // pressed again.
        if (m == Prefs.viewMode(this)) return;   // already in this mode
        Prefs.setViewMode(this, m);
        applyView();
    }

    private void applyView() {
        arrange();
        // The panel is only visible, and so only refreshed, in Full.
        if (Prefs.viewMode(this) == Prefs.ViewMode.FULL) panel.refresh();
    }

    /** Shows or hides the panel and the graph for the current view mode and panel. */
    private void arrange() {
        // Example: Simple shows only the graph; Full with the System panel hides the graph and
        // shows the panel; Full with any other panel shows both.
        boolean simple = Prefs.viewMode(this) == Prefs.ViewMode.SIMPLE;
        simpleChip.setSelected(simple);
        fullChip.setSelected(!simple);

        // The panel is hidden in Simple mode.
        panel.view().setVisibility(simple                        ? View.GONE : View.VISIBLE);
        View graph = speed.graphCard();
        // In Full, the System panel takes the graph's place.
        graph.setVisibility(simple || Prefs.panel(this) != Prefs.Panel.SYSTEM ? View.VISIBLE : View.GONE);

        // The gap between graph and panel only exists in the wide layout while the panel shows.
        if (!ui.compact) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) graph.getLayoutParams();
            // The margin is only touched in the wide layout, where the graph's params are
            // LinearLayout params with a weighted width.
            lp.rightMargin = simple ? 0 : ui.dp(12);
            graph.setLayoutParams(lp);
        }
        // Passes the mode on so SpeedDisplay can adjust its own views.
        speed.setSimple(simple);
    }

    // Settings hands control back to the main screen.
    @Override public void closeSettings() { openSettings(false); }

    /** Every view was built from the old colours, so the Activity is recreated. */
    @Override public void themeChanged() { backToSettings = true; recreate(); }

    private void openSettings(boolean open) {
        // The two panes always have opposite visibility. The overlay is told afterwards because it
        // reads the main view's visibility.
        mainView.setVisibility(open ? View.GONE : View.VISIBLE);
        settings.view().setVisibility(open ? View.VISIBLE : View.GONE);
        tellOverlay();
        if (open) {
            // Settings refreshes before taking focus, so it shows current values as it appears.
            settings.refresh();
            settings.focus();
        }
        else settingsBtn.requestFocus(); // focus goes back to the button that opened it
    }

    private void updateDetails() {
        // With details switched off the line is hidden and no text is built.
        boolean show = Prefs.showDetails(this);
        detailsTv.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;
        String line = Net.details(this) + "  ·  Test group: " + Net.label(this);
        // The wide layout adds screen, audio and video lines; the compact layout keeps only the
        // single line.
        if (!ui.compact) {
            line += "\nScreen  " + Sys.screen(this) + "\nAudio   " + Sys.audio(this)
                  + "\nVideo   " + Sys.video();
        }
        detailsTv.setText(line);
    }

    /**
     * Called each tick with since-boot byte totals. With t counting 1, 2, 3 and so on, text
     * updates at t = 1, 4, 7, and the panel at t = 1, 31, 61, or at every odd t while the System
     * panel is chosen.
     */
    @Override
    public void onTick(int t, long downBytes, long upBytes) {
        // Text lines update every third tick.
        if (t % 3 == 1) {
            // Non-breaking spaces keep each arrow, number and unit together.
            String drops = "Drops today " + (Prefs.dropLog(this) ? DropLog.countToday(this) : "log off");
            // Only the spaces inside each part become non-breaking; the two plain spaces between
            // the parts can still break.
            String traffic = (("↓ " + Net.bytes(downBytes)).replace(' ', '\u00A0')) + "  "
                           + (("↑ " + Net.bytes(upBytes)).replace(' ', '\u00A0'));
            updateDetails();
            // Compact puts the drop count on the second line of the footnote; wide puts it after
            // the connection text.
            if (ui.compact) {
                connTv.setText(Net.connection(this));
                bootTv.setText("Since the phone turned on\n" + traffic + "   " + drops);
            } else {
                connTv.setText(Net.connection(this) + "     " + drops);
                bootTv.setText("Since the " + Device.noun(this) + " turned on  " + traffic);
            }
        }
        // Simple has no panel to refresh.
        if (Prefs.viewMode(this) == Prefs.ViewMode.SIMPLE) return;
        // The System panel is refreshed more often while it is up.
        boolean watchSystem = Prefs.panel(this) == Prefs.Panel.SYSTEM;
        // Example: with System chosen, t = 3 refreshes because 3 % 2 == 1; with another panel,
        // only t % 30 == 1 refreshes.
        if (t % 30 == 1 || (watchSystem && t % 2 == 1)) panel.refresh();
    }

    // -----------------------------------------------------------------------------------------
    // Test callbacks
    // -----------------------------------------------------------------------------------------

    @Override public void say(String s) {
        // Every message, from tests, dialogs or the update thread, ends up here and must run on
        // the UI thread because it changes a view.
        msgTv.setText(s);
        msgTv.removeCallbacks(clearMessage);      // a newer message restarts the timer
        msgTv.postDelayed(clearMessage, 10000);   // cleared after ten seconds
    }

    @Override public void applyScreenSettings() {
        // Called on resume and by the test runner, so the settings take effect without a restart.
        setRequestedOrientation(Device.orientation(this));
        // Keeping the screen on is only offered on touch devices.
        if (ui.touch && Prefs.keepScreenOn(this)) getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] results) {
        if (code != TouchSettingsUi.ASK_NOTIFICATIONS) return;
        // An empty result array counts as denied.
        boolean granted = results.length > 0
                && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
        say(granted
                ? "Live speed is now in the status bar."
                : "Notifications are off for TV Monitor, so the speed can't show in the status bar. Turn them on in Android's app settings.");
        // Refreshed so settings reflect the new permission state.
        settings.refresh();
    }

    @Override public void displaySettingsChanged() {
        // Copied again so later speed text follows the new setting, then the details and layout
        // are rebuilt.
        Net.useBytes = Prefs.megabytes(this);
        updateDetails();
        applyView();
    }

    @Override public void sessionReset() {
        // Only the live session is reset; saved results and the strip are left as they are.
        speed.resetSession();
    }

    @Override public void dataDeleted() {
        // After deletion, the session, strip, note, settings and display are all reset, so nothing
        // shows removed data.
        speed.resetSession();
        results.load();
        results.note("");
        settings.refresh();
        displaySettingsChanged();
    }

    @Override public void progress(String log) {
        // Kept in full for finished(). With no newline, lastIndexOf gives -1, so +1 starts at 0
        // and the whole log becomes the note.
        lastProgress = log;
        // Only the last line of the log is shown.
        results.note(log.substring(log.lastIndexOf('\n') + 1));
    }

    private void started(boolean started) {
        // A false result means the runner refused to start a second test.
        if (!started) say("A test is already running (it may have been started from a phone). Try again when it finishes.");
    }

    /**
     * Each failure line calls say() and replaces the one before, so only the last failure stays on
     * the status line.
     */
    @Override public void finished(String summary) {
        // Stored results are reloaded before the note is set, so the summary replaces the last
        // progress line.
        results.load();
        results.note(summary);
        // Failures from the log go to the status line.
        for (String line : lastProgress.split("\n")) if (line.contains("failed")) say(line);
        // The Compare panel shows the new result.
        if (Prefs.panel(this) == Prefs.Panel.COMPARE) panel.refresh();
    }

    // -----------------------------------------------------------------------------------------
    // Results menu
    // -----------------------------------------------------------------------------------------

    private void showResultsMenu() {
        // The switch maps these items by position, so reordering them means changing the cases
        // too.
        final String[] items = {
            "Results summary (to copy or share)",
            "Compare past tests",
            "Internet drop log",
            "System info",
            "Run the speed test only",
            "Run the lag test only",
        };
        new AlertDialog.Builder(this, Ui.DIALOG)
            .setTitle("Tests & history")
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    switch (which) {
                        case 0: showSummary(); break;
                        // Items 1 to 3 open a panel; items 4 and 5 start a single test and report
                        // a clash through started().
                        case 1: openPanel(Prefs.Panel.COMPARE); break;
                        case 2: openPanel(Prefs.Panel.DROPS);   break;
                        case 3: openPanel(Prefs.Panel.SYSTEM);  break;
                        case 4: started(tests.runSpeed()); break;
                        case 5: started(tests.runLag()); break;
                    }
                }
            })
            .setNegativeButton("Close", null)
            .show();
    }

    /**
     * Switches to Full and shows the chosen panel.
     */
    private void openPanel(Prefs.Panel which) {
        // Only the saved mode is written here; this method does not update the chips or visibility
        // itself.
        Prefs.setViewMode(this, Prefs.ViewMode.FULL);
        panel.show(which);
    }

    private void showSummary() {
        // Captured as final so the share handler sends exactly the text the dialog shows.
        final String s = History.summary(this);
        AlertDialog.Builder b = new AlertDialog.Builder(this, Ui.DIALOG)
            .setTitle("Results summary").setMessage(s)
            .setPositiveButton("Close", null);
        b.setNeutralButton("Share…", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                // A plain-text send intent that carries the summary as its extra text.
                Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, s);
                // Some devices have no app that can take the share.
                if (getPackageManager().queryIntentActivities(i, 0).isEmpty())
                    say("This " + Device.noun(MainActivity.this) + " has no sharing apps. Take a photo of the summary with your phone instead.");
                else startActivity(Intent.createChooser(i, "Share results"));
            }
        }).show();
    }
}
