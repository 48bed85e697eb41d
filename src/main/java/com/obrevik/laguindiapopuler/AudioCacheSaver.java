/*
 * Persists a registered cache map from a foreground IntentService: onCreate enters the foreground
 * before any intent is handled, and onHandleIntent looks the map up in AudioCacheService, writes
 * it to private internal storage and broadcasts the outcome. writeFile and foregroundNotification
 * are shared with AudioCacheUpdater, so both services write the same format and show the same
 * notification.
 */
package com.obrevik.laguindiapopuler;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that internal file. It
 * runs in the foreground, since it is started with startForegroundService, and answers SAVED,
 * ERROR, or CANCELLED when the service was destroyed before the write, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.obrevik.laguindiapopuler.extra.FILENAME";
	/**
	 * Differs from AudioCacheUpdater's 3 and AudioService's 612426, so their notifications stay
	 * apart.
	 */
	private static final int NOTIFICATION_ID = 2;

	/**
	 * Set on the main thread by onDestroy, read on the worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The foreground notification of the saver and the updater, on AudioCacheService's channel.
	 */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	/**
	 * Writes the map to the internal file in the format of AudioCacheMap.write.
	 */
	static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
		// The map is rendered in memory under its own lock first, so the lock is not held during
		// file I/O and a failure while rendering leaves the old file untouched.
		StringWriter text = new StringWriter();
		map.write(text);
		// MODE_PRIVATE replaces any existing file of that name.
		try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
				StandardCharsets.UTF_8)) {
			out.write(text.toString());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A service started with startForegroundService must call startForeground soon after
		// starting, so this happens before any work.
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			if (cancelled) {
				result = "CANCELLED";
			} else {
				// With no map registered under the name, the null map fails inside writeFile and
				// the reply is ERROR.
				writeFile(this, filename, AudioCacheService.getCache(filename));
				result = "SAVED";
			}
		} catch (Exception e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.obrevik.laguindiapopuler.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
