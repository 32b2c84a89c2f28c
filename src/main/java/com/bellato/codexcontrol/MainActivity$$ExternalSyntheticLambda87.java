package com.bellato.codexcontrol;

import android.view.TextureView;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

// 自动生成的 lambda 适配器，把点击/监听回调转交给对应页面方法处理。
public final class MainActivity$$ExternalSyntheticLambda87 implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Called on every global layout pass, so the target can run many times. The same array
     * instances are passed each time, so values written into them carry over between passes and
     * are shared with any other listener holding the arrays.
     */
    public final MainActivity activity;

    public final int[] widths;

    public final Runnable onReady;

    public final FrameLayout layout;

    public final int[] heights;

    public final TextureView textureView;

    public final float[] ratios;

    public final float[] offsets;

    public final String[] labels;

    public final boolean[] flags;

    public final Runnable[] actions;

    public final Runnable[] cancelActions;

    /**
     * The arrays are stored as given, not copied.
     */
    public MainActivity$$ExternalSyntheticLambda87(MainActivity activity, int[] widths, Runnable onReady, FrameLayout layout, int[] heights, TextureView textureView, float[] ratios, float[] offsets, String[] labels, boolean[] flags, Runnable[] actions, Runnable[] cancelActions) {
        this.activity = activity;
        this.widths = widths;
        this.onReady = onReady;
        this.layout = layout;
        this.heights = heights;
        this.textureView = textureView;
        this.ratios = ratios;
        this.offsets = offsets;
        this.labels = labels;
        this.flags = flags;
        this.actions = actions;
        this.cancelActions = cancelActions;
    }

    @Override
    public final void onGlobalLayout() {
        this.activity._lambda$showDesktopStreamPage$501$com_bellato_codexcontrol_MainActivity(this.widths, this.onReady, this.layout, this.heights, this.textureView, this.ratios, this.offsets, this.labels, this.flags, this.actions, this.cancelActions);
    }
}
