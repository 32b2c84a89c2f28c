package com.bellato.codexcontrol;

import android.view.View;
import android.widget.TextView;

// 自动生成的 lambda 适配器，把点击/监听回调转交给对应页面方法处理。
public final class MainActivity$$ExternalSyntheticLambda98 implements View.OnClickListener {
    public final MainActivity activity;

    public final MainActivity.RemoteInputEditText input;

    public final TextView label;

    public final String[] values;

    public final boolean[] flags;

    public final boolean[] flags1;

    public final boolean[] flags2;

    public final String[] names;

    public final Runnable[] actions;

    /**
     * The arrays are stored as given, not copied, so the target can read and update the shared
     * flag, value and action slots on each click.
     */
    public MainActivity$$ExternalSyntheticLambda98(MainActivity activity, MainActivity.RemoteInputEditText input, TextView label, String[] values, boolean[] flags, boolean[] flags1, boolean[] flags2, String[] names, Runnable[] actions) {
        this.activity = activity;
        this.input = input;
        this.label = label;
        this.values = values;
        this.flags = flags;
        this.flags1 = flags1;
        this.flags2 = flags2;
        this.names = names;
        this.actions = actions;
    }

    @Override
    public final void onClick(View view) {
        this.activity._lambda$showDesktopStreamPage$511$com_bellato_codexcontrol_MainActivity(this.input, this.label, this.values, this.flags, this.flags1, this.flags2, this.names, this.actions, view);
    }
}
