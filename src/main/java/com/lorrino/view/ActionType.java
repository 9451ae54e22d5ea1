/*
 * Maps an action name to its built-in type by exact, case-sensitive comparison: "next" gives
 * NEXT_SCREEN, while "Next" gives null.
 */
package com.lorrino.view;

import android.support.annotation.Nullable;

/**
 * The built-in button actions, by the name an action's "n" carries. Any other name is a
 * user-defined action.
 */
public enum ActionType {

    NEXT_SCREEN("next"),
    PREVIOUS_SCREEN("previous"),
    CLOSE_ONBOARDING("close"),
    REDIRECT_TO_APPSTORE("store"),
    LAUNCH_MOMENT("launch"),
    ;

    private final String value;

    ActionType(String value) {
        this.value = value;
    }

    /**
     * Returns null for a name not listed, and for null.
     */
    @Nullable
    public static ActionType getActionTypeByValue(@Nullable String value) {
        // A linear scan; calling equals on type.value keeps a null argument from throwing.
        for (ActionType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
