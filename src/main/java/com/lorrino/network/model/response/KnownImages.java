/*
 * Response wrapper holding a single nullable Cn.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

public class KnownImages {
    @Nullable public Cn cn;
}
