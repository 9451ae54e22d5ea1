/*
 * Response model for one transition with alpha, frame and a string, keyed a, f and t.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Transition {
    @Expose
    @SerializedName("a")
    @Nullable
    public Alpha alpha;
    @Expose
    @SerializedName("f")
    @Nullable
    public Frame frame;
    @Expose
    @SerializedName("t")
    @Nullable
    public String t;

    /**
     * Fills alpha and frame with fresh instances so a missing key still leaves objects to read;
     * the Frame defaults give start 0 and end 1.
     */
    public Transition() {
        this.alpha = new Alpha();
        this.frame = new Frame();
    }
}
