package com.bellato.codexcontrol;

import android.app.Dialog;

/**
 * Same fields as WorkspaceEntryRunnable, but the target is chooseWorkspace, so
 * the classes are not interchangeable.
 */
public final class WorkspaceChooseRunnable implements Runnable {
    public final MainActivity activity;
    public final Dialog[] dialogs;
    public final String path;
    public final boolean folder;
    public final String name;

    public WorkspaceChooseRunnable(MainActivity activity, Dialog[] dialogs, String path, boolean folder, String name) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.path = path;
        this.folder = folder;
        this.name = name;
    }

    @Override
    public void run() {
        // path and name are both String, so keep their order. dialogs is shared with the creator.
        activity.chooseWorkspace(dialogs, path, folder, name);
    }
}
