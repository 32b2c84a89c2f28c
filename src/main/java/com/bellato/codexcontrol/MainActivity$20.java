package com.bellato.codexcontrol;

import android.webkit.WebView;

/** The desktop page's DesktopVideoClient.Listener. */
final class MainActivity$20 implements DesktopVideoClient.Listener {
    final MainActivity activity;

    MainActivity$20(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onStreamReady(int width, int height, int fps, String encoder, String capture) {}
    @Override public void onRemoteCursor(boolean enabled) {}
    @Override public void onNotice(String text) {}
    @Override public void onHeartbeat() {}
    @Override public void onFailed(String reason) {}

    void _lambda$onStreamReady$0$com_bellato_codexcontrol_MainActivity$20(long startedAt, int width, int height, int rotation, String codec, String mime, int level, String streamId, WebView webView, boolean landscape, int x, int y, int size, String title, int count, String message) {
    }
}
