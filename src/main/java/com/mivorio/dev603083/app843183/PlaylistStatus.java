/*
 * Fourteen statuses with no behaviour; since they are stored by name, renaming one changes what
 * the saved preferences hold.
 */
package com.mivorio.dev603083.app843183;

/**
 * Status of a PlaylistManager job, stored by name in the manager's preferences.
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
