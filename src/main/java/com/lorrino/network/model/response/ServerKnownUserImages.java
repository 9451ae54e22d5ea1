/*
 * Response model pairing a KnownImages value with a base URL.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

public class ServerKnownUserImages {
    @Nullable public KnownImages knownImages;
    @Nullable public String baseURL;
}
