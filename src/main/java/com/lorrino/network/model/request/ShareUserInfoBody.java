/*
 * Request payload pairing a session ID with a raw, untyped map of user info, stored by reference.
 */
package com.lorrino.network.model.request;

import android.support.annotation.NonNull;

import java.util.Map;

public class ShareUserInfoBody {
    @NonNull private final String sessionID;
    @NonNull private final Map userInfo;

    public ShareUserInfoBody(@NonNull String sessionID, @NonNull Map userInfo) {
        this.sessionID = sessionID;
        this.userInfo = userInfo;
    }
}
