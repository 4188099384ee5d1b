/*
 * Decides whether the device is a TV, phone or tablet. `isTv` is the base test: `isPhone`, `noun`
 * and `orientation` all call it first. `orientation` also reads the rotation preference. Every
 * call asks the system services again and nothing is cached.
 */
package com.elteren.netmonitor.data;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/**
 * Device-shape decisions with one owner. Everything that has to know "is this
 * a TV, a phone or a tablet" asks here.
 */
public final class Device {

    private Device() {}

    /**
     * Returns true if the current UI mode is television. Otherwise it falls back to the leanback
     * feature or the Fire TV feature string, which covers devices that report another UI mode.
     */
    public static boolean isTv(Context ctx) {
        UiModeManager ui = (UiModeManager) ctx.getSystemService(
                Context.UI_MODE_SERVICE);
        if (ui != null
                && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        PackageManager pm = ctx.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || pm.hasSystemFeature("amazon.hardware.fire_tv");
    }

    /** A small screen that is not a TV. */
    public static boolean isPhone(Context ctx) {
        if (isTv(ctx)) return false;
        // A smallest width of 600dp is the line between phone and tablet: 411dp gives a phone,
        // 800dp gives a tablet.
        return ctx.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /** Requested orientation. A TV ignores the setting and stays landscape. */
    public static int orientation(Context ctx) {
        if (isTv(ctx)) return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        switch (Prefs.rotation(ctx)) {
            case UPRIGHT:  return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case SIDEWAYS: return ActivityInfo
                    .SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            // FULL_USER lets the system's user rotation setting decide.
            default:       return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
        }
    }

    /** The right word for this screen's class in catch-all copy. */
    public static String noun(Context ctx) {
        // Anything that is neither TV nor phone is called a tablet.
        return isTv(ctx) ? "TV" : isPhone(ctx) ? "phone" : "tablet";
    }
}
