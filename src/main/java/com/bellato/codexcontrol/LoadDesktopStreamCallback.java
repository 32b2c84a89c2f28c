package com.bellato.codexcontrol;

import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Callback that receives the stream response payload and forwards it together with values fixed
 * when the callback was built.
 */
public final class LoadDesktopStreamCallback implements MainActivity.Callback {
    public final MainActivity activity;
    public final WebView webView;
    public final long timestamp;
    public final View anchor;
    public final boolean visible;
    public final String url;
    public final int widthValue;
    public final int heightValue;
    public final int scale;
    public final String title;

    public LoadDesktopStreamCallback(MainActivity activity, WebView webView, long timestamp, View anchor, boolean visible, String url, int widthValue, int heightValue, int scale, String title) {
        this.activity = activity;
        this.webView = webView;
        this.timestamp = timestamp;
        this.anchor = anchor;
        this.visible = visible;
        this.url = url;
        this.widthValue = widthValue;
        this.heightValue = heightValue;
        this.scale = scale;
        this.title = title;
    }

    @Override
    public void call(JSONObject payload) {
        // timestamp, the sizes and scale are copied at construction, so they describe the moment
        // of creation, not later state. widthValue, heightValue and scale are all int; keep their
        // order.
        activity.lambdaLoadDesktopStream550(webView, timestamp, anchor, visible, url, widthValue, heightValue, scale, title, payload);
    }
}
