/*
 * Names the steps a playlist goes through, loading, expanding and saving, each with an in-progress
 * value, one or more results and an error value.
 */
package com.obrevik.laguindiapopuler;

/**
 * The playlist manager's last result, kept in its preferences by name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	/** Loaded, and within the maximum age. */
	FRESH,
	/** Saved longer ago than the maximum age, or dated in the future. */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	/** Built from the track resource arrays. */
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
