package com.bellato.codexcontrol;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;

/** The desktop page's DesktopVideoClient.Listener: it reports the stream on the page's status line, on the main thread. */
final class DesktopStreamVideoListener implements DesktopVideoClient.Listener {
    final MainActivity activity;
    final WebView webView;
    final long startedAt;
    final TextView status;
    final boolean softwareDecode;
    final String pageUrl;
    final int frameWidth, frameHeight, scale;
    final String title;
    final JSONObject payload;
    /** The stream's facts, the last notice and the heartbeats so far; touched on the main thread only. */
    String facts = "", notice = "";
    int heartbeats;
    /** The client this listener serves; once the page runs another client (or none), this one's late reports are dropped. */
    DesktopVideoClient client;

    DesktopStreamVideoListener(MainActivity activity, WebView webView, long startedAt, TextView status, boolean softwareDecode, String pageUrl,
                    int frameWidth, int frameHeight, int scale, String title, JSONObject payload) {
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
        this.payload = payload;
    }

    @Override public void onStreamReady(int width, int height, int fps, String encoder, String capture) {
        post(new DesktopStreamReadyRunnable(this, startedAt, width, height, fps, encoder, capture,
                payload.optInt("display", 1), payload.optString("session", ""), webView, softwareDecode, frameWidth, frameHeight, scale,
                title, payload.optInt("displays", 1), payload.optString("computer", "")));
    }

    @Override public void onRemoteCursor(boolean enabled) {
        post(() -> {
            facts += enabled ? " · 远端画光标" : " · 远端不画光标";
            show();
        });
    }

    @Override public void onNotice(String text) {
        post(() -> {
            notice = text;
            show();
        });
    }

    @Override public void onHeartbeat() {
        post(() -> {
            heartbeats++;
            show();
        });
    }

    @Override public void onFailed(String reason) {
        post(() -> {
            facts = "视频不可用（" + reason + "），已改用网页";
            show();
            activity.showDesktopFallback(webView, status, pageUrl);
        });
    }

    void post(Runnable report) {
        activity.main.post(() -> {
            if (activity.desktopClient == client) report.run();
        });
    }

    void show() {
        status.setText((facts.isEmpty() ? "正在连接视频通道…" : facts) + (heartbeats > 0 ? " · 心跳 " + heartbeats : "")
                + (notice.isEmpty() ? "" : "\n电脑提示：" + notice));
    }

    /** The stream is up (or was reconfigured): the video replaces the web page, is fitted to its new size, and its facts are shown. */
    void showStreamReady(long startedAt, int width, int height, int fps, String encoder, String capture, int display, String session, WebView webView, boolean softwareDecode, int frameWidth, int frameHeight, int scale, String title, int displays, String computer) {
        activity.desktopWidth[0] = width;
        activity.desktopHeight[0] = height;
        webView.setVisibility(View.GONE);
        ((View) webView.getParent()).requestLayout();
        facts = title + (computer.isEmpty() ? "" : "（" + computer + "）") + " 屏幕 " + display + "/" + displays + " · " + width + "×" + height
                + " · " + fps + " 帧/秒 · " + encoder + "/" + capture + (softwareDecode ? " · 软件解码" : "")
                + " · 请求 " + frameWidth + "×" + frameHeight + " " + scale + "% · 会话 " + session
                + " · " + (System.currentTimeMillis() - startedAt) + " 毫秒就绪";
        show();
    }
}
