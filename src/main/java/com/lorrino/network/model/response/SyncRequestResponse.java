/*
 * Response model for a sync request: a session ID, error strings, the moments list, per-case and
 * per-object selection maps, plus cached mode and known image data.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SyncRequestResponse {
    @Nullable public String defaultMode;
    @Nullable public String error;
    @Nullable public String silentError;
    @Nullable public String sessionID;
    @Nullable public List<Moment> moments;
    @Nullable public CachedModePerCase cachedModePerCase;
    @Nullable public ServerKnownUserImages serverKnownUserImages;
    @Nullable public Map<String, String> selectedStatePerCase;
    @Nullable public Map<String, List<Object>> selectedValuePerDObj;

    /**
     * Only moments is pre-filled with an empty list; every other field stays null when its key is
     * missing.
     */
    public SyncRequestResponse() {
        this.moments = new ArrayList<Moment>();
    }
}
