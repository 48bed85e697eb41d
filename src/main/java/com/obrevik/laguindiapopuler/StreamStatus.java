/*
 * Holds one immutable snapshot of the seven status fields; StreamInfoTask.parse builds it from the
 * page text, and empty() hands out one shared blank value.
 */
package com.obrevik.laguindiapopuler;

/**
 * A stream's status as its server's SHOUTcast status page (7.html) reports it.
 */
public class StreamStatus {

	/**
	 * Every count is 0 and the title empty, so this value also reads as offline.
	 */
	private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/**
	 * Not 0 while the stream is online.
	 */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/**
	 * In kbps.
	 */
	public final int bitrate;
	private final String title;

	/**
	 * The arguments are in the order of the status line; title must not be null.
	 */
	public StreamStatus(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String title) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	/**
	 * The stream's current title, never null.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * The one status used when there is none; it is compared by reference.
	 */
	public static StreamStatus empty() {
		return EMPTY;
	}
}
