/*
 * Static reads of podcast settings, with no instances and no state of its own.
 */
package com.obrevik.laguindiapopuler;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast preferences, kept in the default shared preferences.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The player type stored under "player_type"; STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		// A stored text that names no PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
