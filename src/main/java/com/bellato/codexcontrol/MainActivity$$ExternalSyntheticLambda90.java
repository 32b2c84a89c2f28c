package com.bellato.codexcontrol;

import android.view.View;
import android.widget.Button;

// 自动生成的 lambda 适配器，把点击/监听回调转交给对应页面方法处理。
public final class MainActivity$$ExternalSyntheticLambda90 implements View.OnClickListener {
    public final MainActivity activity;

    public final String[] labels;

    public final Button button;

    public final Runnable onClick;

    public final Runnable[] actions;

    /**
     * The arrays are stored by reference, so later writes to labels or actions are seen when the
     * click fires.
     */
    public MainActivity$$ExternalSyntheticLambda90(MainActivity activity, String[] labels, Button button, Runnable onClick, Runnable[] actions) {
        this.activity = activity;
        this.labels = labels;
        this.button = button;
        this.onClick = onClick;
        this.actions = actions;
    }

    @Override
    public final void onClick(View view) {
        this.activity._lambda$showDesktopStreamPage$437$com_bellato_codexcontrol_MainActivity(this.labels, this.button, this.onClick, this.actions, view);
    }
}
