/*
 * Records one finished download: onHandleIntent takes the map AudioCacheService has registered,
 * else reads the file or starts an empty map, marks the key downloaded under the file's base name
 * with state DOWNLOADED, and writes the whole map back with AudioCacheSaver.writeFile. The reply
 * carries all request extras.
 */
package com.obrevik.laguindiapopuler;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME: in the
 * map registered under that name if there is one, else in the file's own items. It runs in the
 * foreground, since it is started with startForegroundService, and answers SAVED, ERROR, or
 * CANCELLED when the service was destroyed before the write, each with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.obrevik.laguindiapopuler.extra.";
	private static final int NOTIFICATION_ID = 3;

	/**
	 * Set on the main thread by onDestroy, read on the worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result;
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				// A map read here has no status listener, so only the registered case notifies
				// anyone.
				map = getFileStreamPath(filename).exists() ? AudioCacheLoader.readFile(this, filename)
						: new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}
			map.setCached(key, true);
			// Only the base name is stored, because getFilePath joins it to the cache folder
			// again.
			map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
			// The state comes last, so a listener reacting to DOWNLOADED finds the flag and file
			// name already set.
			map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
			// A destroy skips the write, but a registered map keeps the changes in memory.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheSaver.writeFile(this, filename, map);
				result = "SAVED";
			}
		} catch (Exception e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.obrevik.laguindiapopuler.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
