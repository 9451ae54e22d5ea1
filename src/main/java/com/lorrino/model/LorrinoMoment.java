/*
 * Immutable description of a moment: its name, version, show flag, numeric type, sub-objects and
 * an index kept as a String.
 */
package com.lorrino.model;

import android.support.annotation.NonNull;

import com.lorrino.network.model.response.SubObject;

import java.util.List;

public class LorrinoMoment {
    private final @NonNull
    String name;
    private final @NonNull String version;
    private final boolean show;
    private final int type;
    private final @NonNull List<SubObject> subObjects;
    private final @NonNull String index;

    /**
     * No argument is checked here, and DataStorage.addMoment is where empty names are refused. The
     * subObjects list is stored as given, not copied, so later changes to the caller's list show
     * through getSubObjects.
     */
    public LorrinoMoment(@NonNull String name, @NonNull String version, boolean show, int type, @NonNull List<SubObject> subObjects, @NonNull String index) {
        this.name = name;
        this.version = version;
        this.show = show;
        this.type = type;
        this.subObjects = subObjects;
        this.index = index;
    }

    public @NonNull String getName() {
        return name;
    }

    public @NonNull String getVersion() {
        return version;
    }

    public boolean isShow() {
        return show;
    }

    public int getType() {
        return type;
    }

    @NonNull
    public List<SubObject> getSubObjects() {
        return subObjects;
    }

    @NonNull
    public String getIndex() {
        return index;
    }
}
