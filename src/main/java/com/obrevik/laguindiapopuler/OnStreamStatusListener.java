/*
 * Callback pair for StreamInfoTask, one method per outcome, each given back the track the task ran
 * for.
 */
package com.obrevik.laguindiapopuler;

/**
 * Receives the result of StreamInfoTask on the main thread.
 */
public interface OnStreamStatusListener {

	void onStreamStatusReady(AudioItem item, StreamStatus status);

	/**
	 * message is the status page's text when one was read, otherwise the reason it could not be
	 * fetched.
	 */
	void onStreamStatusError(AudioItem item, String message);
}
