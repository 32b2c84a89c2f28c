package com.bellato.codexcontrol;

import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

/**
 * Popup menu listener that passes the selected item, twelve buttons and the callbacks to
 * MainActivity. The listener itself holds no logic.
 */
public final class DesktopStreamMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;
    public final View.OnClickListener clickListener;
    public final Button buttonA;
    public final Button buttonB;
    public final Button buttonC;
    public final Button buttonD;
    public final Button buttonE;
    public final Button buttonF;
    public final Button buttonG;
    public final Button buttonH;
    public final Button buttonI;
    public final Button buttonJ;
    public final Runnable[] actions;
    public final Button buttonK;
    public final Button buttonL;
    public final Runnable onSelected;

    public DesktopStreamMenuItemListener(MainActivity activity, View.OnClickListener clickListener, Button buttonA, Button buttonB, Button buttonC, Button buttonD, Button buttonE, Button buttonF, Button buttonG, Button buttonH, Button buttonI, Button buttonJ, Runnable[] actions, Button buttonK, Button buttonL, Runnable onSelected) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.buttonA = buttonA;
        this.buttonB = buttonB;
        this.buttonC = buttonC;
        this.buttonD = buttonD;
        this.buttonE = buttonE;
        this.buttonF = buttonF;
        this.buttonG = buttonG;
        this.buttonH = buttonH;
        this.buttonI = buttonI;
        this.buttonJ = buttonJ;
        this.actions = actions;
        this.buttonK = buttonK;
        this.buttonL = buttonL;
        this.onSelected = onSelected;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The boolean is returned unchanged. Under PopupMenu's contract, true marks the click as
        // handled. The twelve buttons share one type, so a swapped argument still compiles; keep
        // the order exact.
        return activity.lambdaShowDesktopStreamPage548(clickListener, buttonA, buttonB, buttonC, buttonD, buttonE, buttonF, buttonG, buttonH, buttonI, buttonJ, actions, buttonK, buttonL, onSelected, item);
    }
}
