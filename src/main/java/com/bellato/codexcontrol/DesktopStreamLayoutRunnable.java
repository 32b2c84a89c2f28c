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
    public final boolean[] flags;
    public final float[] offsets;
    public final LinearLayout container;
    public final int[] positions;
    public final FrameLayout frame;
    public final View target;

    public DesktopStreamLayoutRunnable(MainActivity activity, boolean animated, boolean[] flags, float[] offsets, LinearLayout container, int[] positions, FrameLayout frame, View target) {
        this.activity = activity;
        this.animated = animated;
        this.flags = flags;
        this.offsets = offsets;
        this.container = container;
        this.positions = positions;
        this.frame = frame;
        this.target = target;
    }

    @Override
    public void run() {
        // flags, offsets and positions are shared arrays, so values written after construction are
        // read here. animated is fixed when the runnable is built.
        activity.lambdaShowDesktopStreamPage463(animated, flags, offsets, container, positions, frame, target);
    }
}
