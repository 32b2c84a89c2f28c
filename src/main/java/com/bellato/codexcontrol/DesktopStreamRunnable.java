/*
 * Defers a call to MainActivity.closeDesktopStreamPage, passing the stored facts, size arrays,
 * reconnect counter and three cleanup runnables when run is invoked.
 */
package com.bellato.codexcontrol;

public final class DesktopStreamRunnable implements Runnable {
    public final MainActivity activity;
    public final String[] facts;
    /**
     * width, height and reconnects are array references, not copies, so values written into them
     * after construction are the ones passed on when run fires.
     */
    public final int[] width;
    public final int[] height;
    public final int[] reconnects;
    public final Runnable stopVideo;
    public final Runnable releaseSurface;
    public final Runnable releaseWeb;
    public final Runnable[] actions;

    public DesktopStreamRunnable(MainActivity activity, String[] facts, int[] width, int[] height, int[] reconnects, Runnable stopVideo, Runnable releaseSurface, Runnable releaseWeb, Runnable[] actions) {
        this.activity = activity;
        this.facts = facts;
        this.width = width;
        this.height = height;
        this.reconnects = reconnects;
        this.stopVideo = stopVideo;
        this.releaseSurface = releaseSurface;
        this.releaseWeb = releaseWeb;
        this.actions = actions;
    }

    @Override
    public void run() {
        activity.closeDesktopStreamPage(facts, width, height, reconnects, stopVideo, releaseSurface, releaseWeb, actions);
    }
}
