package com.bellato.codexcontrol;

import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Runnable that forwards position, scale, label and action state for the desktop stream page, plus
 * its WebView, to MainActivity.
 */
public final class DesktopStreamRunnable3 implements Runnable {
    public final MainActivity activity;
    public final FrameLayout frame;
    public final float[] startX;
    public final float[] startY;
    public final float[] startScale;
    public final String[] labels;
    public final boolean[] flags;
    public final float[] endScale;
    public final Runnable[] actions;
    public final WebView webView;

    public DesktopStreamRunnable3(MainActivity activity, FrameLayout frame, float[] startX, float[] startY, float[] startScale, String[] labels, boolean[] flags, float[] endScale, Runnable[] actions, WebView webView) {
        this.activity = activity;
        this.frame = frame;
        this.startX = startX;
        this.startY = startY;
        this.startScale = startScale;
        this.labels = labels;
        this.flags = flags;
        this.endScale = endScale;
        this.actions = actions;
        this.webView = webView;
    }

    @Override
    public void run() {
        // The float arrays are shared with the creator, so values updated after construction are
        // read here. startX, startY, startScale and endScale share a type; a swap compiles
        // silently.
        activity.lambdaShowDesktopStreamPage474(frame, startX, startY, startScale, labels, flags, endScale, actions, webView);
    }
}
