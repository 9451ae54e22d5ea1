/*
 * Request payload carrying a named event for a session plus an optional attribute map.
 */
package com.lorrino.network.model.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

public class EventBody {
    @NonNull private final String sessionID;
    @NonNull private final String eventName;
    /**
     * Raw, untyped Map that may be null when an event has no attributes; it is stored as given,
     * not copied.
     */
    @Nullable private final Map eventAttributes;

    public EventBody(@NonNull String sessionID, @NonNull String eventName, @Nullable Map eventAttributes) {
        this.sessionID = sessionID;
        this.eventName = eventName;
        this.eventAttributes = eventAttributes;
    }

    @NonNull
    public String getEventName() {
        return eventName;
    }


}
