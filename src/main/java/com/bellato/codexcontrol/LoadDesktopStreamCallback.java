package com.bellato.codexcontrol;

import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Callback that receives the stream response payload and forwards it together with values fixed
 * when the callback was built.
 */
public final class LoadDesktopStreamCallback implements MainActivity.Callback {
    public final MainActivity activity;
    public final WebView webView;
    public final long startedAt;
    public final TextView status;
    public final boolean softwareDecode;
    public final String pageUrl;
    public final int frameWidth;
    public final int frameHeight;
    public final int scale;
    public final String title;

    public LoadDesktopStreamCallback(MainActivity activity, WebView webView, long startedAt, TextView status, boolean softwareDecode, String pageUrl, int frameWidth, int frameHeight, int scale, String title) {
        this.activity = activity;
        this.webView = webView;
        this.startedAt = startedAt;
        this.status = status;
        this.softwareDecode = softwareDecode;
        this.pageUrl = pageUrl;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.scale = scale;
        this.title = title;
    }

    @Override
    public void call(JSONObject payload) {
        // startedAt, the sizes and scale are copied at construction, so they describe the moment
        // of creation, not later state. frameWidth, frameHeight and scale are all int; keep their
        // order.
        activity.startDesktopVideo(webView, startedAt, status, softwareDecode, pageUrl, frameWidth, frameHeight, scale, title, payload);
    }
}
