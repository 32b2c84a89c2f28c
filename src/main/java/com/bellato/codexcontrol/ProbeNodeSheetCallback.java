package com.bellato.codexcontrol;

import android.app.Dialog;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MainActivity.Callback side of a node probe: it forwards the hello object together with the node
 * state captured at creation.
 */
public final class ProbeNodeSheetCallback implements MainActivity.Callback {
    public final MainActivity activity;
    public final JSONArray nodes;
    public final String address;
    public final String label;
    public final boolean[] probing;
    public final Dialog[] dialogs;
    public final LinearLayout container;

    public ProbeNodeSheetCallback(MainActivity activity, JSONArray nodes, String address, String label, boolean[] probing, Dialog[] dialogs, LinearLayout container) {
        this.activity = activity;
        this.nodes = nodes;
        this.address = address;
        this.label = label;
        this.probing = probing;
        this.dialogs = dialogs;
        this.container = container;
    }

    @Override
    public void call(JSONObject hello) {
        // ProbeNodeSheetErrorCallback carries the same fields but forwards a String. probing and
        // dialogs are shared arrays, so either path sees the other's writes.
        activity.onNodeProbed(nodes, address, label, probing, dialogs, container, hello);
    }
}
