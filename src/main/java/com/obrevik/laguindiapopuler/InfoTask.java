/*
 * Gives the info tasks a shared byte-counting reader that stops on AsyncTask cancellation, and
 * keeps the track so each subclass can pass it back with its result.
 */
package com.obrevik.laguindiapopuler;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Common base of the track-info tasks. Each task is given the track it reports on and hands it back
 * to its listener; cancel(true) stops the task, and a cancelled task calls no listener.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * The track the task reports on.
	 */
	protected final AudioItem item;

	protected InfoTask(AudioItem item) {
		this.item = item;
	}

	/**
	 * Reads the stream to its end and returns the number of bytes read. The stream is closed, and
	 * reading stops early once the task is cancelled.
	 */
	protected FileInfo readInfo(InputStream in) throws IOException {
		try {
			long length = 0;
			byte[] buffer = new byte[8192];
			int count;
			// isCancelled is checked before each 8 KB read, so a cancel ends the count at a buffer
			// boundary and the partial length is still returned; AsyncTask then skips
			// onPostExecute.
			while (!isCancelled() && (count = in.read(buffer)) != -1) {
				length += count;
			}
			return new FileInfo(length);
		} finally {
			// The finally block closes the stream even when read throws, so callers never close it
			// themselves.
			in.close();
		}
	}
}
