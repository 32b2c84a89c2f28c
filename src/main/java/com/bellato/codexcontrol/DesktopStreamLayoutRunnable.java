package com.bellato.codexcontrol;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Runnable that forwards layout state for the desktop stream page to MainActivity.
 */
public final class DesktopStreamLayoutRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean animated;
    public final boolean[] hidden;
    public final float[] shift;
    public final LinearLayout panel;
    public final int[] panelHeight;
    public final FrameLayout frame;
    public final View toggle;

    public DesktopStreamLayoutRunnable(MainActivity activity, boolean animated, boolean[] hidden, float[] shift, LinearLayout panel, int[] panelHeight, FrameLayout frame, View toggle) {
        this.activity = activity;
        this.animated = animated;
        this.hidden = hidden;
        this.shift = shift;
        this.panel = panel;
        this.panelHeight = panelHeight;
        this.frame = frame;
        this.toggle = toggle;
    }

    @Override
    public void run() {
        // hidden, shift and panelHeight are shared arrays, so values written after construction are
        // read here. animated is fixed when the runnable is built.
        activity.toggleDesktopPanel(animated, hidden, shift, panel, panelHeight, frame, toggle);
    }
}
