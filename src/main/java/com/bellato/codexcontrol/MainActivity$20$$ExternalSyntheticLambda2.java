package com.bellato.codexcontrol;

import android.webkit.WebView;

// 自动生成的 lambda 适配器，把延迟执行或线程任务转交给对应页面方法处理。
public final class MainActivity$20$$ExternalSyntheticLambda2 implements Runnable {
    public final MainActivity$20 owner;

    public final long startedAt;

    public final int width;

    public final int height;

    public final int rotation;

    public final String codec;

    public final String mime;

    public final int level;

    public final String streamId;

    public final WebView webView;

    public final boolean landscape;

    public final int x;

    public final int y;

    public final int size;

    public final String title;

    public final int count;

    public final String message;

    /**
     * Every value is fixed when this task is created. The task carries a snapshot of the stream
     * parameters, while the WebView is passed as a live reference.
     */
    public MainActivity$20$$ExternalSyntheticLambda2(MainActivity$20 owner, long startedAt, int width, int height, int rotation, String codec, String mime, int level, String streamId, WebView webView, boolean landscape, int x, int y, int size, String title, int count, String message) {
        this.owner = owner;
        this.startedAt = startedAt;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.codec = codec;
        this.mime = mime;
        this.level = level;
        this.streamId = streamId;
        this.webView = webView;
        this.landscape = landscape;
        this.x = x;
        this.y = y;
        this.size = size;
        this.title = title;
        this.count = count;
        this.message = message;
    }

    @Override
    public final void run() {
        this.owner._lambda$onStreamReady$0$com_bellato_codexcontrol_MainActivity$20(this.startedAt, this.width, this.height, this.rotation, this.codec, this.mime, this.level, this.streamId, this.webView, this.landscape, this.x, this.y, this.size, this.title, this.count, this.message);
    }
}
