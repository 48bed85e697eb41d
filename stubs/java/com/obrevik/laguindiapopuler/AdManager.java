/*
 * STAND-IN for the ad service. Ads are not rebuilt in this project: this class only lets the
 * activity's calls run, and it shows no ad.
 */
package com.obrevik.laguindiapopuler;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {
	}

	/**
	 * Would attach an ad to the container; the stand-in leaves the container empty.
	 */
	public static void attachAd(Activity activity, LinearLayout container) {
	}

	/**
	 * Would forget the loaded ad; the stand-in holds none.
	 */
	public static void reset() {
	}
}
