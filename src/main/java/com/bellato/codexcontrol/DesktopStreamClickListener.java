package com.bellato.codexcontrol;

import android.view.View;

/**
 * Click handler that passes the clicked view, together with the state captured at creation, to
 * MainActivity.
 */
public final class DesktopStreamClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int[] counts;
    public final Runnable onDone;
    public final Runnable[] steps;
    public final Runnable onCancel;

    public DesktopStreamClickListener(MainActivity activity, int[] counts, Runnable onDone, Runnable[] steps, Runnable onCancel) {
        this.activity = activity;
        this.counts = counts;
        this.onDone = onDone;
        this.steps = steps;
        this.onCancel = onCancel;
    }

    @Override
    public void onClick(View v) {
        // counts and steps are the creator's own arrays, not copies, so changes made to them carry
        // across clicks.
        activity.lambdaShowDesktopStreamPage440(counts, onDone, steps, onCancel, v);
    }
}
