/*
 * Handles a failed node probe by forwarding the error text to MainActivity.onNodeProbeFailed,
 * along with the node list, address, label and sheet widgets stored at construction.
 */
package com.bellato.codexcontrol;

import android.app.Dialog;
import android.widget.LinearLayout;

import org.json.JSONArray;

public final class ProbeNodeSheetErrorCallback implements MainActivity.ErrorCallback {
    public final MainActivity activity;
    public final JSONArray nodes;
    public final String address;
    public final String label;
    /**
     * probing and dialogs are array references shared with whoever built this callback, so state
     * written through them elsewhere is seen here.
     */
    public final boolean[] probing;
    public final Dialog[] dialogs;
    public final LinearLayout container;

    public ProbeNodeSheetErrorCallback(MainActivity activity, JSONArray nodes, String address, String label, boolean[] probing, Dialog[] dialogs, LinearLayout container) {
        this.activity = activity;
        this.nodes = nodes;
        this.address = address;
        this.label = label;
        this.probing = probing;
        this.dialogs = dialogs;
        this.container = container;
    }

    @Override
    public void call(String err) {
        activity.onNodeProbeFailed(nodes, address, label, probing, dialogs, container, err);
    }
}
