/*
 * Carries no data of its own; each constant names one request, display or session event, such as
 * CASE_VISIT or SESSION_RESTARTED.
 */
package com.lorrino.provider.callback;

/**
 * The kind of a LorrinoResponse sent to observers.
 */
public enum LorrinoResponseType {
    ACTION_DEFINE,
    APP_TRIGGERS_DEFINED,
    APP_TRIGGER_DISPLAYED,
    CALL_GOAL_REACHED,
    CASE_DEFINE,
    CASE_VISIT,
    DYNAMIC_OBJECT_DEFINE,
    DYNAMIC_OBJECT_VISIT,
    EVENT,
    EXPERIENCE_VISIT,
    GET_FAQ,
    GOAL_REACH,
    LAUNCH_MOMENT,
    MOMENT_DEFINE,
    ON_LAUNCH_DISPLAYED,
    RETURN_CONTEXT,
    SESSION_RESTARTED,
    SESSION_STARTED,
    SHARE_USER_INFO,
    SHOW_FAQ,
    TAKE_SNAPHOT
}
