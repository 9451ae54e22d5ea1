/*
 * Request payload sending a list of LorrinoMoment entries under a session ID; the list is stored
 * by reference.
 */
package com.lorrino.network.model.request;

import android.support.annotation.NonNull;

import com.lorrino.model.LorrinoMoment;

import java.util.List;

public class MomentsBody {
    @NonNull private final String sessionID;
    @NonNull private final List<LorrinoMoment> moments;

    public MomentsBody(@NonNull String sessionID, @NonNull List<LorrinoMoment> moments) {
        this.sessionID = sessionID;
        this.moments = moments;
    }

}
