/*
 * Wraps File.delete in an AsyncTask: the path goes in as the first execute argument, and the
 * boolean from doInBackground reaches the callback through onPostExecute.
 */
package com.obrevik.laguindiapopuler;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports whether it was deleted to
 * the callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onComplete(boolean result);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used; delete reports a missing or undeletable file by returning false,
		// not by throwing.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onComplete(result);
	}
}
