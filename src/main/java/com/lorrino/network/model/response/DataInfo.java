/*
 * Response model for one FAQ entry with text fields; isFeatured is an int and reads as 0 when
 * absent.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

public class DataInfo {
    @Nullable
    public String code;
    @Nullable
    public String title;
    @Nullable
    public String subTitle;
    @Nullable
    public String description;
    public int isFeatured;
}
