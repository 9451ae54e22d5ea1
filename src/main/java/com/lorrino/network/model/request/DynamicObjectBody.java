/*
 * Request payload describing a dynamic object for a session: its name, an integer type code and a
 * default value, each readable through its own getter.
 */
package com.lorrino.network.model.request;

import android.support.annotation.NonNull;

public class DynamicObjectBody {
    @NonNull private final String sessionID;
    @NonNull private final String dObjName;
    private final int dObjType;
    /**
     * Typed as Object so a default of any kind can be carried; getDefaultValue returns this same
     * reference unchanged.
     */
    @NonNull private final Object defaultValue;

    public DynamicObjectBody(@NonNull String sessionID,
                             @NonNull String dObjName,
                             int dObjType,
                             @NonNull Object defaultValue) {
        this.sessionID = sessionID;
        this.dObjName = dObjName;
        this.dObjType = dObjType;
        this.defaultValue = defaultValue;
    }

    @NonNull
    public String getSessionID() {
        return sessionID;
    }

    @NonNull
    public String getdObjName() {
        return dObjName;
    }

    public int getdObjType() {
        return dObjType;
    }

    @NonNull
    public Object getDefaultValue() {
        return defaultValue;
    }
}
