package com.bellato.codexcontrol;

import android.app.Dialog;

/**
 * Runnable that forwards a path and a name to lambdaShowWorkspaceBrowser265.
 */
public final class WorkspaceBrowserRunnable1 implements Runnable {
    public final MainActivity activity;
    public final Dialog[] dialogs;
    public final String path;
    public final boolean flag;
    public final String name;

    public WorkspaceBrowserRunnable1(MainActivity activity, Dialog[] dialogs, String path, boolean flag, String name) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.path = path;
        this.flag = flag;
        this.name = name;
    }

    @Override
    public void run() {
        // path and name are both String, so keep their order. dialogs is shared with the creator.
        activity.lambdaShowWorkspaceBrowser265(dialogs, path, flag, name);
    }
}
