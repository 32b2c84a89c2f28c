/*
 * Defers MainActivity.openWorkspaceEntry for one listed entry, passing the dialogs array and the
 * path, folder flag and name fixed at construction.
 */
package com.bellato.codexcontrol;

import android.app.Dialog;

/**
 * Runnable that forwards a path and a name to openWorkspaceEntry.
 */
public final class WorkspaceEntryRunnable implements Runnable {
    public final MainActivity activity;
    public final Dialog[] dialogs;
    public final String path;
    /**
     * WorkspaceChooseRunnable and WorkspaceParentRunnable have the same fields but call different
     * targets, so pick the class by the action wanted.
     */
    public final boolean folder;
    public final String name;

    public WorkspaceEntryRunnable(MainActivity activity, Dialog[] dialogs, String path, boolean folder, String name) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.path = path;
        this.folder = folder;
        this.name = name;
    }

    @Override
    public void run() {
        activity.openWorkspaceEntry(dialogs, path, folder, name);
    }
}
