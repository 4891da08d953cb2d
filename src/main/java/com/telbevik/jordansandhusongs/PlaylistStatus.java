/*
 * Constants group by phase: LOADING with FRESH, STALE, NOT_FOUND and its error and cancelled
 * values, then the EXPANDING and SAVING groups. Values are stored by name, so renaming a constant
 * breaks values already stored.
 */
package com.telbevik.jordansandhusongs;

/**
 * Status of a playlist manager's work, kept by name in its shared preferences and sent in its
 * broadcasts. UNKNOWN is read before any work was recorded.
 */
public enum PlaylistStatus
{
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
