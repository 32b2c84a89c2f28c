/*
 * Defers MainActivity.chooseQiliuModel for one scope option, passing the dialogs array, group,
 * scope and label stored at construction.
 */
package com.bellato.codexcontrol;

import android.app.Dialog;

public final class QiliuScopeSheetRunnable implements Runnable {
    public final MainActivity activity;
    public final Dialog[] dialogs;
    public final QiliuAccountClient.Group group;
    /**
     * scope and label are both Strings; keep them in declared order, since a swap compiles
     * silently.
     */
    public final String scope;
    public final String label;

    public QiliuScopeSheetRunnable(MainActivity activity, Dialog[] dialogs, QiliuAccountClient.Group group, String scope, String label) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.group = group;
        this.scope = scope;
        this.label = label;
    }

    @Override
    public void run() {
        activity.chooseQiliuModel(dialogs, group, scope, label);
    }
}
