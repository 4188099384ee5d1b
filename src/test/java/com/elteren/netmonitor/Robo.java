/*
 * What the tests share: the host's real clock (RealClock), the device kinds, and finding and
 * pressing views by their text, as a user reads and presses them.
 */
package com.elteren.netmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

final class Robo {

    private Robo() {}

    /** SystemClock.sleep waits until the fake clock, which idle() moves with real time, gets there. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            long until = SystemClock.uptimeMillis() + ms;
            while (SystemClock.uptimeMillis() < until) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Makes this device a TV: television UI mode and leanback. */
    static void tv() {
        shadowOf((UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    }

    /**
     * Makes a cable network (network id = legacy type, as Robolectric wants) the only and active
     * one, with this IPv4 address when one is given. No default route, so no router is probed.
     */
    static void cable(String address) throws Exception {
        ShadowConnectivityManager scm = shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        Network n = ShadowNetwork.newInstance(ConnectivityManager.TYPE_ETHERNET);
        scm.clearAllNetworks();
        scm.addNetwork(n, info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        scm.setNetworkCapabilities(n, caps);
        if (address != null) {
            LinkProperties lp = new LinkProperties();
            lp.addLinkAddress(new LinkAddress(InetAddress.getByName(address), 24));
            scm.setLinkProperties(n, lp);
        }
        scm.setActiveNetworkInfo(info);
    }

    /** Lets ms pass, as idle() does, while the TrafficStats totals rise at these rates (bytes a second). */
    static void flow(double down, double up, long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            long t0 = SystemClock.elapsedRealtime();
            step();
            double s = (SystemClock.elapsedRealtime() - t0) / 1000.0;
            ShadowTrafficStats.setTotalRxBytes((int) (Math.max(0, TrafficStats.getTotalRxBytes()) + down * s));
            ShadowTrafficStats.setTotalTxBytes((int) (Math.max(0, TrafficStats.getTotalTxBytes()) + up * s));
        }
    }

    /**
     * Lets ms pass on the app's clock, with the main looper kept in step; real time passes at
     * least as fast, so a slow machine gets the same ticks.
     */
    static void idle(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) step();
    }

    /** Lets time pass until the condition holds, or fails after the given seconds. */
    static void until(int seconds, BooleanSupplier done) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            step();
        }
    }

    private static void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Every shown text under a view, a line each. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** The shown view whose text is exactly this. */
    static TextView find(View root, String text) {
        List<TextView> found = new ArrayList<>();
        search(root, text, found);
        if (found.isEmpty()) throw new AssertionError("no \"" + text + "\" in\n" + texts(root));
        return found.get(0);
    }

    private static void search(View v, String text, List<TextView> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) found.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) search(g.getChildAt(i), text, found);
        }
    }

    /** Presses the shown view with this text. */
    static void press(View root, String text) {
        find(root, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the option (a chip or a button) in the settings row with this label. */
    static void choose(View root, String row, String option) {
        for (ViewParent p = find(root, row).getParent(); p instanceof ViewGroup; p = p.getParent()) {
            List<TextView> found = new ArrayList<>();
            search((View) p, option, found);
            if (!found.isEmpty()) {
                found.get(0).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no \"" + option + "\" by \"" + row + "\"");
    }

    /** The speed box the service put over other apps, or null. */
    static TextView box() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class))).getViews();
        return views.isEmpty() ? null : (TextView) views.get(views.size() - 1);
    }

    /** The dialog in front. */
    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) throw new AssertionError("no dialog");
        return (AlertDialog) d;
    }

    /** The dialog's title, message and list, as shown. */
    static String dialogText() {
        return texts(dialog().getWindow().getDecorView());
    }

    /** Picks item i of the dialog's list. */
    static void pick(int i) {
        ListView list = dialog().getListView();
        shadowOf(list).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses one of the dialog's buttons (DialogInterface.BUTTON_...). */
    static void button(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
