/*
 * Holds the changeable record kept for each cached track; all fields are public and are set
 * directly, and empty() gives the blank starting record.
 */
package com.obrevik.laguindiapopuler;

/**
 * One entry of an AudioCacheMap: whether the track is downloaded, its file name in the cache
 * folder, its size in bytes, its state and the playback position kept for it.
 */
public class CacheItem {
	public enum CacheState {
		/**
		 * The values cover both the download life cycle and playback, so one field records either
		 * kind of state.
		 */
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
		PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean downloaded;
	public String filename = "";
	public CacheState state = CacheState.NONE;
	public int size;
	/**
	 * Kept playback position in ms; 0 starts the track from the beginning.
	 */
	public int position;

	/**
	 * A new item that is not downloaded, has no file and is in state NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
