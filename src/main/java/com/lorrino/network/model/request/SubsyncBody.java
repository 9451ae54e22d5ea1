/*
 * Request payload carrying only a session ID; @NonNull is a lint hint and does not block null at
 * runtime.
 */
package com.lorrino.network.model.request;

import android.support.annotation.NonNull;

public class SubsyncBody {
    @NonNull private final String sessionID;

    public SubsyncBody(@NonNull String sessionID) {
        this.sessionID = sessionID;
    }
}
