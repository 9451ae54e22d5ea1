/*
 * Keeps one process-wide store for the SDK's model state: definitions of cases, dynamic objects,
 * moments and actions, their ignore lists, the current FAQ and experience data, and the last sync
 * response. Only the sync response is written to SharedPreferences, as JSON through Gson, and it
 * is read back lazily into syncResponseCache. Everything else lives only in fields and is lost
 * when the process ends. Callers get the shared object from getInstance, register definitions with
 * the add methods, then query them with the is...Defined and get methods, while the retrieve
 * methods hand out copies of the collections. Invalid input is logged and ignored rather than
 * thrown, except a null Context.
 */
package com.lorrino.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.lorrino.network.model.response.GetExperienceResponse;
import com.lorrino.network.model.response.GetFAQResponse;
import com.lorrino.network.model.response.SyncRequestResponse;
import com.lorrino.provider.Lorrino;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataStorage {
    /**
     * Set once under the class lock in getInstance; volatile, so a thread that sees it non-null
     * also sees a fully built object.
     */
    private static volatile DataStorage instance;

    private static final String TAG = DataStorage.class.getSimpleName();
    private static final String PREFS = "LorrinoPrefs";
    private static final String SYNC_RESPONSE_PREFS_KEY = "SyncResponsePrefsKey";
    private static final Gson jsonMarshaller = new Gson();
    /**
     * Private-mode preferences file named by PREFS; the shown code stores only the sync response
     * in it, under SYNC_RESPONSE_PREFS_KEY, and cleanup empties it.
     */
    private @NonNull final SharedPreferences prefs;
    private @Nullable List<LorrinoMoment> moments;
    private @Nullable List<LorrinoAction> actions;

    /**
     * In-memory copy of the sync response; null means either nothing was saved or it has not been
     * loaded yet, so readers go through retrieveSyncResponse.
     */
    private @Nullable SyncRequestResponse syncResponseCache;
    private @Nullable Map<String, Integer> cases; // caseName -> numberOfStates
    private @Nullable Map<String, LorrinoDynamicObject> dynamicObjects; // name -> dynamicObject
    /**
     * Kept apart from cases: adding a name here does not add or remove it in cases, and
     * isCaseDefined never looks at this map.
     */
    private @Nullable Map<String, Integer> ignoredCases;
    private @Nullable Map<String, LorrinoDynamicObject> ignoredDynamicObjects;
    private @Nullable GetExperienceResponse mExperience;
    private @Nullable String typeCode,code;
    private int type;

    public void setFAQResponse(GetFAQResponse getFAQResponse) {
        this.getFAQResponse = getFAQResponse;
        // Setting a new FAQ drops the experiences gathered for the previous one, so the next
        // addExperienceForFAQ starts a fresh list.
        mExperiences = null;
    }

    public @Nullable GetFAQResponse getFAQResponse() {
        return getFAQResponse;
    }

    private @Nullable  GetFAQResponse getFAQResponse;

    /**
     * Appends to the experiences of the FAQ last set by setFAQResponse, without a duplicate
     * check, and creates the list lazily on first use.
     */
    public void addExperienceForFAQ(GetExperienceResponse experience) {
        if (mExperiences == null) {
            mExperiences = new ArrayList<>();
        }
        mExperiences.add(experience);
    }

    public @Nullable List<GetExperienceResponse> getExperiencesForFAQ() {
        return mExperiences;
    }

    private @Nullable List<GetExperienceResponse> mExperiences;

    /**
     * Only getInstance calls this, so the Context of the first call decides which preferences are
     * opened; Contexts passed on later calls are checked for null and otherwise not used.
     */
    private DataStorage(@NonNull Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public @NonNull
    static DataStorage getInstance(@NonNull Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must be not null");
        }

        // Double-checked locking: the unlocked test skips synchronization once the instance
        // exists, and the second test inside the lock stops two threads that both saw null from
        // each building a store.
        if (instance == null) {
            synchronized (DataStorage.class) {
                if (instance == null) {
                    instance = new DataStorage(context);
                }
            }
        }
        return instance;
    }
    public void saveSyncResponse(@Nullable SyncRequestResponse syncResponse) {
        // The cache is set before serializing, so even if toJson throws, later reads in this
        // process see the new response; apply() writes the preferences in the background.
        syncResponseCache = syncResponse;
        try {
            String jsonSyncResponse = jsonMarshaller.toJson(syncResponse);
            prefs.edit().putString(SYNC_RESPONSE_PREFS_KEY, jsonSyncResponse).apply();
        } catch (Exception e) {
            Log.e(TAG, "Save response error", e);
        }
    }

    public @Nullable
    SyncRequestResponse retrieveSyncResponse() {
        // Preferences are read only on a cache miss; a parse failure is logged and leaves the
        // cache null, so the next call reads and parses again.
        if (syncResponseCache == null) {
            String jsonSyncResponse = prefs.getString(SYNC_RESPONSE_PREFS_KEY, null);
            if (jsonSyncResponse != null) {
                try {
                    syncResponseCache = jsonMarshaller.fromJson(jsonSyncResponse, SyncRequestResponse.class);
                } catch (Exception e) {
                    Log.e(TAG, "Retrieve response error", e);
                }
            }
        }

        return syncResponseCache;
    }

    public @Nullable String getSessionId() {
        // retrieveSyncResponse fills syncResponseCache as a side effect; its return value is not
        // needed here.
        if (syncResponseCache == null) {
            retrieveSyncResponse();
        }
        return syncResponseCache != null ? syncResponseCache.sessionID : null;
    }

    public @Nullable Map<String, Integer> retrieveCases() {
        // Returns a new map on each call, so callers can change it without touching the stored
        // cases; null until the first successful addCase.
        return cases != null ? new HashMap<>(cases) : null;
    }

    public void addCase(@NonNull String caseName, @NonNull Integer numberOfStates) {
        if (TextUtils.isEmpty(caseName)) {
            Log.e(TAG, "addCase failed: caseName must be not empty");
        } else if (numberOfStates == null || numberOfStates < 2) {
            Log.e(TAG, "addCase failed: add a case with less than 2 states is pointless");
        } else {
            if (cases == null) {
                cases = new HashMap<>();
            }

            cases.put(caseName, numberOfStates);
        }
    }

    public int getNumberOfStatesForCase(@NonNull String caseName) {
        // -1 stands for both an empty name and an unknown case, so the result alone does not tell
        // the two apart.
        int result = -1;
        if (TextUtils.isEmpty(caseName)) {
            Log.e(TAG, "getNumberOfStatesForCase failed: caseName must be not empty");
        } else {
            if (cases != null && cases.containsKey(caseName)) {
                // addCase never stores a null count, so unboxing here yields a value of at least
                // 2.
                result = cases.get(caseName);
            }
        }

        return result;
    }

    public boolean isCaseDefined(@NonNull String caseName) {
        boolean result = false;
        if (TextUtils.isEmpty(caseName)) {
            Log.e(TAG, "isCaseDefined failed: caseName must be not empty");
        } else {
            if (cases != null && !cases.isEmpty()) {
                result = cases.containsKey(caseName);
            }
        }

        return result;
    }

    public boolean isCaseInIgnoreList(@NonNull String caseName) {
        boolean result = false;
        if (TextUtils.isEmpty(caseName)) {
            Log.e(TAG, "isCaseInIgnoreList failed: caseName must be not empty");
        } else {
            result = ignoredCases != null && ignoredCases.containsKey(caseName);
        }

        return result;
    }

    public void addIgnoredCase(@NonNull String caseName, @NonNull Integer numberOfStates) {
        if (TextUtils.isEmpty(caseName)) {
            Log.e(TAG, "addIgnoredCase failed: caseName must be not empty");
        } else if (numberOfStates == null || numberOfStates < 2) {
            Log.e(TAG, "addIgnoredCase failed: add a case with less than 2 states is pointless");
        } else {
            if (ignoredCases == null) {
                ignoredCases = new HashMap<>();
            }

            ignoredCases.put(caseName, numberOfStates);
        }
    }

    public @Nullable Map<String, LorrinoDynamicObject> retrieveDynamicObjects() {
        // The map is copied but its LorrinoDynamicObject values are the same objects, so setters
        // called on them change what getDObjValue later returns.
        return dynamicObjects != null ? new HashMap<>(dynamicObjects) : null;
    }

    /**
     * These checks repeat the LorrinoDynamicObject constructor's, so bad input is logged here
     * instead of reaching that constructor's IllegalArgumentException. A later add with the same
     * name replaces the earlier object.
     */
    public void addDynamicObject(@NonNull String name, @NonNull LorrinoDObjType type, @NonNull Object defaultValue) {
        if (TextUtils.isEmpty(name)) {
            Log.e(TAG, "addDynamicObject failed: name must be not empty");
        } else if (type == null) {
            Log.e(TAG, "addDynamicObject failed: type must be not null");
        } else if (defaultValue == null) {
            Log.e(TAG, "addDynamicObject is failed. Can't Define a dynamic object without default value.");
        } else {
            LorrinoDynamicObject dObj = new LorrinoDynamicObject(name, defaultValue, type);
            if (dynamicObjects == null) {
                dynamicObjects = new HashMap<>();
            }

            dynamicObjects.put(name, dObj);
        }
    }

    public @Nullable
    Object getDObjValue(@NonNull String name) {
        Object result = null;
        if (TextUtils.isEmpty(name)) {
            Log.e(TAG, "getDObjValue failed: name must be not empty");
        } else {
            if (dynamicObjects != null && dynamicObjects.containsKey(name)) {
                // Returns the object's current default value, which the object's own
                // setDefaultValue can replace after it was defined.
                result = dynamicObjects.get(name).getDefaultValue();
            }
        }

        return result;
    }

    public boolean isDynamicObjectDefined(@NonNull String name) {
        boolean result = false;
        if (TextUtils.isEmpty(name)) {
            Log.e(TAG, "isDynamicObjectDefined failed: name must be not empty");
        } else {
            if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
                result = dynamicObjects.containsKey(name);
            }
        }

        return result;
    }

    public boolean isDynamicObjectInIgnoreList(@NonNull String name) {
        boolean result = false;
        if (TextUtils.isEmpty(name)) {
            Log.e(TAG, "isDynamicObjectInIgnoreList failed: name must be not empty");
        } else {
            if (ignoredDynamicObjects != null) {
                if (ignoredDynamicObjects.containsKey(name)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Objects added here do not go into dynamicObjects, so getDObjValue and isDynamicObjectDefined
     * do not see them.
     */
    public void addIgnoredDynamicObject(@NonNull String name, @NonNull LorrinoDObjType type, @NonNull Object defaultValue) {
        if (TextUtils.isEmpty(name)) {
            Log.e(TAG, "addIgnoredDynamicObject failed: name must be not empty");
        } else if (type == null) {
            Log.e(TAG, "addIgnoredDynamicObject failed: type must be not null");
        } else if (defaultValue == null) {
            Log.e(TAG, "addIgnoredDynamicObject is failed. Can't Define a dynamic object without default value.");
        } else {
            if (ignoredDynamicObjects == null) {
                ignoredDynamicObjects = new HashMap<>();
            }

            LorrinoDynamicObject dObj = new LorrinoDynamicObject(name, defaultValue, type);
            ignoredDynamicObjects.put(name, dObj);
        }
    }

    public @Nullable
    List<LorrinoMoment> retrieveMoments() {
        // Copy of the list in insertion order; changes to it do not reach the stored moments.
        return moments != null ? new ArrayList<>(moments) : null;
    }

    public void addMoment(@NonNull LorrinoMoment moment) {
        if (moment == null) {
            Log.e(TAG, "addMoment failed: moment must be not null");
        } else if (TextUtils.isEmpty(moment.getName())) {
            Log.e(TAG, "addMoment: moment name cannot be empty");
        } else {
            if (moments == null) {
                moments = new ArrayList<>();
            }

            // The duplicate check is case-sensitive and keeps the first moment, so "Intro" and
            // "intro" can both be added, while isMomentDefined matches either of them ignoring
            // case.
            for (LorrinoMoment m : moments) {
                if (m == null) {
                    Log.e(TAG, "addMoment: moments moment cannot be null");
                    return;
                }

                if (TextUtils.isEmpty(m.getName())) {
                    Log.e(TAG, "addMoment: moments moment name cannot be empty");
                    return;
                }

                if (m.getName().equals(moment.getName())) {
                    Log.e(TAG, "Moment: " + moment.getName() + " is already defined");
                    return;
                }
            }
            moments.add(moment);
        }
    }

    public boolean isMomentDefined(@NonNull String momentName) {
        boolean result = false;
        if (TextUtils.isEmpty(momentName)) {
            Log.e(TAG, "isMomentDefined: moment name cannot be empty");
        } else {
            // The scan stops at the first null or unnamed entry and answers false, even if a later
            // entry would match.
            if (moments != null && !moments.isEmpty()) {
                for (LorrinoMoment m : moments) {
                    if (m == null) {
                        Log.e(TAG, "isMomentDefined: moments moment cannot be null");
                        return result;
                    }

                    if (TextUtils.isEmpty(m.getName())) {
                        Log.e(TAG, "isMomentDefined: moments moment name cannot be empty");
                        return result;
                    }

                    // Case-insensitive: isMomentDefined("INTRO") is true for a stored moment named
                    // "intro".
                    if (momentName.equalsIgnoreCase(m.getName())) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    public @Nullable
    List<LorrinoAction> retrieveActions() {
        return actions != null ? new ArrayList<>(actions) : null;
    }

    public void addAction(@NonNull LorrinoAction action) {
        // No duplicate check, so the same name can be added twice and both entries are kept in
        // order; LorrinoAction's constructor already refuses empty names.
        if (action == null) {
            Log.e(TAG, "addAction: action cannot be null");
        } else {
            if (actions == null) {
                actions = new ArrayList<>();
            }

            actions.add(action);
        }
    }

    public boolean isActionDefined(@NonNull String actionName) {
        boolean result = false;
        if (TextUtils.isEmpty(actionName)) {
            Log.e(TAG, "isActionDefined: action name cannot be empty");
        } else {
            if (actions != null && !actions.isEmpty()) {
                // Same scan rules as isMomentDefined: case-insensitive match, and a null or
                // unnamed entry ends the scan with false.
                for (LorrinoAction action : actions) {
                    if (action == null) {
                        Log.e(TAG, "isActionDefined: actions action cannot be null");
                        return result;
                    }

                    if (TextUtils.isEmpty(action.getName())) {
                        Log.e(TAG, "isActionDefined: actions action name cannot be empty");
                        return result;
                    }

                    if (actionName.equalsIgnoreCase(action.getName())) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    public @Nullable GetExperienceResponse getExperience(){
        // The experience, its codes and its type are plain holders, unrelated to the FAQ
        // experience list and to the sync response.
        return mExperience;
    }

    public void setExperience(@Nullable GetExperienceResponse experience){
        mExperience = experience;
    }

    public @Nullable String getExpTypeCode(){
        return typeCode;
    }

    public void setExpTypeCode(@Nullable String typeCode){
        this.typeCode = typeCode;
    }

    public @Nullable String getExpCode(){
        return code;
    }

    public void setExpCode(@Nullable String code){
        this.code = code;
    }


    public int getExpType(){
        // 0 until setExpType is called.
        return type;
    }

    public void setExpType(int type){
        this.type = type;
    }

    /**
     * Clears every key in the LorrinoPrefs file asynchronously. The in-memory fields, including
     * syncResponseCache, are left as they are.
     */
    public void cleanup() {
        if (Lorrino.DEBUG_LOG) {
            Log.d(TAG, "Cleanup data storage");
        }
        prefs.edit().clear().apply();
    }
}
