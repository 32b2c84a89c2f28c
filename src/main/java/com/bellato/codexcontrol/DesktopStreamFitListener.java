package com.bellato.codexcontrol;

import android.view.TextureView;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

// 把点击/监听回调转交给对应页面方法处理。
public final class DesktopStreamFitListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Called on every global layout pass, so the target can run many times. The same array
     * instances are passed each time, so values written into them carry over between passes and
     * are shared with any other listener holding the arrays.
     */
    public final MainActivity activity;

    public final int[] widths;

    public final Runnable load;

    public final FrameLayout frame;

    public final int[] heights;

    public final TextureView video;

    public final float[] fit;

    public final float[] zoom;

    public final String[] facts;

    public final boolean[] asked;

    public final Runnable[] actions;

    public final Runnable[] fallback;

    /**
     * The arrays are stored as given, not copied.
     */
    public DesktopStreamFitListener(MainActivity activity, int[] widths, Runnable load, FrameLayout frame, int[] heights, TextureView video, float[] fit, float[] zoom, String[] facts, boolean[] asked, Runnable[] actions, Runnable[] fallback) {
        this.activity = activity;
        this.widths = widths;
        this.load = load;
        this.frame = frame;
        this.heights = heights;
        this.video = video;
        this.fit = fit;
        this.zoom = zoom;
        this.facts = facts;
        this.asked = asked;
        this.actions = actions;
        this.fallback = fallback;
    }

    @Override
    public final void onGlobalLayout() {
        this.activity.fitDesktopVideo(this.widths, this.load, this.frame, this.heights, this.video, this.fit, this.zoom, this.facts, this.asked, this.actions, this.fallback);
    }
}
