/*
 * Three groups, for loading, expanding and saving, each with an in-progress state and its
 * outcomes; UNKNOWN is the default before anything is stored.
 */
package com.mivorio.dev711371.app835458;

/**
 * What a playlist manager is doing or last did with its playlist; stored by name in its
 * preferences and sent with its broadcasts.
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
