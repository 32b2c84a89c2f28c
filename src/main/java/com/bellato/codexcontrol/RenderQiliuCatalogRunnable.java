package com.bellato.codexcontrol;

import android.app.Dialog;

/**
 * Runnable that forwards the group, the title and whether the group is the chosen one to
 * MainActivity for rendering the catalog.
 */
public final class RenderQiliuCatalogRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean groupChosen;
    public final Dialog[] dialogs;
    public final QiliuAccountClient.Group group;
    public final String title;

    public RenderQiliuCatalogRunnable(MainActivity activity, boolean groupChosen, Dialog[] dialogs, QiliuAccountClient.Group group, String title) {
        this.activity = activity;
        this.groupChosen = groupChosen;
        this.dialogs = dialogs;
        this.group = group;
        this.title = title;
    }

    @Override
    public void run() {
        // dialogs is shared with the creator, so a dialog stored in it later is what the target
        // sees.
        activity.chooseQiliuGroup(groupChosen, dialogs, group, title);
    }
}
