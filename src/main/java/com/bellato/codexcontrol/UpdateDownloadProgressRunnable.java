/*
 * Carries one download progress snapshot to MainActivity.showUpdateProgress; downloaded and total
 * are copied as longs at construction, so each progress step needs a new instance.
 */
package com.bellato.codexcontrol;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class UpdateDownloadProgressRunnable implements Runnable {
    public final MainActivity activity;
    public final ProgressBar progressBar;
    public final TextView statusView;
    /**
     * downloaded and total are both long, so swapping them compiles silently.
     */
    public final long downloaded;
    public final long total;

    public UpdateDownloadProgressRunnable(MainActivity activity, ProgressBar progressBar, TextView statusView, long downloaded, long total) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.statusView = statusView;
        this.downloaded = downloaded;
        this.total = total;
    }

    @Override
    public void run() {
        activity.showUpdateProgress(progressBar, statusView, downloaded, total);
    }
}
