/*
 * Gives fixed answers for the cache switches: the cache is always enabled and auto-download is
 * always off.
 */
package com.obrevik.laguindiapopuler;

/**
 * The download cache's settings.
 */
final class CacheSettings {
	/**
	 * Downloads and deletions run only while this is true.
	 */
	static boolean isEnabled() {
		return true;
	}

	/**
	 * When true, items left QUEUED are queued again by the activity's cache sync.
	 */
	static boolean isAutoDownloadEnabled() {
		return false;
	}
}
