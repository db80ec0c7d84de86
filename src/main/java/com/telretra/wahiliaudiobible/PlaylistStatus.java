/*
 * Lists the states a playlist request passes through while loading, expanding and saving.
 * Constants are stored by name, so renaming one makes earlier saved values unreadable.
 */
package com.telretra.wahiliaudiobible;

/**
 * The state of a playlist manager's last request. The managers persist its name in their
 * preferences and send it with their broadcasts.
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
