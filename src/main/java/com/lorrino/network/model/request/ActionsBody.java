/*
 * Immutable request payload pairing a session ID with a list of LorrinoAction entries; the list
 * reference is kept as passed, not copied.
 */
package com.lorrino.network.model.request;

import android.support.annotation.NonNull;

import com.lorrino.model.LorrinoAction;

import java.util.List;

public class ActionsBody {
    @NonNull private final List<LorrinoAction> actions;
    @NonNull private final String sessionID;

    public ActionsBody(@NonNull String sessionID, @NonNull List<LorrinoAction> actions) {
        this.actions = actions;
        this.sessionID = sessionID;
    }
}
