/*
 * Holds one named dynamic object with its value type and a default value, as DataStorage creates
 * and stores them. The constructor throws on an empty name or a null value or type, so every
 * instance starts complete. The setters then keep it complete by logging and ignoring empty or
 * null input instead of throwing.
 */
package com.lorrino.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

public class LorrinoDynamicObject {
    private static final String TAG = LorrinoDynamicObject.class.getSimpleName();

    private String name;
    private Object defaultValue;
    private LorrinoDObjType type;

    /**
     * Package-private, so only com.lorrino.model can create instances. Invalid arguments throw
     * here, while the setters below log and keep the old value.
     */
    LorrinoDynamicObject(@NonNull String name, @NonNull Object defaultValue, @NonNull LorrinoDObjType type) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("name must be not empty");
        }

        if (defaultValue == null) {
            throw new IllegalArgumentException("defaultValue must be not null");
        }

        if (type == null) {
            throw new IllegalArgumentException("type must be not null");
        }

        this.name = name;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    public @NonNull String getName() {
        return name;
    }

    public void setName(@NonNull String name) {
        // Renaming an object already held in a DataStorage map does not change the key it is
        // stored under, so lookups still use the old name.
        if (TextUtils.isEmpty(name)) {
            Log.e(TAG, "setName failed: name must be not null");
        } else {
            this.name = name;
        }
    }

    public @NonNull Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(@NonNull Object defaultValue) {
        // The value is not checked against type, so any non-null object is accepted, e.g. a String
        // for an INTEGER object.
        if (defaultValue == null) {
            Log.e(TAG, "setDefaultValue is failed. Can't Define a dynamic object without default value.");
        } else {
            this.defaultValue = defaultValue;
        }
    }

    public @NonNull LorrinoDObjType getType() {
        return type;
    }

    public void setType(@NonNull LorrinoDObjType type) {
        if (type == null) {
            Log.e(TAG, "setType failed: type must be not null");
        } else {
            this.type = type;
        }
    }
}
