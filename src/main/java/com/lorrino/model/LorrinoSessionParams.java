/*
 * Bundles session data built from a Context with settings whose production flag comes from the
 * constructor argument; the fields are public final and the getters return the same objects.
 */
package com.lorrino.model;

import android.content.Context;
import android.support.annotation.NonNull;

public class LorrinoSessionParams {
    public final @NonNull
    SessionParamData data;
    public final @NonNull SessionParamSettings settings;

    public LorrinoSessionParams(boolean inProduction, @NonNull Context context) {
        // A null Context throws before either part is built.
        if (context == null) {
            throw new IllegalArgumentException("context must be not null");
        }


        data = new SessionParamData(context);
        settings = new SessionParamSettings();
        settings.setInProduction(inProduction);
    }

    public @NonNull SessionParamData getData() {
        return data;
    }

    public @NonNull SessionParamSettings getSettings() {
        return settings;
    }
}
