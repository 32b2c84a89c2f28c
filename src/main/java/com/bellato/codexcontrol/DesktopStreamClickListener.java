package com.bellato.codexcontrol;

import android.view.View;

/**
 * Click handler that passes the clicked view, together with the state captured at creation, to
 * MainActivity.
 */
public final class DesktopStreamClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int[] reconnects;
    public final Runnable showCount;
    public final Runnable[] actions;
    public final Runnable stopVideo;

    public DesktopStreamClickListener(MainActivity activity, int[] reconnects, Runnable showCount, Runnable[] actions, Runnable stopVideo) {
        this.activity = activity;
        this.reconnects = reconnects;
        this.showCount = showCount;
        this.actions = actions;
        this.stopVideo = stopVideo;
    }

    @Override
    public void onClick(View v) {
        // reconnects and actions are the creator's own arrays, not copies, so changes made to them carry
        // across clicks.
        activity.reconnectDesktopStream(reconnects, showCount, actions, stopVideo, v);
    }
}
