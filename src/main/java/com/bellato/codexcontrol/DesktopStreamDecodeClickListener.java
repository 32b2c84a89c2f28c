package com.bellato.codexcontrol;

import android.view.View;
import android.widget.Button;

// 把点击/监听回调转交给对应页面方法处理。
public final class DesktopStreamDecodeClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public final String[] facts;

    public final Button decodeButton;

    public final Runnable reload;

    public final Runnable[] actions;

    /**
     * The arrays are stored by reference, so later writes to facts or actions are seen when the
     * click fires.
     */
    public DesktopStreamDecodeClickListener(MainActivity activity, String[] facts, Button decodeButton, Runnable reload, Runnable[] actions) {
        this.activity = activity;
        this.facts = facts;
        this.decodeButton = decodeButton;
        this.reload = reload;
        this.actions = actions;
    }

    @Override
    public final void onClick(View view) {
        this.activity.toggleDesktopDecoder(this.facts, this.decodeButton, this.reload, this.actions, view);
    }
}
