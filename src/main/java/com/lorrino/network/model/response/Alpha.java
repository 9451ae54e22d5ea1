/*
 * Gson model of an opacity range read from "s" and "e". When Gson is set to need @Expose, only
 * marked fields like these are read.
 */
package com.lorrino.network.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Alpha {
    /**
     * Both stay -1 when "s" or "e" is missing, which MomentUtils reads as no alpha window given.
     */
    @Expose
    @SerializedName("s")
    public float start = -1f;
    @Expose
    @SerializedName("e")
    public float end = -1f;
}
