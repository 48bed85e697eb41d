/*
 * Follows the kept playlist across two launches. The first launch finds no saved file, expands the
 * playlist, shows its rows and saves it as JSON. The rows are then tapped, long-pressed and
 * refreshed, and stopping the activity saves again. The file is edited so that the second launch
 * can only show the new title if it read that file. row and titles read laid-out children, so
 * every row must fit on the screen size this qualifier sets.
 */
package com.obrevik.laguindiapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The kept playlist from the start: the first launch loads (none), expands and saves; rows, tap, long press and
 * Refresh; a second launch shows the saved file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class PlaylistJobTest {
	@Rule
	public final TestRule host = AppHost.rule();

	@Test
	public void playlistIsExpandedSavedShownAndLoadedAgain() throws Exception {
		ActivityController<Audio612426> first = AppHost.launch(null);
		Audio612426 activity = first.get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertRows(list, "[Morning Tone, Evening Tone, Web Song, Live Radio]");
		// SAVED shows the expanded playlist has reached the file read just below.
		assertTrue(AppHost.settleUntil(() -> Audio612426_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED));
		File file = activity.getFileStreamPath(Audio612426.PLAYLIST_FILENAME);
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals("Live Radio", saved.getJSONArray("items").getJSONObject(3).getString("title"));

		row(list, 2).performClick();
		AppHost.settle();
		assertEquals("Web Song", AppHost.service(AudioService.class).getCurrentItem().title);
		// Only the playing row gets the playlist_row_current background.
		assertTrue(isHighlighted(row(list, 2)) && !isHighlighted(row(list, 0)));

		assertTrue(row(list, 1).performLongClick());
		// A long press opens a dialog titled with that row's track.
		assertEquals("Evening Tone", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());

		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// Refresh expands its action view while the work runs and collapses it once everything has
		// settled.
		activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		AppHost.settle();
		assertFalse(refresh.isActionViewExpanded());

		// Stopping saves; a title changed in the file shows that the second launch read it.
		first.pause().stop();
		AppHost.settle();
		saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		saved.getJSONArray("items").getJSONObject(0).put("title", "From the file");
		Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
		list = AppHost.launch(null).get().findViewById(R.id.recycler);
		assertRows(list, "[From the file, Evening Tone, Web Song, Live Radio]");
		// The second launch still highlights row 2, so the playing track carries over as well as
		// the edited title.
		assertTrue(isHighlighted(row(list, 2)));
	}

	/**
	 * index is a child position, which matches the adapter position only while the list is not
	 * scrolled.
	 */
	private static View row(RecyclerView list, int index) {
		return list.getChildAt(index);
	}

	/**
	 * The row background must be a ColorDrawable; any other drawable throws ClassCastException
	 * here.
	 */
	private static boolean isHighlighted(View row) {
		return ((ColorDrawable) row.getBackground()).getColor()
				== row.getResources().getColor(R.color.playlist_row_current);
	}

	private static void assertRows(RecyclerView list, String titles) {
		// settleUntil's result is ignored; the following assert reports the titles actually shown
		// if they never matched.
		AppHost.settleUntil(() -> titles.equals(titles(list)));
		assertEquals(titles, titles(list));
	}

	private static String titles(RecyclerView list) {
		List<CharSequence> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) row(list, i).findViewById(R.id.row_title)).getText());
		}
		return titles.toString();
	}
}
