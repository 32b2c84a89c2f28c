/*
 * Handles a popup-menu pick by passing the chosen MenuItem, with every value stored at
 * construction, to MainActivity.onDesktopMenuItem, and returns that method's boolean, which
 * PopupMenu takes as whether the click was consumed.
 */
package com.bellato.codexcontrol;

import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

public final class DesktopStreamMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;
    /**
     * sender is another click listener passed through unchanged; this class never invokes it.
     */
    public final View.OnClickListener sender;
    /**
     * buttonA to buttonJ are ten fields of the same Button type, so a swapped constructor argument
     * compiles silently; keep the creator's order matched to onDesktopMenuItem's parameter order.
     */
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
    /**
     * actions is the creator's array, not a copy, so slots replaced after construction are what
     * the target receives.
     */
    public final Runnable[] actions;
    public final Button modeButton;
    public final Button decodeButton;
    public final Runnable showPanel;

    public DesktopStreamMenuItemListener(MainActivity activity, View.OnClickListener sender, Button buttonA, Button buttonB, Button buttonC, Button buttonD, Button buttonE, Button buttonF, Button buttonG, Button buttonH, Button buttonI, Button buttonJ, Runnable[] actions, Button modeButton, Button decodeButton, Runnable showPanel) {
        this.activity = activity;
        this.sender = sender;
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
        this.modeButton = modeButton;
        this.decodeButton = decodeButton;
        this.showPanel = showPanel;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return activity.onDesktopMenuItem(sender, buttonA, buttonB, buttonC, buttonD, buttonE, buttonF, buttonG, buttonH, buttonI, buttonJ, actions, modeButton, decodeButton, showPanel, item);
    }
}
