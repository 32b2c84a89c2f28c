/*
 * Carries one stream-ready report from the video listener's callback thread to the main thread.
 * The constructor freezes the stream's size, frame rate, encoder and capture names, display and
 * session details, along with the page's request settings. run hands them all back to the owning
 * listener's showStreamReady. onStreamReady queues it through the listener's post, so it runs only
 * while that listener's client is still the activity's current one.
 */
package com.bellato.codexcontrol;

import android.webkit.WebView;

// 把延迟执行或线程任务转交给对应页面方法处理。
public final class DesktopStreamReadyRunnable implements Runnable {
    public final DesktopStreamVideoListener owner;

    /**
     * Wall-clock milliseconds at which the connection began; showStreamReady subtracts this from
     * the current time to report how long the stream took to become ready.
     */
    public final long startedAt;

    public final int width;

    public final int height;

    public final int fps;

    public final String encoder;

    public final String capture;

    public final int display;

    public final String session;

    public final WebView webView;

    public final boolean softwareDecode;

    public final int frameWidth;

    public final int frameHeight;

    public final int scale;

    public final String title;

    public final int displays;

    public final String computer;

    /**
     * Every value is fixed when this task is created. The task carries a snapshot of the stream
     * parameters, while the WebView is passed as a live reference.
     */
    public DesktopStreamReadyRunnable(DesktopStreamVideoListener owner, long startedAt, int width, int height, int fps, String encoder, String capture, int display, String session, WebView webView, boolean softwareDecode, int frameWidth, int frameHeight, int scale, String title, int displays, String computer) {
        this.owner = owner;
        this.startedAt = startedAt;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.encoder = encoder;
        this.capture = capture;
        this.display = display;
        this.session = session;
        this.webView = webView;
        this.softwareDecode = softwareDecode;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.scale = scale;
        this.title = title;
        this.displays = displays;
        this.computer = computer;
    }

    @Override
    public final void run() {
        // The argument order must match showStreamReady's parameter list. width, height,
        // frameWidth, frameHeight, scale, display and displays are all ints, so a reordering would
        // still compile.
        this.owner.showStreamReady(this.startedAt, this.width, this.height, this.fps, this.encoder, this.capture, this.display, this.session, this.webView, this.softwareDecode, this.frameWidth, this.frameHeight, this.scale, this.title, this.displays, this.computer);
    }
}
