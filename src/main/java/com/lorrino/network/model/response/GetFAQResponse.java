/*
 * Response model for FAQ content: titles, a contact email, DataInfo entries and three
 * string-to-string color maps. showSearch and showEmail are ints that read as 0 when absent.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

public class GetFAQResponse {
    @Nullable
    public String title;
    @Nullable public String searchTitle;
    @Nullable public String searchSubTitle;
    @Nullable public String email;
    @Nullable public List<DataInfo> data;
    @Nullable public Map<String, String> headColor;
    @Nullable public Map<String, String> subColor;
    @Nullable public Map<String, String> color;
    public int showSearch;
    public int showEmail;


}
