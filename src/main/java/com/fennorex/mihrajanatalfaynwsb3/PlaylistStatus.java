/*
 * Names every state a playlist job can be in: LOADING, EXPANDING and SAVING are each followed by
 * their possible outcomes, and UNKNOWN is also a state.
 */
package com.fennorex.mihrajanatalfaynwsb3;

/**
 * Status of a playlist manager's last job. The managers persist it by name() in their shared
 * preferences and send it by name() in broadcasts, so the constant names are a storage format.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
