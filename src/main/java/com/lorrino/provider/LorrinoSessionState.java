/*
 * Plain enum with no attached values, compared by identity; the constants are declared in the
 * order they are passed through.
 */
package com.lorrino.provider;

/**
 * PRESYNC until the sync request goes out, then SYNC_IN_PROGRESS, then LIVE or FAILED.
 */
public enum LorrinoSessionState {
    PRESYNC,
    SYNC_IN_PROGRESS,
    LIVE,
    FAILED
}
