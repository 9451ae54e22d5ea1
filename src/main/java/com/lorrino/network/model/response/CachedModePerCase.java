/*
 * Response model holding only a nullable case name.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

public class CachedModePerCase {
    @Nullable public String caseName;
}
