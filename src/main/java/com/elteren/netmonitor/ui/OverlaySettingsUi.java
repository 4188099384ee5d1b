/*
 * Builds the overlay settings page and the colour settings page as rows through SettingsRows. Each
 * row reads its current value from Prefs through a supplier and writes changes back through a
 * callback. Most writes are followed by applied(), which calls OverlayService.sync so the running
 * overlay picks up the change, and then a status line goes out through Messages. Switching the
 * overlay on is gated on the overlay permission. Per-level colours are picked in a dialog that
 * reopens after each choice until Done.
 */
package com.elteren.netmonitor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.LinearLayout;

import com.elteren.netmonitor.OverlayService;
import com.elteren.netmonitor.data.Device;
import com.elteren.netmonitor.data.Prefs;
import com.elteren.netmonitor.data.Sys;

import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

/** The overlay controls: position, size, when to show, colours and what goes inside the box. */
public final class OverlaySettingsUi {

    /**
     * Receives status text for the user. setOverlay passes an empty string when the overlay is
     * switched off.
     */
    public interface Messages {
        void say(String text);
    }

    private final Context ctx;
    private final SettingsRows rows;
    private final Messages messages;

    public OverlaySettingsUi(Context ctx, SettingsRows rows, Messages messages) {
        this.ctx = ctx;
        this.rows = rows;
        this.messages = messages;
    }

    // ---- Overlay page -----------------------------------------------------

    public void buildOverlayPage(LinearLayout out) {
        // Suppliers are lambdas that read Prefs when called, so the value is read at that moment
        // rather than fixed when the row is built.
        rows.onOff(out, "Speed overlay", "A small speed box on top of other apps",
            () -> Prefs.overlayOn(ctx), this::setOverlay);

        rows.button(out, "Position", "",
            () -> Prefs.overlayPosition(ctx).label(),
            () -> rows.pickOne("Overlay position", Prefs.OverlayPosition.values(), Prefs.overlayPosition(ctx), position -> {
                Prefs.setOverlayPosition(ctx, position);
                applied();
                describePlacement();
            }));

        // sizes is captured once, and the callback's index is used directly as an index into it.
        // This works because sizeNames was built in the same values() order.
        Prefs.OverlaySize[] sizes = Prefs.OverlaySize.values();
        String[] sizeNames = new String[sizes.length];
        for (int i = 0; i < sizes.length; i++) sizeNames[i] = sizes[i].shortLabel();
        rows.options(out, "Size", "", sizeNames,
            () -> Prefs.overlaySize(ctx).ordinal(),
            ordinal -> {
                Prefs.setOverlaySize(ctx, sizes[ordinal]);
                applied();
                describePlacement();
            });

        rows.choice(out, "When to show", "Hide it while things are fine", Prefs.OverlayShow.values(),
            () -> Prefs.overlayShow(ctx),
            mode -> {
                Prefs.setOverlayShow(ctx, mode);
                applied();
                messages.say(mode == Prefs.OverlayShow.PROBLEMS_ONLY
                    ? "Problems only: the overlay stays hidden until the internet drops, or speed stays under the HD speed for 10 s while "
                        + "something is downloading."
                    : "The overlay is always shown.");
            });

        rows.button(out, "Show in overlay", "",
            this::shownItems,
            this::chooseItems);

        // This row is added last, which matches the messages in askForPermission that point to the
        // bottom of the page.
        new PermissionsUi(ctx, rows, messages).buildRow(out);
    }

    // ---- Colour page ------------------------------------------------------

    public void buildColourPage(LinearLayout out) {
        rows.choice(out, "Speed colours", "How the overlay shows 4K / HD / slow", Prefs.ColourMode.values(),
            () -> Prefs.colourMode(ctx),
            mode -> {
                Prefs.setColourMode(ctx, mode);
                applied();
                describeColours();
            });

        rows.button(out, "Colours", "",
            () -> {
                StringBuilder summary = new StringBuilder();
                for (Prefs.SpeedLevel level : Prefs.SpeedLevel.values()) {
                    // Joins the colour labels with " / " in SpeedLevel declaration order.
                    summary.append(summary.length() == 0 ? "" : " / ").append(Prefs.colour(ctx, level).label());
                }
                return summary.toString();
            },
            this::chooseColours);

        thresholdRow(out, "4K from", "Mb/s needed to count as 4K-ready",
            Prefs.UHD_4K_STEPS, () -> Prefs.uhd4kSpeed(ctx), v -> Prefs.setUhd4kSpeed(ctx, v));
        thresholdRow(out, "HD from", "Mb/s needed to count as HD-ready",
            Prefs.HD_STEPS, () -> Prefs.hdSpeed(ctx), v -> Prefs.setHdSpeed(ctx, v));

        rows.button(out, "Box style", "",
            () -> Prefs.boxStyle(ctx).label(),
            () -> rows.pickOne("Overlay box style", Prefs.BoxStyle.values(), Prefs.boxStyle(ctx), style -> {
                Prefs.setBoxStyle(ctx, style);
                applied();
            }));
    }

    /**
     * Shows the steps as option labels and maps the saved value back to its position in steps. The
     * supplier returns -1 when the saved value matches no step. Choosing an option stores
     * steps[i], not the index.
     */
    private void thresholdRow(LinearLayout out, String title, String summary, int[] steps,
                              IntSupplier get, IntConsumer set) {
        String[] labels = new String[steps.length];
        for (int i = 0; i < steps.length; i++) labels[i] = String.valueOf(steps[i]);
        rows.options(out, title, summary, labels,
            () -> {
                int current = get.getAsInt();
                for (int i = 0; i < steps.length; i++) if (steps[i] == current) return i;
                return -1;
            },
            i -> {
                set.accept(steps[i]);
                applied();
                describeColours();
            });
    }

