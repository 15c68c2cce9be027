/*
 * Lists the stages that a manager's load, expand and save requests pass through, each ending in a
 * success, error or cancelled state.
 */
package com.mivorio.dev531981.app502656;

/**
 * Status of a station's PlaylistManager. The manager keeps it in shared preferences under "STATUS"
 * and sends it in its broadcasts, both by name(), so renaming a constant breaks stored values.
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
