package com.bellato.codexcontrol;

import android.app.Dialog;

import org.json.JSONObject;

/**
 * Runnable that forwards a payload, a title and two booleans to MainActivity.
 */
public final class NewTaskDestinationRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean enabled;
    public final Dialog[] dialogs;
    public final JSONObject payload;
    public final String title;
    public final boolean flag;

    public NewTaskDestinationRunnable(MainActivity activity, boolean enabled, Dialog[] dialogs, JSONObject payload, String title, boolean flag) {
        this.activity = activity;
        this.enabled = enabled;
        this.dialogs = dialogs;
        this.payload = payload;
        this.title = title;
        this.flag = flag;
    }

    @Override
    public void run() {
        // enabled and flag are both boolean, so swapping them compiles but passes each in the
        // other's role. dialogs is shared with the creator.
        activity.lambdaShowNewTaskDestinationSheet262(enabled, dialogs, payload, title, flag);
    }
}
