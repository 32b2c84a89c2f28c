package com.bellato.codexcontrol;

import android.app.Dialog;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Runnable that forwards the model-sheet state to MainActivity when run.
 */
public final class ModelSheetRunnable implements Runnable {
    public final MainActivity activity;
    public final Dialog[] dialogs;
    public final LinearLayout container;
    public final JSONObject[] models;
    public final String[] names;
    public final boolean flag;
    public final String query;
    public final boolean enabled;

    public ModelSheetRunnable(MainActivity activity, Dialog[] dialogs, LinearLayout container, JSONObject[] models, String[] names, boolean flag, String query, boolean enabled) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.container = container;
        this.models = models;
        this.names = names;
        this.flag = flag;
        this.query = query;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        // models and names are shared arrays, so entries filled in after construction are still
        // seen. flag and enabled are both boolean and must stay in place.
        activity.lambdaShowModelSheet285(dialogs, container, models, names, flag, query, enabled);
    }
}
