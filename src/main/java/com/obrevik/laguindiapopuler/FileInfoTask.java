/*
 * On an AsyncTask worker this opens the URI and counts its bytes through InfoTask.readInfo. On the
 * main thread it hands the task's item and the result to the listener; any IOException becomes a
 * null result.
 */
package com.obrevik.laguindiapopuler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads a track from its URI, a file path or a web URL, and reports its FileInfo, or null when the
 * file cannot be read.
 */
public class FileInfoTask extends InfoTask<String, FileInfo> {

	private final OnFileInfoListener listener;

	public FileInfoTask(OnFileInfoListener listener, AudioItem item) {
		super(item);
		this.listener = listener;
	}

	@Override
	protected FileInfo doInBackground(String... uris) {
		try {
			// readInfo closes the stream that open returns, including when a read fails.
			return readInfo(open(uris[0]));
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(FileInfo info) {
		listener.onFileInfoReady(item, info);
	}

	/**
	 * A URI with a scheme ("http://", "file://") is opened as a URL, anything else as a file path.
	 */
	static InputStream open(String uri) throws IOException {
		return uri.contains("://") ? new URL(uri).openStream() : new FileInputStream(uri);
	}
}
