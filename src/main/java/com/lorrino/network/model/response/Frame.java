/*
 * Response model mapped from single-letter JSON keys; start and end begin at 0 and 1, and those
 * values remain whenever a key is missing from the JSON.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Frame {
    @Expose
    @SerializedName("s")
    public float start = 0f;
    @Expose
    @SerializedName("e")
    public float end = 1f;
    @Expose
    @SerializedName("f")
    @Nullable
    public String from;
    @Expose
    @SerializedName("t")
    @Nullable
    public String to;
    @Expose
    @SerializedName("p")
    @Nullable
    public String p;
}
