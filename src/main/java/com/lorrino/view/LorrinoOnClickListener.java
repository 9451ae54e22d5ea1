/*
 * Base class for user-defined action handlers. The three setters fill protected fields that a
 * subclass reads in onClick, which the subclass must still implement.
 */
package com.lorrino.view;

import android.support.annotation.Nullable;
import android.view.View;

import com.lorrino.network.model.response.Action;

import java.util.Map;

/**
 * Click handler of a user-defined action, subclassed by the host app. Before it is set on a button,
 * MomentUtils hands it the moment context, itself (for the notify and dismiss methods) and the
 * parsed action.
 */
public abstract class LorrinoOnClickListener implements View.OnClickListener {

    /**
     * All three fields stay null until set, so onClick must cope with a listener that was used
     * before MomentUtils prepared it.
     */
    @Nullable
    protected Map<String, Object> context;
    @Nullable
    protected MomentUtils momentUtils;
    @Nullable
    protected Action action;

    public void setContext(@Nullable Map<String, Object> context) {
        this.context = context;
    }

    public void setMomentUtils(@Nullable MomentUtils momentUtils) {
        this.momentUtils = momentUtils;
    }

    public void setAction(@Nullable Action action) {
        this.action = action;
    }
}
