/*
 * Response model with one string and a map of string arrays.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

import java.util.Map;

public class MomentOptions {
    @Nullable public String bgg;
    @Nullable public Map<String, String[]> e3pa;
}
