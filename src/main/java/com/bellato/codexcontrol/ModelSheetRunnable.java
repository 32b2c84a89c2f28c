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
    public final String[] errors;
    public final boolean answered;
    public final String query;
    public final boolean loaded;

    public ModelSheetRunnable(MainActivity activity, Dialog[] dialogs, LinearLayout container, JSONObject[] models, String[] errors, boolean answered, String query, boolean loaded) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.container = container;
        this.models = models;
        this.errors = errors;
        this.answered = answered;
        this.query = query;
        this.loaded = loaded;
    }

    @Override
    public void run() {
        // models and errors are shared arrays, so entries filled in after construction are still
        // seen. answered and loaded are both boolean and must stay in place.
        activity.renderModelSheet(dialogs, container, models, errors, answered, query, loaded);
    }
}
