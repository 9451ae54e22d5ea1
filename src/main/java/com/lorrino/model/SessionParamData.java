/*
 * Collects a session's definitions (app triggers, cases and dynamic objects) along with its
 * session attributes. Each define method checks its input and asks DataStorage whether the name is
 * already defined. A definition that fails any check is logged and dropped rather than thrown. The
 * lists and the map are created lazily, so their getters return null until the first definition is
 * accepted. getSessionAttributes merges the five provider-specific maps into the general attribute
 * map under fixed keys.
 */
package com.lorrino.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.lorrino.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionParamData {
    private static final String TAG = SessionParamData.class.getSimpleName();

    /**
     * Only used to check whether a name is already defined; definitions collected here are not
     * written back to it by this class.
     */
    private DataStorage dataStorage;

    /**
     * Case name mapped to its number of states, exactly as passed to defineCase.
     */
    private Map<String, Integer> cases;
    private List<String> moments;
    private List<LorrinoDynamicObject> dynamicObjects;
    private Map<String, Object> sessionAttributes;
    private Map<String, Object> sessionAppsFlyerAttributes;
    private Map<String, Object> sessionBranchIOAttributes;
    private Map<String, Object> sessionButtonAttributes;
    private Map<String, Object> sessionAdjustAttributes;
    private Map<String, Object> sessionKochavaAttributes;

    public SessionParamData(@NonNull Context context) {
        if(context == null) {
            throw new IllegalArgumentException("context must be not null");
        }

        dataStorage = DataStorage.getInstance(context);
    }

    /**
     * The check looks only at DataStorage, not at the moments list, so calling this twice with the
     * same new name adds it twice.
     */
    public void defineAppTrigger(@NonNull String appTriggerName) {
        if(TextUtils.isEmpty(appTriggerName)) {
            Log.e(TAG, "defineAppTrigger: moment name cannot be empty");
        } else if(dataStorage.isMomentDefined(appTriggerName)) {
            Log.e(TAG, "Ignore define (" + appTriggerName + "). moment is defined.");
        } else {
            if(moments == null)
                moments = new ArrayList<>();
            moments.add(appTriggerName);
        }
    }

    /**
     * numOfStates is stored without a range check. A repeated name that DataStorage does not yet
     * know overwrites the earlier count, because this is a map.
     */
    public void defineCase(@NonNull String caseName, int numOfStates) {
        if(TextUtils.isEmpty(caseName)) {
            Log.e(TAG, "defineCase: case name cannot be empty");
        } else if(dataStorage.isCaseDefined(caseName)) {
            Log.e(TAG, "Ignore define (" + caseName + "). case is defined.");
        } else {
            if(cases == null) {
                cases = new HashMap<>();
            }
            cases.put(caseName, numOfStates);
        }
    }

    /**
     * The checks run in this order: empty name, missing or NONE type, null default, primitive-type
     * rejection, default/type mismatch, and finally a name already in DataStorage. Only the first
     * failing check is logged. For example, a null type with a null default logs only the type
     * error.
     */
    public void defineDynamicObject(@NonNull String dObjName, @NonNull LorrinoDObjType type, @NonNull Object defaultValue) {
        if(TextUtils.isEmpty(dObjName)) {
            Log.e(TAG, "defineDynamicObject is failed. dObjName must be not empty");
        } else if(type == null || type == LorrinoDObjType.NONE) {
            Log.e(TAG, "defineDynamicObject is failed. Define a dynamic object without type is pointless");
        } else if(defaultValue == null) {
            Log.e(TAG, "defineDynamicObject is failed. Can't Define a dynamic object without default value.");
        } else if(Utils.isValuePrimitiveType(defaultValue)) {
            Log.d(TAG, "Be aware of autoboxing for defaultValue. If you defined value is of primitive type you will get it's object representation back");
            Log.e(TAG, "defineDynamicObject is failed. Can't define a dynamic object of array of primitives. Please replace it with object representation.");
        } else {
            if(type == LorrinoDObjType.INTEGER || type == LorrinoDObjType.DOUBLE ||
                    type == LorrinoDObjType.BOOLEAN) {
                Log.d(TAG, "Be aware of autoboxing for defaultValue. If you defined value is of primitive type you will get it's object representation back");
            }

            // Type matching is delegated to Utils.isValueMatchDObjType. For example, a DOUBLE type
            // with a String default is logged and dropped here.
            if(!Utils.isValueMatchDObjType(defaultValue, type)) {
                Log.e(TAG, "defineDynamicObject is failed. " + dObjName + ") Default value not matching type.");
            } else if(dataStorage.isDynamicObjectDefined(dObjName)) {
                Log.e(TAG, "Ignore define (" + dObjName + "). dynamic object is defined.");
            } else {
                if(dynamicObjects == null)
                    dynamicObjects = new ArrayList<>();

                dynamicObjects.add(new LorrinoDynamicObject(dObjName, defaultValue, type));
            }
        }
    }

    @Nullable
    public List<LorrinoDynamicObject> getDynamicObjects() {
        return dynamicObjects;
    }

    @Nullable
    public Map<String, Integer> getCases() {
        return cases;
    }

    @Nullable
    public List<String> getMoments() {
        return moments;
    }

    /**
     * The map reference itself is kept, not a copy. getSessionAttributes later puts the provider
     * maps into this same instance, so the caller's map gains those keys.
     */
    public void addSessionAttributes(Map<String, Object> sessionAttributes) {
        this.sessionAttributes = sessionAttributes;
    }

    public void addSessionAppsFlyerAttributes(Map<String, Object> sessionAppsFlyerAttributes) {
        this.sessionAppsFlyerAttributes = sessionAppsFlyerAttributes;
    }

    public void addSessionBranchIOAttributes(Map<String, Object> sessionBranchIOAttributes) {
        this.sessionBranchIOAttributes = sessionBranchIOAttributes;
    }

    public void addSessionButtonAttributes(Map<String, Object> sessionButtonAttributes) {
        this.sessionButtonAttributes = sessionButtonAttributes;
    }

    public void addSessionAdjustAttributes(Map<String, Object> sessionAdjustAttributes) {
        this.sessionAdjustAttributes = sessionAdjustAttributes;
    }

    public void addSessionKochavaAttributes(Map<String, Object> sessionKochavaAttributes) {
        this.sessionKochavaAttributes = sessionKochavaAttributes;
    }

    /**
     * Each call writes into the stored map. Every non-null, non-empty provider map is put under
     * its own key. For example, with no general attributes and an AppsFlyer map {a=1}, the result
     * is {ec_appsflyer={a=1}}. An entry added by an earlier call stays even if that provider map
     * is later replaced with an empty one.
     */
    @NonNull
    public Map<String, Object> getSessionAttributes() {
        // Created here so the method never returns null, even when no attributes were ever added.
        if(sessionAttributes == null) {
            sessionAttributes = new HashMap<>();
        }

        if(sessionAppsFlyerAttributes != null && !sessionAppsFlyerAttributes.isEmpty()) {
            sessionAttributes.put("ec_appsflyer", sessionAppsFlyerAttributes);
        }

        if(sessionBranchIOAttributes != null && !sessionBranchIOAttributes.isEmpty()) {
            sessionAttributes.put("ec_branchio", sessionBranchIOAttributes);
        }

        if(sessionButtonAttributes != null && !sessionButtonAttributes.isEmpty()) {
            sessionAttributes.put("ec_button", sessionButtonAttributes);
        }

        if(sessionAdjustAttributes != null && !sessionAdjustAttributes.isEmpty()) {
            sessionAttributes.put("ec_adjust", sessionAdjustAttributes);
        }

        if(sessionKochavaAttributes != null && !sessionKochavaAttributes.isEmpty()) {
            sessionAttributes.put("ec_kochava", sessionKochavaAttributes);
        }

        return sessionAttributes;
    }
}
