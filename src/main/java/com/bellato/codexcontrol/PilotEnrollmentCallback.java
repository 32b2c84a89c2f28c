/*
 * Receives the JSON reply named hello from a MainActivity request and passes it, with the
 * enrollment state stored at construction, to MainActivity.showEnrollmentCode.
 */
package com.bellato.codexcontrol;

import org.json.JSONObject;

public final class PilotEnrollmentCallback implements MainActivity.Callback {
    public final MainActivity activity;
    /**
     * flags and completed are both boolean[] references shared with the creator, so a write on
     * either side is visible to the other, and because their types match, swapping them compiles
     * silently.
     */
    public final boolean[] flags;
    public final PilotEnrollmentFlow.PendingUpload upload;
    public final boolean[] completed;
    public final Runnable onDone;
    public final DeviceCredentialDelivery.PendingComputerContext pendingContext;
    public final String name;
    public final String token;

    public PilotEnrollmentCallback(MainActivity activity, boolean[] flags, PilotEnrollmentFlow.PendingUpload upload, boolean[] completed, Runnable onDone, DeviceCredentialDelivery.PendingComputerContext pendingContext, String name, String token) {
        this.activity = activity;
        this.flags = flags;
        this.upload = upload;
        this.completed = completed;
        this.onDone = onDone;
        this.pendingContext = pendingContext;
        this.name = name;
        this.token = token;
    }

    @Override
    public void call(JSONObject hello) {
        activity.showEnrollmentCode(flags, upload, completed, onDone, pendingContext, name, token, hello);
    }
}
