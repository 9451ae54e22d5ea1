/*
 * Resolves text by comparing it with each constant's name, ignoring case, so "Center" gives
 * CENTER.
 */
package com.lorrino.view;

import android.support.annotation.Nullable;

/**
 * Text alignment of a moment element, given as "left", "center" or "right" in any letter case.
 */
public enum Alignment {

    LEFT,
    CENTER,
    RIGHT;

    /**
     * Returns null for any other text.
     */
    @Nullable
    public static Alignment getAlignmentByString(@Nullable String alignment) {
        // equalsIgnoreCase returns false for null, so a null argument ends as null.
        for (Alignment align : values()) {
            if (align.name().equalsIgnoreCase(alignment)) {
                return align;
            }
        }
        return null;
    }
}
