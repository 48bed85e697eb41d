/*
 * Streams an HTTP response into a local file on the IntentService's single worker thread and
 * reports each stage through local broadcasts. Every reply copies all of the request's extras, so
 * receivers can match replies to requests by FROM_URI or TO_PATH. Cancellation goes through the
 * concurrent cancelled set: onStartCommand adds the URI at once, the copy loop checks it between
 * buffers, and the end of the download or the CANCEL intent's own queued turn removes it. A
 * failure at any step deletes the partial file and broadcasts ERROR with the exception text.
 */
package com.obrevik.laguindiapopuler;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the IntentService worker thread. It
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's
 * extras. CANCEL is caught in onStartCommand on the main thread, so it reaches the running
 * download; its own turn in the queue then clears it.
 */
public class FileDownloader extends IntentService {
	/**
	 * Action and extra names carry the package prefix; reply actions are BROADCAST plus a stage
	 * name, such as BROADCAST + "PROGRESS".
	 */
	private static final String ACTION_CANCEL = "com.obrevik.laguindiapopuler.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.obrevik.laguindiapopuler.FileDownloader.broadcast.";
	private static final String EXTRA = "com.obrevik.laguindiapopuler.extra.";

	/**
	 * URIs whose downloads are to stop: added on the main thread, read on the worker thread.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Every download queued before this cancel has already seen it.
			cancelled.remove(from);
			return;
		}
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// DOWNLOADING goes out before the connection is opened, so receivers see it even for
		// requests that end in ERROR.
		send("DOWNLOADING", intent);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			// For HTTP error statuses getInputStream throws, so those requests end in the ERROR
			// branch.
			InputStream in = connection.getInputStream();
			// String.valueOf keeps a missing content type from reaching split, and parameters
			// after ';' are dropped: "audio/mpeg; charset=x" becomes "audio/mpeg".
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(type)) {
				throw new IOException("Refused content type " + type);
			}
			// getContentLength gives -1 when the server sends no length, and that -1 is passed on
			// unchanged as TOTAL_BYTES.
			long total = connection.getContentLength();
			long progress = 0;
			long lastSent = 0;
			// try-with-resources closes the file before the CANCELLED or DOWNLOADED broadcast, so
			// receivers get a complete, closed file.
			try (OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				// The cancel test runs after each read, so the last buffer read before a cancel is
				// dropped, not written.
				while ((count = in.read(buffer)) != -1 && !cancelled.contains(from)) {
					out.write(buffer, 0, count);
					progress += count;
					// At most four progress reports a second; the last one follows the loop.
					if (System.currentTimeMillis() - lastSent >= 250) {
						lastSent = System.currentTimeMillis();
						sendProgress(intent, progress, total);
					}
				}
			}
			// remove both tests for the mark and clears it, so a later request for the same URI
			// starts clean. The CANCEL intent's own turn then finds nothing left to remove.
			if (cancelled.remove(from)) {
				file.delete();
				send("CANCELLED", intent);
				return;
			}
			sendProgress(intent, progress, total);
			send("DOWNLOADED", intent);
		} catch (Exception e) {
			file.delete();
			Intent error = reply("ERROR", intent);
			error.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
			LocalBroadcastManager.getInstance(this).sendBroadcast(error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent reply(String name, Intent request) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every request extra into the reply, so FROM_URI, TO_PATH and the rest
		// travel with each broadcast.
		intent.putExtras(request);
		return intent;
	}

	private void send(String name, Intent request) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply(name, request));
	}

	private void sendProgress(Intent request, long progress, long total) {
		Intent intent = reply("PROGRESS", request);
		intent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
		intent.putExtra(EXTRA + "TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
