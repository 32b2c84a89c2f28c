package com.bellato.codexcontrol;

import android.app.Dialog;

/**
 * Same fields as WorkspaceBrowserRunnable1, but the target is lambdaShowWorkspaceBrowser267, so
 * the two are not interchangeable.
 */
public final class WorkspaceBrowserRunnable2 implements Runnable {
    public final MainActivity activity;
    public final Dialog[] dialogs;
    public final String path;
    public final boolean flag;
    public final String name;

    public WorkspaceBrowserRunnable2(MainActivity activity, Dialog[] dialogs, String path, boolean flag, String name) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.path = path;
        this.flag = flag;
        this.name = name;
    }

    @Override
    public void run() {
        // path and name are both String, so keep their order. dialogs is shared with the creator.
        activity.lambdaShowWorkspaceBrowser267(dialogs, path, flag, name);
    }
}
