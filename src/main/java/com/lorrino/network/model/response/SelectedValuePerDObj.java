/*
 * Response model mapping keys to lists of untyped values; Gson yields Double for JSON numbers
 * there.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Map;

public class SelectedValuePerDObj {
    @Nullable public Map<String, ArrayList<Object>> objects;
}
