/*
 * Defers MainActivity.refreshScheduledTaskForm with the chip row, option list and form widgets
 * stored at construction, so the form can be redrawn whenever the runnable is run.
 */
package com.bellato.codexcontrol;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ScheduledTaskCreatorRunnable implements Runnable {
    public final MainActivity activity;
    public final LinearLayout chips;
    /**
     * options is the creator's array reference rather than a copy, so entries changed after
     * construction are seen on each run.
     */
    public final String[] options;
    public final EditText nameInput;
    public final TextView statusView;
    public final EditText timeInput;
    public final EditText promptInput;

    public ScheduledTaskCreatorRunnable(MainActivity activity, LinearLayout chips, String[] options, EditText nameInput, TextView statusView, EditText timeInput, EditText promptInput) {
        this.activity = activity;
        this.chips = chips;
        this.options = options;
        this.nameInput = nameInput;
        this.statusView = statusView;
        this.timeInput = timeInput;
        this.promptInput = promptInput;
    }

    @Override
    public void run() {
        activity.refreshScheduledTaskForm(chips, options, nameInput, statusView, timeInput, promptInput);
    }
}
