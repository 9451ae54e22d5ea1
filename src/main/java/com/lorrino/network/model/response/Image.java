/*
 * Response model with a base URL and a per-device map of nested string lists.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Map;

public class Image {
    @Nullable public Map<String, ArrayList<ArrayList<String>>> perDevice;
    @Nullable public String baseURL;
}
