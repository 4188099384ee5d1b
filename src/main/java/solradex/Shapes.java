/*
 * Builds control backgrounds in code. dp turns density-independent sizes into whole pixels,
 * rounded and ringed make filled rounded rectangles with an optional stroke on top, and
 * whenFocused combines two drawables so that one shows while focused or pressed.
 */
package solradex;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;

/**
 * Rounded shapes and focus states for controls, built in code.
 */
public final class Shapes {

    /** A corner radius large enough to give a pill shape. */
    public static final float PILL = 100f;

    private Shapes() {
    }

    /**
     * Rounds to the nearest pixel, e.g. 3dp at density 1.5 gives 4.5, which rounds to 5.
     */
    public static int dp(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static GradientDrawable rounded(Context context, int fill, float radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(context, radiusDp));
        return shape;
    }

    /**
     * Builds on rounded and adds a stroke in the ring colour, whose width is also converted from
     * dp.
     */
    public static GradientDrawable ringed(Context context, int fill, float radiusDp, int ring, float thicknessDp) {
        GradientDrawable shape = rounded(context, fill, radiusDp);
        shape.setStroke(dp(context, thicknessDp), ring);
        return shape;
    }

    /**
     * Uses the focused drawable when focused or pressed, and the idle one otherwise.
     */
    public static StateListDrawable whenFocused(Drawable focused, Drawable idle) {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, so the empty state set, which
        // matches anything, must come last or it would hide both focused entries.
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_pressed}, focused);
        states.addState(new int[0], idle);
        return states;
    }
}
