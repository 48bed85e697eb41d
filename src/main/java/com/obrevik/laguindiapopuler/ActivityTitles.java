/*
 * Reads the whole activity_000_titles array on each call and picks one entry by index, answering
 * with the app name when the index falls outside it.
 */
package com.obrevik.laguindiapopuler;

import android.content.Context;

/**
 * Titles of the activities listed in activity_000_classes, from the parallel array activity_000_titles.
 */
public final class ActivityTitles {
	private ActivityTitles() {
	}

	/**
	 * The title of the activity at that index; the app's name for an index that lists none.
	 */
	public static String getTitle(Context context, int index) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// Example: index 5 of five titles gives the app name.
		if (index >= 0 && index < titles.length) {
			return titles[index];
		}
		return context.getString(R.string.app_name);
	}
}
