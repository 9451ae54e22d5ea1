/*
 * Response model with a URL, a list of file names and two maps keyed by file name.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

public class Cn {
    @Nullable public String url;
    @Nullable public List<String> fileNames;
    @Nullable public Map<String, String> originForFileName;
    @Nullable public Map<String, Integer> metaDataForFileName;
}
