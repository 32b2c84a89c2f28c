/*
 * Defers MainActivity.chooseQiliuEffort for one choice, carrying the dialogs array, model, group,
 * effort and label fixed at construction.
 */
package com.bellato.codexcontrol;

import android.app.Dialog;

public final class QiliuReasoningSheetRunnable implements Runnable {
    public final MainActivity activity;
    public final Dialog[] dialogs;
    public final String model;
    public final QiliuAccountClient.Group group;
    /**
     * model, effort and label are all Strings, so mixing up their constructor order compiles but
     * sends each value in another's role.
     */
    public final String effort;
    public final String label;

    public QiliuReasoningSheetRunnable(MainActivity activity, Dialog[] dialogs, String model, QiliuAccountClient.Group group, String effort, String label) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.model = model;
        this.group = group;
        this.effort = effort;
        this.label = label;
    }

    @Override
    public void run() {
        activity.chooseQiliuEffort(dialogs, model, group, effort, label);
    }
}
