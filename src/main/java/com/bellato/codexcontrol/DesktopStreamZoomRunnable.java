package com.bellato.codexcontrol;

import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Runnable that forwards position, scale, label and action state for the desktop stream page, plus
 * its WebView, to MainActivity.
 */
public final class DesktopStreamZoomRunnable implements Runnable {
    public final MainActivity activity;
    public final FrameLayout frame;
    public final float[] panX;
    public final float[] panY;
    public final float[] fit;
    public final String[] facts;
    public final boolean[] closed;
    public final float[] zoom;
    public final Runnable[] actions;
    public final WebView webView;

    public DesktopStreamZoomRunnable(MainActivity activity, FrameLayout frame, float[] panX, float[] panY, float[] fit, String[] facts, boolean[] closed, float[] zoom, Runnable[] actions, WebView webView) {
        this.activity = activity;
        this.frame = frame;
        this.panX = panX;
        this.panY = panY;
        this.fit = fit;
        this.facts = facts;
        this.closed = closed;
        this.zoom = zoom;
        this.actions = actions;
        this.webView = webView;
    }

    @Override
    public void run() {
        // The float arrays are shared with the creator, so values updated after construction are
        // read here. panX, panY, fit and zoom share a type; a swap compiles
        // silently.
        activity.applyDesktopZoom(frame, panX, panY, fit, facts, closed, zoom, actions, webView);
    }
}
