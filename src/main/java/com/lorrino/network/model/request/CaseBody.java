/*
 * Request payload naming a case in a session with its state count, which is held as a String; only
 * the case name has a getter.
 */
package com.lorrino.network.model.request;

import android.support.annotation.NonNull;

public class CaseBody {
    @NonNull private final String sessionID;
    @NonNull private final String caseName;
    @NonNull private final String numOfStates;

    public CaseBody(@NonNull String sessionID, @NonNull String caseName, @NonNull String numOfStates) {
        this.sessionID = sessionID;
        this.caseName = caseName;
        this.numOfStates = numOfStates;
    }

    @NonNull
    public String getCaseName() {
        return caseName;
    }


}