    // ---- Behaviour --------------------------------------------------------

    /** Push a change to the running overlay. */
    private void applied() {
        // Every preference change on these pages ends here, except overlay item toggles, which
        // Sys.set saves without it.
        OverlayService.sync(ctx);
    }

    private void setOverlay(boolean on) {
        // Returns early when the state is unchanged, so the overlay isn't re-synced and no message
        // is repeated.
        if (on == Prefs.overlayOn(ctx)) return;
        // Without the permission the preference is not saved, so the user has to switch the
        // overlay on again after granting it, as the message says.
        if (on && !Settings.canDrawOverlays(ctx)) {
            askForPermission();
            return;
        }
        Prefs.setOverlayOn(ctx, on);
        applied();
        // Turning the overlay off sends an empty message.
        messages.say(on ? "Overlay on. " + colourText() + " It comes back after a restart." : "");
    }

    private void askForPermission() {
        if (Device.isTv(ctx)) {
            messages.say("The overlay needs \"Display over other apps\" permission for TV Monitor. If no settings screen opened, use "
                + "Permissions → Allow on this TV, below.");
        } else {
            messages.say("Turn on \"Allow display over other apps\" for TV Monitor, then come back and switch the overlay on.");
        }
        // startActivity throws when nothing handles the intent. The catch then points the user to
        // the Permissions row instead.
        try {
            ctx.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + ctx.getPackageName())));
        } catch (Exception e) {
            messages.say("This " + Device.noun(ctx) + " hides the overlay permission screen. Use Permissions → Allow on this TV, "
                + "at the bottom of this page.");
        }
    }

    private void describePlacement() {
        // Locale.ROOT keeps the lowercasing the same on every device locale.
        String where = Prefs.overlayPosition(ctx).label().toLowerCase(Locale.ROOT);
        String size = Prefs.overlaySize(ctx).label().toLowerCase(Locale.ROOT);
        messages.say(Prefs.overlayOn(ctx)
            ? "Overlay moved to " + where + ", size " + size + "."
            : "Saved. Turn the overlay on to see it (" + where + ", " + size + ").");
    }

    private String shownItems() {
        StringBuilder kept = new StringBuilder();
        for (int i = 0; i < Sys.OV_ITEMS.length; i++) {
            if (Sys.on(ctx, Sys.OV_ITEMS[i])) kept.append(kept.length() == 0 ? "" : ", ").append(Sys.OV_SHORT[i]);
        }
        // Returns "none" rather than an empty summary when no items are on.
        return kept.length() == 0 ? "none" : kept.toString();
    }

    private void chooseItems() {
        boolean[] checked = new boolean[Sys.OV_ITEMS.length];
        for (int i = 0; i < checked.length; i++) checked[i] = Sys.on(ctx, Sys.OV_ITEMS[i]);
        rows.pickMany("Show on the overlay", Sys.OV_NAMES, checked,
            (i, on) -> Sys.set(ctx, Sys.OV_ITEMS[i], on));
    }

    private void describeColours() {
        messages.say(colourText());
    }

    private String colourText() {
        Prefs.ColourMode mode = Prefs.colourMode(ctx);
        if (mode == Prefs.ColourMode.OFF) return "Overlay colours off: the overlay stays dark and just shows 4K / HD as text.";
        return "Overlay colours (" + mode.label().toLowerCase(Locale.ROOT) + "): "
            + colourName(Prefs.SpeedLevel.UHD_4K) + " 4K at " + Prefs.uhd4kSpeed(ctx) + " Mb/s and up, "
            + colourName(Prefs.SpeedLevel.HD) + " HD at " + Prefs.hdSpeed(ctx) + " Mb/s and up, "
            + colourName(Prefs.SpeedLevel.SLOW) + " when it stays below that, dark when idle.";
    }

    private String colourName(Prefs.SpeedLevel level) {
        return Prefs.colour(ctx, level).label().toLowerCase(Locale.ROOT);
    }

    private void chooseColours() {
        Prefs.SpeedLevel[] levels = Prefs.SpeedLevel.values();
        // Adds one extra entry at the end that resets every level to its standard colour.
        String[] choices = new String[levels.length + 1];
        for (int i = 0; i < levels.length; i++) {
            choices[i] = levels[i].label() + ":  " + Prefs.colour(ctx, levels[i]).label();
        }
        choices[levels.length] = "Use the default colours (green / amber / red)";
        new AlertDialog.Builder(ctx, Ui.DIALOG)
            .setTitle("Overlay colours")
            .setItems(choices, (dialog, which) -> {
                if (which < levels.length) {
                    chooseColour(levels[which]);
                } else {
                    // Writes every level's standard colour, then refreshes once.
                    for (Prefs.SpeedLevel level : levels) Prefs.setColour(ctx, level, level.standard);
                    coloursChanged();
                }
            })
            .setNegativeButton("Done", null)
            .show();
    }

    private void chooseColour(Prefs.SpeedLevel level) {
        // After a pick, chooseColours reopens the list, so several levels can be set in one pass
        // until Done closes it.
        rows.pickOne("Colour for " + level.label(), Prefs.SpeedColour.values(), Prefs.colour(ctx, level), colour -> {
            Prefs.setColour(ctx, level, colour);
            coloursChanged();
            chooseColours();
        });
    }

    private void coloursChanged() {
        applied();
        // Refreshing the rows updates the Colours summary to the new labels.
        rows.refresh();
        describeColours();
    }
}
