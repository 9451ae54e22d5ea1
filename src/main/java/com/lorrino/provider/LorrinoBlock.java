/*
 * Has a single method, so a lambda can serve as the block; eventName is annotated non-null.
 */
package com.lorrino.provider;

import android.support.annotation.NonNull;

/**
 * A third party analytics block, registered with Lorrino#setThirdPartyAnalytics and called with
 * each event name a moment sends to it.
 */
public interface LorrinoBlock {
    void perform(@NonNull String eventName);
}
