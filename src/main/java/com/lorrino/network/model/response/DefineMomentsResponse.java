/*
 * Response model with an untyped payload and an optional error string.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

public class DefineMomentsResponse {
    @Nullable public Object mResponse;
    @Nullable public String error;
}
