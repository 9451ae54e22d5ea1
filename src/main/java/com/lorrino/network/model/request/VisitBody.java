/*
 * Request payload recording a visit to a case in a session, with an optional state number held as
 * a nullable String.
 */
package com.lorrino.network.model.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class VisitBody {
    @NonNull private final String sessionID;
    @NonNull private final String caseName;
    @Nullable private final String stateNumber;

    public VisitBody(@NonNull String sessionID, @NonNull String caseName, @Nullable String stateNumber) {
        this.sessionID = sessionID;
        this.caseName = caseName;
        this.stateNumber = stateNumber;
    }


}
