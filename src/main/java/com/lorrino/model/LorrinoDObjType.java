/*
 * Maps each kind of dynamic-object value to a fixed integer code and back; each array kind uses
 * its scalar kind's code plus ten, so BOOLEAN is 1 and ARRAY_OF_BOOLEAN is 11.
 */
package com.lorrino.model;

import android.support.annotation.NonNull;

public enum LorrinoDObjType {

    NONE(0),
    BOOLEAN(1),
    INTEGER(2),
    DOUBLE(3),
    STRING(4),
    ARRAY_OF_BOOLEAN(11),
    ARRAY_OF_INTEGER(12),
    ARRAY_OF_DOUBLE(13),
    ARRAY_OF_STRING(14),
    ;

    private final int value;

    LorrinoDObjType(int value) {
        this.value = value;
    }

    public int getLorrinoDObjType() {
        return value;
    }

    /**
     * Same code as getLorrinoDObjType, boxed as Integer.
     */
    public @NonNull
    Integer getObjLorrinoDObjType() {
        return value;
    }

    public static LorrinoDObjType fromInteger(int value) {
        switch (value) {
            case 0:
                return NONE;
            case 1:
                return BOOLEAN;
            case 2:
                return INTEGER;
            case 3:
                return DOUBLE;
            case 4:
                return STRING;
            case 11:
                return ARRAY_OF_BOOLEAN;
            case 12:
                return ARRAY_OF_INTEGER;
            case 13:
                return ARRAY_OF_DOUBLE;
            case 14:
                return ARRAY_OF_STRING;
        }
        // Codes with no constant, such as 5 or 10, return null instead of throwing, so callers
        // must check the result.
        return null;
    }
}
