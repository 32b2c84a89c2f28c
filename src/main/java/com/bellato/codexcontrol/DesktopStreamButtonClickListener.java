package com.bellato.codexcontrol;

import android.view.View;
import android.widget.Button;

/**
 * Click handler that forwards two buttons, a mode, facts and two action arrays with the
 * clicked view.
 */
public final class DesktopStreamButtonClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Button modeButton;
    public final int[] mode;
    public final Button decodeButton;
    public final String[] facts;
    public final Runnable loadVideo;
    public final Runnable[] actions;
    public final Runnable[] fallback;

    public DesktopStreamButtonClickListener(MainActivity activity, Button modeButton, int[] mode, Button decodeButton, String[] facts, Runnable loadVideo, Runnable[] actions, Runnable[] fallback) {
        this.activity = activity;
        this.modeButton = modeButton;
        this.mode = mode;
        this.decodeButton = decodeButton;
        this.facts = facts;
        this.loadVideo = loadVideo;
        this.actions = actions;
        this.fallback = fallback;
    }

    @Override
    public void onClick(View v) {
        // mode is a shared array, so its value persists between clicks. The two Buttons and the
        // two Runnable[] arguments share types, so swaps compile silently.
        activity.toggleDesktopMode(modeButton, mode, decodeButton, facts, loadVideo, actions, fallback, v);
    }
}
