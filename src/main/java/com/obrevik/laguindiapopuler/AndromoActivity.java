/*
 * Abstract base activity whose onCreate first lets the subclass install its layout through the
 * setContentView() hook and only then looks for the toolbar, so the order of those two steps
 * matters. Subclasses answer the analytics, parent, detail, window-color and toolbar questions
 * through abstract methods. The options-menu hook returns true to show the menu, and the
 * delayed-ad and toolbar-swatch hooks do nothing unless overridden. ThemeHelper finds which theme
 * resource an activity runs with and compares its entry name.
 */
package com.obrevik.laguindiapopuler;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities. onCreate sets the content view through the setContentView() hook
 * and, when isToolbarEnabled(), makes the layout's Toolbar the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells which theme an activity runs with.
	 */
	public static class ThemeHelper {
		/**
		 * True when the activity's theme (else the application's) has the given name, ignoring case.
		 */
		public boolean isTheme(Context ctx, String themeName) {
			// Starts from the application theme, which stands when the context is no
			// AndromoActivity or its activity info is not found.
			int themeResId = ctx.getApplicationInfo().theme;
			if (ctx instanceof AndromoActivity) {
				try {
					ActivityInfo info = ctx.getPackageManager().getActivityInfo(((AndromoActivity) ctx).getComponentName(), 0);
					// getThemeResource gives the activity's own theme, or the application's when
					// the activity sets none.
					themeResId = info.getThemeResource();
				} catch (PackageManager.NameNotFoundException e) {
					// The application's theme stays.
				}
			}
			// A zero id means no theme, and getResourceEntryName would throw on it, so zero
			// answers false.
			return themeResId != 0 && ctx.getResources().getResourceEntryName(themeResId).equalsIgnoreCase(themeName);
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Sets this activity's main content view; called from onCreate.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without R.id.toolbar keeps whatever action bar the theme gives.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
	}

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		}
	}

	/**
	 * Called with the menu already inflated; true shows it.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return true;
	}

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int swatch, int contrastingTextColor) {
	}
}
