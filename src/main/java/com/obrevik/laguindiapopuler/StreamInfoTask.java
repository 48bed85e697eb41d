/*
 * doInBackground fetches the page for the first URI given and parses it, and onPostExecute hands
 * the listener either the status or the error text, with the item from the superclass. The error
 * field carries the page text or the exception's text from the background step to onPostExecute.
 */
package com.obrevik.laguindiapopuler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the SHOUTcast status page 7.html from the server of the stream URI it is run with (same
 * scheme, host and port) and reports the StreamStatus it holds, or the error when the page cannot
 * be fetched or is not a status line.
 */
public class StreamInfoTask extends InfoTask<String, StreamStatus> {

	/**
	 * Receives a stream's status, or a load error as a text and a negative code (Audio612426$16
	 * keeps the text only for codes -1 and -3).
	 */
	public interface TrackLoadListener {

		void onStreamStatus(StreamStatus status);

		void onTrackLoadError(String text, int code);
	}

	private final OnStreamStatusListener listener;
	private String error;

	public StreamInfoTask(OnStreamStatusListener listener, AudioItem item) {
		super(item);
		this.listener = listener;
	}

	@Override
	protected StreamStatus doInBackground(String... uris) {
		try {
			URI stream = new URI(uris[0]);
			// A URI without a port gives -1, and URL then uses the scheme's default port.
			URLConnection connection = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html")
					.openConnection();
			// The server sends its status pages only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					page.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			// The page is kept as the error text, so when parsing fails the listener sees what the
			// server sent.
			error = page.toString("UTF-8");
			return parse(error);
		} catch (Exception e) {
			error = e.toString();
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamStatus status) {
		if (status != null) {
			listener.onStreamStatusReady(item, status);
		} else {
			listener.onStreamStatusError(item, error);
		}
	}

	/**
	 * Parses the text of the page without its tags, current,status,peak,max,unique,bitrate,title.
	 * The title is the rest of the line and may hold commas. Returns null for any other text.
	 */
	static StreamStatus parse(String page) {
		// Split into at most seven parts, the body <body>3,1,10,50,2,128,Band - Song, live</body>
		// gives six numbers and the title Band - Song, live.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] values = new int[6];
		try {
			for (int i = 0; i < values.length; i++) {
				// Each of the first six fields must be a whole number once trimmed; the title is
				// left as it is.
				values[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new StreamStatus(values[0], values[1], values[2], values[3], values[4], values[5], fields[6]);
	}
}
