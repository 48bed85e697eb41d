/*
 * Launches the player once and checks what it shows before anything plays: the action bar title, a
 * header image with a drawable and a nonzero measured height, an adapter of four rows with some of
 * them laid out, and visible controls. Choosing Go to current track with nothing playing must
 * answer with the no-current-track toast rather than scrolling anywhere.
 */
package com.obrevik.laguindiapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The player opens with its toolbar title, header image, playlist rows and controls, and answers
 * Go to current track.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	@Rule
	public final TestRule host = AppHost.rule();

	@Test
	public void opensThePlayer() {
		Audio612426 activity = AppHost.launch(null).get();
		assertEquals(activity.getString(R.string.Audio612426_activity_title), activity.getSupportActionBar().getTitle());
		ImageView header = activity.findViewById(R.id.header_image);
		assertNotNull(header.getDrawable());
		assertTrue(header.getMeasuredHeight() > 0);
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Four is the size of the default playlist, the same four titles PlaylistJobTest expects.
		assertEquals(4, recycler.getAdapter().getItemCount());
		assertTrue(recycler.getChildCount() > 0);
		for (int id : new int[] {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.track_title}) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
