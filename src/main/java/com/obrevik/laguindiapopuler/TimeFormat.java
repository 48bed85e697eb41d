/*
 * Turns a millisecond count into a clock-style label with one static call.
 */
package com.obrevik.laguindiapopuler;

import java.util.Locale;

/**
 * Formats playback times for the player's time labels.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	/**
	 * Formats milliseconds as m:ss, or as h:mm:ss from one hour on. For example 65000 gives 1:05
	 * and 3725000 gives 1:02:05.
	 */
	public static String format(int millis) {
		// Integer division drops partial seconds, so 1999 gives 0:01 and 3599999 gives 59:59.
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
