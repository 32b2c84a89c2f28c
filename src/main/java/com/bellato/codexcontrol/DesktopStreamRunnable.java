package com.bellato.codexcontrol;

/**
 * Runnable that holds three int arrays, three runnables and an action array, and forwards them to
 * MainActivity when run.
 */
public final class DesktopStreamRunnable implements Runnable {
    public final MainActivity activity;
    public final String[] labels;
    public final int[] first;
    public final int[] second;
    public final int[] third;
    public final Runnable onFirst;
    public final Runnable onSecond;
    public final Runnable onThird;
    public final Runnable[] actions;

    public DesktopStreamRunnable(MainActivity activity, String[] labels, int[] first, int[] second, int[] third, Runnable onFirst, Runnable onSecond, Runnable onThird, Runnable[] actions) {
        this.activity = activity;
        this.labels = labels;
        this.first = first;
        this.second = second;
        this.third = third;
        this.onFirst = onFirst;
        this.onSecond = onSecond;
        this.onThird = onThird;
        this.actions = actions;
    }

    @Override
    public void run() {
        // The int arrays are shared with the creator, so values written before run() are what the
        // target reads. Like-typed arguments must keep their order.
        activity.lambdaShowDesktopStreamPage442(labels, first, second, third, onFirst, onSecond, onThird, actions);
    }
}
