package com.bellato.codexcontrol;

import android.view.View;
import android.widget.Button;

/**
 * Click handler that forwards two buttons, a counter, labels and two action arrays with the
 * clicked view.
 */
public final class DesktopStreamButtonClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Button primaryButton;
    public final int[] counter;
    public final Button secondaryButton;
    public final String[] labels;
    public final Runnable onFirst;
    public final Runnable[] actions;
    public final Runnable[] fallbackActions;

    public DesktopStreamButtonClickListener(MainActivity activity, Button primaryButton, int[] counter, Button secondaryButton, String[] labels, Runnable onFirst, Runnable[] actions, Runnable[] fallbackActions) {
        this.activity = activity;
        this.primaryButton = primaryButton;
        this.counter = counter;
        this.secondaryButton = secondaryButton;
        this.labels = labels;
        this.onFirst = onFirst;
        this.actions = actions;
        this.fallbackActions = fallbackActions;
    }

    @Override
    public void onClick(View v) {
        // counter is a shared array, so its value persists between clicks. The two Buttons and the
        // two Runnable[] arguments share types, so swaps compile silently.
        activity.lambdaShowDesktopStreamPage435(primaryButton, counter, secondaryButton, labels, onFirst, actions, fallbackActions, v);
    }
}
