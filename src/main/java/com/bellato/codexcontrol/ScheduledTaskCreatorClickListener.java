/*
 * On a click, forwards the scheduled-task form's widgets and state, plus the clicked view, to
 * MainActivity.submitScheduledTask; only the EditText references are stored, not their text, so no
 * form content is captured at construction.
 */
package com.bellato.codexcontrol;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class ScheduledTaskCreatorClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * selection is an int array shared with the creator, so a choice recorded in it after
     * construction is what the click passes on.
     */
    public final int[] selection;
    public final EditText nameInput;
    public final EditText timeInput;
    /**
     * options, choices and keys are three String[] fields, and the four EditText fields share a
     * type too, so a swapped constructor argument compiles; keep the order matched.
     */
    public final String[] options;
    public final EditText promptInput;
    public final EditText intervalInput;
    public final EditText workspaceInput;
    public final String[] choices;
    public final Button submitButton;
    public final String[] keys;
    public final Dialog[] dialogs;
    public final LinearLayout container;

    public ScheduledTaskCreatorClickListener(MainActivity activity, int[] selection, EditText nameInput, EditText timeInput, String[] options, EditText promptInput, EditText intervalInput, EditText workspaceInput, String[] choices, Button submitButton, String[] keys, Dialog[] dialogs, LinearLayout container) {
        this.activity = activity;
        this.selection = selection;
        this.nameInput = nameInput;
        this.timeInput = timeInput;
        this.options = options;
        this.promptInput = promptInput;
        this.intervalInput = intervalInput;
        this.workspaceInput = workspaceInput;
        this.choices = choices;
        this.submitButton = submitButton;
        this.keys = keys;
        this.dialogs = dialogs;
        this.container = container;
    }

    @Override
    public void onClick(View v) {
        activity.submitScheduledTask(selection, nameInput, timeInput, options, promptInput, intervalInput, workspaceInput, choices, submitButton, keys, dialogs, container, v);
    }
}
