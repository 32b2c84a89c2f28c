package com.bellato.codexcontrol;

import android.view.View;
import android.widget.TextView;

// 把点击/监听回调转交给对应页面方法处理。
public final class DesktopStreamInputClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public final MainActivity.RemoteInputEditText input;

    public final TextView send;

    public final String[] facts;

    public final boolean[] ctrl;

    public final boolean[] alt;

    public final boolean[] shift;

    public final String[] modifiers;

    public final Runnable[] actions;

    /**
     * The arrays are stored as given, not copied, so the target can read and update the shared
     * flag, value and action slots on each click.
     */
    public DesktopStreamInputClickListener(MainActivity activity, MainActivity.RemoteInputEditText input, TextView send, String[] facts, boolean[] ctrl, boolean[] alt, boolean[] shift, String[] modifiers, Runnable[] actions) {
        this.activity = activity;
        this.input = input;
        this.send = send;
        this.facts = facts;
        this.ctrl = ctrl;
        this.alt = alt;
        this.shift = shift;
        this.modifiers = modifiers;
        this.actions = actions;
    }

    @Override
    public final void onClick(View view) {
        this.activity.sendDesktopInput(this.input, this.send, this.facts, this.ctrl, this.alt, this.shift, this.modifiers, this.actions, view);
    }
}
