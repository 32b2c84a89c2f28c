package com.bellato.codexcontrol;

import android.app.Dialog;

/**
 * Same fields as WorkspaceEntryRunnable, but the target is openWorkspaceParent, so
 * the two are not interchangeable.
 */
public final class WorkspaceParentRunnable implements Runnable {
    public final MainActivity activity;
    public final Dialog[] dialogs;
    public final String path;
    public final boolean folder;
    public final String name;

    public WorkspaceParentRunnable(MainActivity activity, Dialog[] dialogs, String path, boolean folder, String name) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.path = path;
        this.folder = folder;
        this.name = name;
    }

    @Override
    public void run() {
        // path and name are both String, so keep their order. dialogs is shared with the creator.
        activity.openWorkspaceParent(dialogs, path, folder, name);
    }
}
