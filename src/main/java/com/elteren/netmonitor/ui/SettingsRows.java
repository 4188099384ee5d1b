/*
 * Builds the rows of a settings screen and the popups some rows open, keeping every on-screen
 * selection in step with the value it shows. Each builder adds a card to the given body through
 * shell(), then registers a refresher that reads the current value through a supplier and repaints
 * its control. Any pick, whether a chip tap or a popup choice, calls the setter first and then
 * refresh(), which runs all refreshers, so related rows update together. Controls show no
 * selection or button text until refresh() runs once.
 */
package com.elteren.netmonitor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.netmonitor.data.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * The builders behind every Settings control — an option row, a choice, an
 * on/off row and a picker button — plus the popups those pickers open.
 *
 * <p>They all resolve to the same thing: a titled card with its controls.
 * {@link #refresh} repaints the selection of every control built here.
 */
public final class SettingsRows {

    /** Receives the new state of an on/off row. */
    public interface OnOff {
        void set(boolean on);
    }

    /** One entry of a multi-select list, as it is toggled. */
    public interface OnToggle {
        void toggled(int index, boolean on);
    }

    private final Context ctx;
    private final Ui ui;

    /** Selection state of every control built here, repainted by {@link #refresh}. */
    private final List<Runnable> refreshers = new ArrayList<>();

    public SettingsRows(Context ctx, Ui ui) {
        this.ctx = ctx;
        this.ui = ui;
    }

    /**
     * The shared shell behind every settings row, returned so the control can be
     * dropped in. The compact layout puts the control under the heading; otherwise
     * it sits to the right of it.
     */
    public LinearLayout shell(LinearLayout body, String label, String hint) {
        // The two layouts return different things: here the card itself, so the control lands to
        // the right of the 250dp text column; in compact, the inner control row.
        if (ui.compact) {
            return compactShell(body, label, hint);
        }
        LinearLayout card = ui.row();
        card.setBackground(ui.round(Ui.CARD, 12));
        card.setPadding(ui.dp(18), ui.dp(12), ui.dp(18), ui.dp(12));
        LinearLayout text = ui.column();
        text.addView(ui.text(label, 16, Ui.TEXT, true));
        TextView caption = ui.text(hint, 12, Ui.MUTED, false);
        caption.setPadding(0, ui.dp(2), ui.dp(12), 0);
        // An empty hint keeps the caption as a child but gone, so it takes no space; a null hint
        // throws here.
        if (hint.isEmpty()) {
            caption.setVisibility(View.GONE);
        }
        text.addView(caption);
        card.addView(text, new LinearLayout.LayoutParams(ui.dp(250),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Only the bottom margin is set, giving 8dp between stacked cards.
        LinearLayout.LayoutParams cp = ui.below(0);
        cp.bottomMargin = ui.dp(8);
        body.addView(card, cp);
        return card;
    }

    /**
     * A {@link #shell row card} with the control beneath the heading instead of
     * beside it. The control row scrolls sideways, so it meets the edge rather
     * than being crushed.
     */
    private LinearLayout compactShell(LinearLayout body, String label, String hint) {
        LinearLayout card = ui.column();
        card.setBackground(ui.round(Ui.CARD, 12));
        card.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(12));
        card.addView(ui.text(label, 16, Ui.TEXT, true));
        TextView caption = ui.text(hint, 12, Ui.MUTED, false);
        caption.setPadding(0, ui.dp(2), 0, 0);
        if (hint.isEmpty()) {
            caption.setVisibility(View.GONE);
        }
        card.addView(caption);

        LinearLayout control = ui.row();
        HorizontalScrollView scroll = new HorizontalScrollView(ctx);
        scroll.setHorizontalScrollBarEnabled(false);
        // The control row is the scroll view's only child, as a HorizontalScrollView allows just
        // one; callers add their control into that row.
        scroll.addView(control);
        card.addView(scroll, ui.below(8));

        LinearLayout.LayoutParams cp = ui.below(0);
        cp.bottomMargin = ui.dp(8);
        body.addView(card, cp);
        return control;
    }

    /** A card offering every option, the active one pressed in; tapping one moves the mark. */
    public void options(LinearLayout body, String label, String hint,
                        String[] names, IntSupplier selected, IntConsumer select) {
        Button[] chips = new Button[names.length];
        for (int i = 0; i < names.length; i++) {
            final int opt = i;
            // Each listener keeps its own copy of the index, since the changing loop variable
            // cannot be captured.
            chips[i] = ui.chip(names[i], new Runnable() {
                public void run() {
                    // The setter runs before refresh() so the repaint reads the new value.
                    select.accept(opt);
                    refresh();
                }
            });
        }
        LinearLayout control = shell(body, label, hint);
        // The compact shell already scrolls sideways, so only the wide layout wraps the chips with
        // sidewaysAlways.
        control.addView(ui.compact ? ui.chipRow(chips)
                : ui.sidewaysAlways(ui.chipRow(chips)));

        refreshers.add(new Runnable() {
            public void run() {
                int pick = selected.getAsInt();
                for (int i = 0; i < chips.length; i++) {
                    // Exactly one chip is selected when pick is in range; an out-of-range pick,
                    // such as -1, clears them all.
                    chips[i].setSelected(i == pick);
                }
            }
        });
    }

    /** {@link #options} over a settings enum's own labels. */
    public <E extends Enum<E> & Prefs.Labelled> void choice(LinearLayout body, String label,
            String hint, E[] values, Supplier<E> selected, Consumer<E> select) {
        options(body, label, hint, Prefs.labels(values),
                new IntSupplier() {
                    public int getAsInt() {
                        // Chip i stands for values[i] while the mark follows the ordinal, so the
                        // two agree only when values lists the constants in declaration order from
                        // the first, as E.values() does.
                        return selected.get().ordinal();
                    }
                },
                new IntConsumer() {
                    public void accept(int i) {
                        select.accept(values[i]);
                    }
                });
    }

    /** A single-choice popup over a settings enum's own labels, the current value marked. */
    public <E extends Enum<E> & Prefs.Labelled> void pickOne(String title, E[] values,
            E current, Consumer<E> select) {
        // Same ordinal-to-index rule as choice(); current must be non-null.
        pickOne(title, Prefs.labels(values), current.ordinal(),
                new IntConsumer() {
                    public void accept(int i) {
                        select.accept(values[i]);
                    }
                });
    }

    /** An Off/On option row. */
    public void onOff(LinearLayout body, String label, String hint,
                      Supplier<Boolean> value, OnOff set) {
        options(body, label, hint, new String[]{"Off", "On"},
                new IntSupplier() {
                    public int getAsInt() {
                        // Off is index 0 and On index 1; a null Boolean from the supplier throws
                        // when unboxed.
                        return value.get() ? 1 : 0;
                    }
                },
                new IntConsumer() {
                    public void accept(int which) {
                        set.set(which == 1);
                    }
                });
    }

    /**
     * A card whose button opens a picker. The button shows the current value
     * and a caret, so it reads as a menu before it is tapped.
     */
    public void button(LinearLayout body, String label, String hint,
                       final Supplier<String> chosen, final Runnable open) {
        // Tapping runs open directly with no refresh; the text is set only by the refresher, so it
        // stays empty until refresh() first runs.
        final Button button = ui.chip("", open);
        shell(body, label, hint).addView(button);
        refreshers.add(new Runnable() {
            public void run() {
                // A value of Auto shows as Auto followed by three spaces and the caret.
                button.setText(chosen.get() + "   ›");
            }
        });
    }

    public void refresh() {
        // Runs the refreshers in build order on the calling thread; they touch views, so this
        // belongs on the UI thread.
        for (Runnable refresher : refreshers) {
            refresher.run();
        }
    }

    // ---- pop-up choices -------------------------------------------------------

    /**
     * A single-choice popup. "Back" closes it; picking an entry applies it and
     * closes the popup.
     */
    public void pickOne(String title, String[] options, int current, IntConsumer onPick) {
        // current marks the checked entry, and -1 leaves none checked; Back has no listener and
        // only closes.
        new AlertDialog.Builder(ctx, Ui.DIALOG).setTitle(title)
                .setSingleChoiceItems(options, current, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into options; the pick is applied and the rows
                        // repainted before the dialog closes.
                        onPick.accept(which);
                        refresh();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Back", null)
                .show();
    }

    /**
     * A multi-select popup where each box applies as it is ticked; "Done" only
     * dismisses.
     */
    public void pickMany(String title, String[] options, boolean[] active, OnToggle toggle) {
        new AlertDialog.Builder(ctx, Ui.DIALOG).setTitle(title)
                .setMultiChoiceItems(options, active, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean checked) {
                        // Each tick applies at once and repaints the rows, so the Done button has
                        // nothing left to commit.
                        toggle.toggled(which, checked);
                        refresh();
                    }
                })
                .setPositiveButton("Done", null)
                .show();
    }
}
