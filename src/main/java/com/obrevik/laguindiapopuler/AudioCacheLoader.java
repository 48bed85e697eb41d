/*
 * Loads a saved cache file off the main thread: onHandleIntent checks that the file exists, parses
 * it with readFile into a fresh map sized by AudioCacheService.defaultCacheSize, and hands the map
 * to AudioCacheService unless the service has been destroyed meanwhile. The result goes out as a
 * local broadcast whose action ends in the result word. readFile is also used by
 * AudioCacheUpdater.
 */
package com.obrevik.laguindiapopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the internal cache file FILENAME into a new map and registers it with
 * AudioCacheService.registerCache under that name. It answers LOADED, FILE_NOT_FOUND, ERROR, or
 * CANCELLED when the service was destroyed during the load, each with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA = "com.obrevik.laguindiapopuler.extra.";

	/**
	 * Set on the main thread by onDestroy, read on the worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Reads an existing cache file, in the format of AudioCacheMap.write.
	 */
	static AudioCacheMap readFile(Context context, String filename) throws IOException {
		// With no delete listener, items dropped because the file holds more than the capacity
		// have their files deleted without any report.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(context.getFileStreamPath(filename)), StandardCharsets.UTF_8))) {
			map.read(in);
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result;
		if (!getFileStreamPath(filename).exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheMap map = readFile(this, filename);
				// Checked after the read, so a destroy during parsing discards the map instead of
				// registering it.
				if (cancelled) {
					result = "CANCELLED";
				} else {
					AudioCacheService.registerCache(filename, map);
					result = "LOADED";
				}
			} catch (Exception e) {
				// Any failure, a malformed line included, becomes ERROR, and the reply is still
				// sent.
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.obrevik.laguindiapopuler.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA + "FILENAME", filename);
		reply.putExtra(EXTRA + "MERGE_AND_DELETE",
				intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
