/*
 * Pairs a required, non-empty action name with an optional click listener; the listener is
 * transient and excluded by @Expose, so Gson neither writes nor reads it.
 */
package com.lorrino.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lorrino.view.LorrinoOnClickListener;
import com.google.gson.annotations.Expose;

public class LorrinoAction {
    private final @NonNull String name;
    @Expose(serialize = false, deserialize = false)
    private final @Nullable
    transient LorrinoOnClickListener clickListener;

    public LorrinoAction(@NonNull String name, @Nullable LorrinoOnClickListener clickListener) {
        // An empty or null name throws, so getName never returns an empty name.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("name must be not empty");
        }

        this.name = name;
        this.clickListener = clickListener;
    }

    public @NonNull String getName() {
        return name;
    }

    public @Nullable LorrinoOnClickListener getClickListener() {
        return clickListener;
    }
}
