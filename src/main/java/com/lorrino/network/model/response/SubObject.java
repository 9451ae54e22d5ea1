/*
 * Response model for one element's display attributes, such as colors, borders, fonts and button
 * styling, with most attributes held as lists and many JSON keys containing spaces mapped through
 * @SerializedName. The constructor pre-fills twelve of the list fields with empty lists, so those
 * stay non-null when their keys are absent, while the rest start null.
 */
package com.lorrino.network.model.response;

import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SubObject {
    /**
     * The JSON key do is a Java keyword, so it is bound to the _do field instead.
     */
    @Expose
    @SerializedName("do")
    @Nullable public List<String>  _do;
    @Nullable public List<Boolean> show;
    /**
     * The JSON key type is read into buttonType as a list of Doubles.
     */
    @Expose
    @SerializedName("type")
    @Nullable public List<Double> buttonType;
    @Nullable public List<String> frame;
    /**
     * Typed as Object so either a single value or a list from JSON fits; Gson then yields a map,
     * list, string or Double.
     */
    @Nullable public Object color;
    @Expose
    @SerializedName("selected color")
    @Nullable public Object selectedColor;
    @Nullable public List<String> gradient;
    @Expose
    @SerializedName("border color")
    @Nullable public List<String>   borderColor;
    @Expose
    @SerializedName("border width")
    @Nullable public List<Integer>  borderWidth;
    @Expose
    @SerializedName("corner radius")
    @Nullable public List<Integer>  cornerRadius;
    @Nullable public List<String> alignment;
    @Nullable public List<String> animation;
    @Nullable public List<String> action;
    @Nullable public List<Float> opacity;
    @Nullable public String name;
    @Expose
    @SerializedName("font size")
    @Nullable public ArrayList<Double> fontSize;
    @Expose
    @SerializedName("font name")
    @Nullable public List<String> fontName;
    @Expose
    @SerializedName("button text")
    @Nullable public List<String> buttonText;
    @Expose
    @SerializedName("button background color")
    @Nullable public List<String> buttonBackgroundColor;
    @Expose
    @SerializedName("button text color")
    @Nullable public List<String> buttonTextColor;
    @Expose
    @SerializedName("button border color")
    @Nullable public List<String> buttonBorderColor;
    @Expose
    @SerializedName("button border width")
    @Nullable public List<Integer>  buttonBorderWidth;
    @Expose
    @SerializedName("button corner radius")
    @Nullable public List<Integer>  buttonCornerRadius;
    @Expose
    @SerializedName("button font name")
    @Nullable public List<String> buttonFontName;
    @Expose
    @SerializedName("button font size")
    @Nullable public List<Integer>  buttonFontSize;
    @Expose
    @SerializedName("button text alignment")
    @Nullable public List<String> buttonTextAlignment;
    @Expose
    @SerializedName("button show")
    @Nullable public List<Boolean> buttonShow;
    @Expose
    @SerializedName("should allow swipe to move")
    @Nullable public List<Boolean> shoulAllowSwipeToMove;
    /**
     * Plain int, so it reads as 0 when the key is missing.
     */
    @Expose
    @SerializedName("offset Y")
    public  int offsetY;
    @Expose
    @SerializedName("")
    @Nullable public Object additionalInfo;

    /**
     * Pre-fills show, frame, gradient, borderColor, borderWidth, cornerRadius, alignment,
     * animation, action, opacity, fontName and _do; buttonType, fontSize, buttonText and the other
     * button lists are not pre-filled and stay null if absent.
     */
    public SubObject() {
        this.show = new ArrayList<Boolean>();
        this.frame = new ArrayList<String>();
        this.gradient = new ArrayList<String>();
        this.borderColor = new ArrayList<String>();
        this.borderWidth = new ArrayList<Integer>();
        this.cornerRadius = new ArrayList<Integer>();
        this.alignment = new ArrayList<String>();
        this.animation = new ArrayList<String>();
        this.action = new ArrayList<String>();
        this.opacity = new ArrayList<Float>();
        this.fontName = new ArrayList<String>();
        this._do = new ArrayList<String>();

    }

}
