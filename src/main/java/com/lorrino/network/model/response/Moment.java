/*
 * Response model for a moment, with its SubObject list starting empty and an optional show flag.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Moment {
    @Nullable public String name;
    @Nullable public String index;
    @Nullable public String version;
    @Nullable public List<SubObject> subObjects;
    @Nullable public Boolean show;
    /**
     * With serialize and deserialize both false, a Gson built with
     * excludeFieldsWithoutExposeAnnotation skips this map in both directions.
     */
    @Expose(serialize = false, deserialize = false)
    @Nullable public Map<String, Object> context;

    public Moment() {
        this.subObjects = new ArrayList<SubObject>();
    }

}
