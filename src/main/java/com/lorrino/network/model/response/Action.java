/*
 * Response model whose public fields are bound by their own short names, since none carry
 * @SerializedName; the booleans and the int read as false and 0 when absent.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

import java.util.Map;

public class Action {

    public boolean c;
    public int t;
    public boolean em;

    @Nullable public String n;
    @Nullable public String u;
    @Nullable public String e;
    @Nullable public String uai;
    @Nullable public String uac;
    @Nullable public String uase;
    @Nullable public String mn;

    @Nullable public  Map<String, String[]> e3pa;
}
