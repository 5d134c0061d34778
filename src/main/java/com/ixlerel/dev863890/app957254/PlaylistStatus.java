/*
 * Stages a playlist manager's load, expand and save pass through; renaming a constant changes its
 * stored and broadcast name.
 */
package com.ixlerel.dev863890.app957254;

/**
 * Where a PlaylistManager's last load, expand or save stands. Stored by name in its preferences
 * and sent by name in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    EXPANDING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
