/*
 * Maps each moment element type to a fixed int code. getViewTypeByValue finds the constant for a
 * code by scanning values() in order and gives null when no constant holds that code.
 */
package com.lorrino.view;

import android.support.annotation.Nullable;

/**
 * The element types of a moment. The value is the number after the dot of an ElementsOrder entry,
 * e.g. "0.5" puts CTA on screen 0.
 */
public enum LorrinoViewType {

    /**
     * Codes run 1 to 17 without gaps, in declaration order. getViewTypeByValue(13) gives IMAGE; 0
     * or 18 give null.
     */
    TEXT(1),
    TEXT2(2),
    TEXT3(3),
    TEXT4(4),
    CTA(5),
    CTA2(6),
    CTA3(7),
    CTA4(8),
    OVERLAY(9),
    OVERLAY2(10),
    OVERLAY3(11),
    BG(12),
    IMAGE(13),
    IMAGE2(14),
    IMAGE3(15),
    IMAGE4(16),
    IMAGE5(17),
    ;

    private final int value;

    LorrinoViewType(int value) {
        this.value = value;
    }

    /**
     * Returns null for a value not listed.
     */
    @Nullable
    public static LorrinoViewType getViewTypeByValue(int value) {
        for (LorrinoViewType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
