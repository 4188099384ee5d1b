/*
 * On each broadcast it receives, asks OverlayService to sync the overlay, but only while the
 * overlay is wanted.
 */
package com.elteren.netmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Brings the overlay back on start-up if it was switched on. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!OverlayService.wanted(context)) return;
        OverlayService.sync(context);
    }
}
