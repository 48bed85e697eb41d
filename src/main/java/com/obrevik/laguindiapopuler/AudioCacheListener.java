/*
 * Declares the callback a cache map uses to report each item's state change by URI.
 */
package com.obrevik.laguindiapopuler;

/**
 * Implemented by AudioCacheService. StatusListener is told of every state change in a cache map.
 */
public interface AudioCacheListener {
	interface StatusListener {
		/**
		 * key is the item's URI.
		 */
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
