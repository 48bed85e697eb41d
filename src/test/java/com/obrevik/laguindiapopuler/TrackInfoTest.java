/*
 * Drives the Audio612426 activity under Robolectric and checks the track-info dialog and the Share
 * intent for rows 0 to 3. Row 0 is a bundled tone, row 1 a second tone, row 2 a web file and row 3
 * the live stream. Each test launches a fresh activity through AppHost, whose static server the
 * stream and web rows talk to. A row is picked by long-pressing it and clicking a context-menu
 * entry by its text. AppHost.settle then lets the background info tasks finish. The dialog under
 * test is always the latest one Robolectric recorded, and its fields are read by view id.
 */
package com.obrevik.laguindiapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.obrevik.laguindiapopuler.stubs.MediaServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;

/**
 * Track info (kept through recreation) and Share from the start, through the context and options
 * menus, the real info tasks and the media server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class TrackInfoTest {
	/**
	 * Expected multi-line dialog text is joined with this separator.
	 */
	private static final String NL = System.lineSeparator();
	/**
	 * Kept so a test can recreate the activity, after which activity has to be read from it again.
	 */
	private ActivityController<Audio612426> controller;
	private Audio612426 activity;

	@Rule
	public final TestRule host = AppHost.rule();

	@Before
	public void setUp() throws Exception {
		controller = AppHost.launch(null);
		activity = controller.get();
	}

	@Test
	public void bundledTrackInfoAndRecreation() {
		// Track info first shows a ProgressDialog, which only has to have been shown at some
		// point, not to be showing still.
		choose(0, "Track info");
		assertTrue(info());
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		// The info dialog is an appcompat AlertDialog, so its title view carries the support
		// library's id.
		assertEquals(activity.getString(R.string.track_info_dialog_title),
				text(android.support.v7.appcompat.R.id.alertTitle));
		assertEquals("Morning Tone", text(R.id.title_text));
		assertEquals("A bundled tone in A", text(R.id.description_text));
		// A bundled tone has no artist, album, year or stream status, so those views are hidden.
		for (int id : new int[] {R.id.artist_heading, R.id.album_line, R.id.year_text, R.id.shoutcast_heading}) {
			assertEquals(View.GONE, dialog().findViewById(id).getVisibility());
		}

		// Kept to prove that after recreation a new dialog instance shows the same info.
		Dialog old = dialog();
		activity = controller.recreate().get();
		// Robolectric saves no managed dialog; Android shows the saved dialog 2 again on restore.
		activity.showDialog(2);
		assertNotSame(old, dialog());
		assertEquals("Morning Tone", text(R.id.title_text));
	}

	@Test
	public void streamStatusFromTheServer() throws Exception {
		try (InputStream listener = new URL("http://localhost:8612/stream").openStream()) {
			// Reading a first chunk makes sure the server has counted this connection before the
			// status is fetched.
			listener.read(new byte[100]);
			choose(3, "Track info");
			assertTrue(info());
		}
		// This is read after the listener has left; peak, max and bitrate stay the same, but the
		// current counts may have dropped, so those are written out as 1.
		String[] status = AppHost.server.status().split(",");
		// For the stream, the item title and the server's stream title are separated by a blank
		// line.
		assertEquals("Live Radio" + NL + NL + MediaServer.STREAM_TITLE, text(R.id.title_text));
		assertEquals(activity.getString(R.string.metadata_status_online) + NL
				+ activity.getString(R.string.metadata_current_listeners, 1, 1) + NL
				+ activity.getString(R.string.metadata_peak_listeners, Integer.parseInt(status[2])) + NL
				+ activity.getString(R.string.metadata_max_listeners, Integer.parseInt(status[3])) + NL
				+ activity.getString(R.string.metadata_bitrate, Integer.parseInt(status[5])), text(R.id.shoutcast_text));
	}

	/** Robolectric prepares a managed dialog only when it creates it, so this is a test of its own. */
	@Test
	public void streamWithoutItsServer() {
		// With nothing listening on the port, the status fetch fails. The dialog still shows the
		// item title and hides the status view, and the activity records the error in lastBadHtml.
		AppHost.server.stop();
		AppHost.server = null;
		choose(3, "Track info");
		assertTrue(info());
		assertEquals("Live Radio", text(R.id.title_text));
		assertEquals(View.GONE, dialog().findViewById(R.id.shoutcast_text).getVisibility());
		// The recorded text is the failure message, so a failed assertion shows what went wrong.
		assertTrue(activity.lastBadHtml, activity.lastBadHtml.contains("ConnectException"));
	}

	@Test
	public void webFileInfoAndCancelling() {
		choose(2, "Track info");
		assertTrue(info());
		assertEquals("Web Song", text(R.id.title_text));
		((android.support.v7.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

		// Each 4 KiB of /media now takes 100 ms, so the info task is still loading when its
		// progress dialog is cancelled.
		AppHost.server.delayPerChunkMs = 100;
		choose(2, "Track info");
		InfoTask task = activity.infoTask;
		((ProgressDialog) dialog()).cancel();
		// Runs the cancel listener, which cancels the task and clears pendingItem.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertNull(activity.pendingItem);
		// Waits for the task's background thread to end.
		assertTrue(AppHost.settleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
		// Settles once more so anything the finished task posts back runs before checking that no
		// info is shown.
		AppHost.settle();
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void sharesTheTrackFromBothMenus() {
		// At start, the options-menu Share shares row 0's track.
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Morning Tone", shared());
		choose(1, "Share");
		assertEquals("Listening to Evening Tone", shared());
	}

	@Test
	public void shareTextRules() {
		// Items are edited in place through the adapter, and Share reads the edited fields.
		// Details follow in parentheses, joined by commas.
		AudioItem first = item(0);
		first.album = "Ragas";
		first.artist = "Ravi";
		first.year = "1971";
		choose(0, "Share");
		assertEquals("Listening to Morning Tone (Ragas, Ravi, 1971)", shared());
		// An empty title makes the text fall back to the file name.
		item(1).title = "";
		choose(1, "Share");
		assertEquals("Listening to tone2.wav", shared());
		// A web item adds its URL after the details.
		item(2).year = "2001";
		choose(2, "Share");
		assertEquals("Listening to Web Song (2001) http://localhost:8612/media/song.wav", shared());
	}

	@Test
	public void parsesTheStatusLine() {
		// The title is everything after the sixth comma, so its own commas survive.
		StreamStatus status = StreamInfoTask.parse("<html><body>3,1,7,32,2,128,Tones, live, all day</body></html>");
		assertEquals(3, status.currentListeners);
		assertEquals(1, status.online);
		assertEquals(7, status.peakListeners);
		assertEquals(32, status.maxListeners);
		assertEquals(2, status.uniqueListeners);
		assertEquals(128, status.bitrate);
		assertEquals("Tones, live, all day", status.getTitle());
		// A body without the seven fields, or with a non-numeric count, parses to null.
		assertNull(StreamInfoTask.parse("<html><body>Not audio</body></html>"));
		assertNull(StreamInfoTask.parse("1,x,7,32,2,128,Title"));
	}

	private boolean info() {
		return AppHost.settleUntil(() -> activity.showingTrackInfo && dialog().isShowing());
	}

	private Dialog dialog() {
		// After a progress dialog, this is the info dialog only once that dialog has been shown.
		return ShadowDialog.getLatestDialog();
	}

	private String text(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	private AudioItem item(int row) {
		return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
	}

	private String shared() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private void choose(int row, String title) {
		choose(activity, row, title);
	}

	/** Long-presses the row and chooses the context-menu item with this title. */
	static void choose(Audio612426 activity, int row, String title) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// A row that is not laid out gives a null holder here and a NullPointerException.
		assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
		// The context menu is shown as an AlertDialog list, and its entries are matched by their
		// text.
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(title)) {
				shadowOf(menu).clickOnItem(i);
				// Lets the chosen action's work finish before the caller checks its result.
				AppHost.settle();
				return;
			}
		}
		// No entry has that text, so the message names the missing title.
		throw new AssertionError(title);
	}
}
