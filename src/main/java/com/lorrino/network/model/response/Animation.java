/*
 * Response model holding an inbound and an outbound Transition, read from the JSON keys i and o
 * through Gson's @SerializedName.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Animation {
    @Expose
    @SerializedName("i")
    @Nullable
    public Transition inboundTransition;

    @Expose
    @SerializedName("o")
    @Nullable
    public Transition outboundTransition;
}
