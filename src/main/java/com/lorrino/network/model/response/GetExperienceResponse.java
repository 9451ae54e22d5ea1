/*
 * Response model for an experience: mostly short-named strings, an int, a list of SubObject values
 * and an Image.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GetExperienceResponse {
    @Nullable public String ic;
    @Nullable public String v;
    @Nullable public String n;
    @Nullable public String i;
    @Nullable public String t;
    @Nullable public String mn;
    @Nullable public String ip;
    @Nullable public String L;
    @Nullable public String c;
    @Nullable public String e;
    public int et;
    @SerializedName("e-title")
    @Nullable public String eTitle;
    @Nullable public List<SubObject> values;
    @Nullable public Image images;

    /**
     * Starts values as an empty list so it stays non-null when the key is absent; an explicit JSON
     * null still overwrites it.
     */
    public GetExperienceResponse() {
        this.values = new ArrayList<SubObject>();
    }

}
