/*
 * Immutable callback result holding a required type plus an optional description, error text and
 * untyped extra payload, all fixed at construction and exposed through getters.
 */
package com.lorrino.provider.callback;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class LorrinoResponse {

    @NonNull
    private final LorrinoResponseType type;
    @Nullable
    private final String error;
    @Nullable
    private final String description;
    @Nullable
    private final Object additionalData;

    /**
     * The parameters take description before error, the reverse of the field order, so swapped
     * arguments would silently mix up the two strings.
     */
    public LorrinoResponse(@NonNull LorrinoResponseType type, @Nullable String description, @Nullable String error, @Nullable Object additionalData) {
        this.type = type;
        this.description = description;
        this.error = error;
        this.additionalData = additionalData;
    }

    @NonNull
    public LorrinoResponseType getType() {
        return type;
    }

    @Nullable
    public String getError() {
        return error;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public Object getAdditionalData() {
        return additionalData;
    }
}
