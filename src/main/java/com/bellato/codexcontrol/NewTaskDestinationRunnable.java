package com.bellato.codexcontrol;

import android.app.Dialog;

import org.json.JSONObject;

/**
 * Runnable that forwards a node, a prompt and two booleans to MainActivity.
 */
public final class NewTaskDestinationRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean enabled;
    public final Dialog[] dialogs;
    public final JSONObject node;
    public final String prompt;
    public final boolean active;

    public NewTaskDestinationRunnable(MainActivity activity, boolean enabled, Dialog[] dialogs, JSONObject node, String prompt, boolean active) {
        this.activity = activity;
        this.enabled = enabled;
        this.dialogs = dialogs;
        this.node = node;
        this.prompt = prompt;
        this.active = active;
    }

    @Override
    public void run() {
        // enabled and active are both boolean, so swapping them compiles but passes each in the
        // other's role. dialogs is shared with the creator.
        activity.sendTaskTo(enabled, dialogs, node, prompt, active);
    }
}
