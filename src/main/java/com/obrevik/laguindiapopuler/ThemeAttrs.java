/*
 * Static helpers that read colors and resource ids from a context's theme; getActiveColor and
 * getInactiveColor together give a text color and its dimmed form.
 */
package com.obrevik.laguindiapopuler;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes.
 */
public final class ThemeAttrs {
	private ThemeAttrs() {
	}

	/**
	 * The resource id the theme attribute refers to, or 0 when the theme does not set it.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so an attribute that points to another attribute yields
		// the final resource id.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		// A theme without the attribute gives 0, a fully transparent black.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The theme's primary text color.
	 */
	public static int getActiveColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The active color with the theme's disabled alpha.
	 */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		// Only the alpha byte changes: 0xDE000000 with alpha 0.5 keeps the RGB, takes 222 × 0.5 =
		// 111 (0x6F) and gives 0x6F000000.
		return (activeColor & 0x00ffffff) | ((int) (alpha * ((activeColor >>> 24) & 0xff)) << 24);
	}
}
