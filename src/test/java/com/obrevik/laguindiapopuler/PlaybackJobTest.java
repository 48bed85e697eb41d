/*
 * Drives AudioService through the Audio612426 screen and through direct intents, checking the
 * service's state, position and current item against the views and the notification that follow
 * it. Every helper that clicks, taps or sends an intent ends with AppHost.settle(), so assertions
 * see the state after queued work has run. advance instead moves the main looper's clock before
 * settling, which is how track time passes and tracks reach their end. launch stores the activity
 * and the running service in fields that every test then uses. record turns each local service
 * broadcast into a short text, so whole sequences compare as one string.
 */
package com.obrevik.laguindiapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback from the start (play, pause/resume/stop, previous/next, seek, shuffle and repeat), then
 * the service's rules: its state broadcasts, the end-of-track rule and a PLAY waiting for its playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobTest {
	private Audio612426 activity;
	private AudioService service;

	@Rule
	public final TestRule host = AppHost.rule();

	/**
	 * Row 1 is Evening Tone, whose total shows 0:10, and after 3000 ms the clock shows 0:03. The
	 * notification's content intent reopens Audio612426 with fromNotification set. Relaunching
	 * through it must not restart the track: the position stays at least 3000 and the index stays
	 * 1.
	 */
	@Test
	public void tappedRowPlaysWithControlsAndNotification() {
		launch(null);
		tap(1);
		assertEquals("Evening Tone", service.getCurrentItem().title);
		assertEquals("Evening Tone", text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		advance(3000);
		assertEquals("0:03", text(R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Evening Tone", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio612426.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
		AppHost.launch(open);
		assertTrue(service.getPosition() >= 3000);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}

	/**
	 * While paused, the current-time view blinks: invisible after 500 ms and visible again after
	 * another 500.
	 */
	@Test
	public void pauseBlinksResumeKeepsPositionStopClears() {
		launch(null);
		advance(2000);
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		int pausedAt = service.getPosition();
		View time = activity.findViewById(R.id.time_current);
		advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		// Resuming continues within 500 ms of the paused position rather than from the start.
		assertTrue(Math.abs(service.getPosition() - pausedAt) < 500);
		shadowOf(activity).clickMenuItem(R.id.stop);
		AppHost.settle();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		// Stop clears the title and time and takes the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/**
	 * next and then prev return to Morning Tone at index 0. Letting AppHost.TRACK_MS pass ends
	 * that track, and with the default modes playback goes on to Evening Tone rather than
	 * stopping.
	 */
	@Test
	public void nextPreviousAndEndOfTrackMoveThePlayingTrack() {
		launch(null);
		click(R.id.next);
		assertEquals("Evening Tone", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Morning Tone", service.getCurrentItem().title);
		advance(AppHost.TRACK_MS);
		assertEquals("Evening Tone", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		launch(null);
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true acts as a drag to 4000 ms; the service position
		// and the clock label must both follow.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
		AppHost.settle();
		assertEquals(4000, service.getPosition());
		assertEquals("0:04", text(R.id.time_current));
	}

	/**
	 * Each toggle is confirmed by a toast. The service is then set back to OFF and SEQUENTIAL
	 * directly. A relaunch still ends with ALL_TRACKS and SHUFFLE, so the modes chosen on screen
	 * are applied again on launch.
	 */
	@Test
	public void shuffleAndRepeatReachTheServiceAndOutliveARelaunch() {
		launch(null);
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		AppHost.launch(null);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	@Test
	public void missingAssetEndsInErrorShownAsTitle() {
		launch(null);
		// Pointing row 1 at an asset that does not exist makes playback stop, with the failing URI
		// shown in the title view.
		service.getPlaylist().items.get(1).uri = "missing.wav";
		tap(1);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertTrue(text(R.id.track_title), text(R.id.track_title).contains("missing.wav"));
	}

	@Test
	public void autoPlayTrackPlaysThatTrack() {
		// AutoPlayTrack selects index 2, Web Song, which the service plays by streaming.
		launch(new Intent().putExtra("AutoPlayTrack", 2));
		assertEquals("Web Song", service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertTrue(service.isStreaming());
	}

	@Test
	public void stateChangesAreBroadcastInOrder() {
		launch(null);
		List<String> seen = record();
		tap(1);
		click(R.id.pause);
		click(R.id.play);
		service.seekTo(1000);
		send(AudioService.ACTION_STOP, -1);
		assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Evening Tone, STATE_CHANGED Preparing, STATE_CHANGED Playing, "
				+ "STATE_CHANGED Paused, STATE_CHANGED Playing, POSITION_CHANGED 1000, STATE_CHANGED Stopped]", seen.toString());
	}

	/**
	 * With 4 tracks: ONE_TRACK replays index 0. Under ALL_TRACKS, index 3 wraps to 0. SHUFFLE with
	 * order 0,2,1,3 moves from 0 to the next entry, 2. With OFF, the last index 3 stops playback
	 * and leaves the index at 3.
	 */
	@Test
	public void endOfTrackFollowsRepeatAndShuffle() {
		launch(null);
		Playlist playlist = service.getPlaylist();
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		advance(AppHost.TRACK_MS);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		send(AudioService.ACTION_PLAY, 3);
		advance(AppHost.TRACK_MS);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Setting the order by hand makes the shuffled step predictable.
		playlist.shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 1, 3));
		advance(AppHost.TRACK_MS);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		send(AudioService.ACTION_PLAY, 3);
		advance(AppHost.TRACK_MS);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(3, playlist.getCurrentIndex());
	}

	@Test
	public void playForAnotherPlaylistShowsTitleAndPlaysOnceLoaded() {
		launch(null);
		String id = service.getPlaylist().id;
		send(AudioService.ACTION_STOP, -1);
		service.setPlaylist(null);
		List<String> seen = record();
		Intent load = Audio612426_PlaylistManager.createLoadIntent(activity, Audio612426.PLAYLIST_FILENAME);
		activity.startService(new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 2).putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
				.putExtra(AudioService.EXTRA_TITLE, "Wanted")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(activity, 7, load, 0)));
		AppHost.settle();
		assertEquals("NOW_PLAYING_TEXT_CHANGED Wanted", seen.get(0));
		assertEquals(id, service.getPlaylist().id);
		assertEquals("Web Song", service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());

		// Refresh answers a waiting PLAY with the expanded playlist.
		send(AudioService.ACTION_STOP, -1);
		service.setPlaylist(null);
		// This PLAY carries no load intent, so it waits until Refresh expands the playlist, then
		// plays index 1.
		activity.startService(new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 1).putExtra(AudioService.EXTRA_PLAYLIST_ID, id));
		AppHost.settle();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		AppHost.settle();
		assertEquals("Evening Tone", service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void freshCopyReplacesTheHeldPlaylistAndKeepsItsTrack() throws Exception {
		launch(null);
		send(AudioService.ACTION_PLAY, 2);
		Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder(activity);
		empty.name = Audio612426.PLAYLIST_NAME_PREFIX + "0";
		AudioService.onPlaylistExpanded(empty.build());
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(activity, Audio612426.PLAYLIST_FILENAME);
		Playlist copy = new Playlist(loader, activity);
		AudioService.onPlaylistLoaded(copy);
		AppHost.settle();
		assertSame(copy, service.getPlaylist());
		assertEquals(2, copy.getCurrentIndex());
	}

	/**
	 * Keeps the launched activity and the service it started, so the other helpers can reach both.
	 */
	private void launch(Intent extras) {
		activity = AppHost.launch(extras).get();
		service = AppHost.service(AudioService.class);
	}

	/**
	 * The receiver is registered on the activity's LocalBroadcastManager and not unregistered
	 * here, so it keeps recording for the rest of the test.
	 */
	private List<String> record() {
		List<String> seen = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		// A broadcast carrying CATEGORY_DEFAULT only matches a filter that lists that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction("com.obrevik.laguindiapopuler.broadcast." + action);
		}
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Picks one extra to show: the state, else the seek position, else the now-playing
				// text. A broadcast without any of them yields null and no suffix.
				Object extra = intent.getExtras() == null ? null : intent.getExtras().get(
						intent.hasExtra(AudioService.EXTRA_STATE) ? AudioService.EXTRA_STATE
								: intent.hasExtra(AudioService.EXTRA_SEEK_POSITION) ? AudioService.EXTRA_SEEK_POSITION
										: AudioService.EXTRA_NOW_PLAYING_TEXT);
				// 39 is the length of com.obrevik.laguindiapopuler.broadcast., so only the short
				// action name, such as STATE_CHANGED, remains.
				seen.add(intent.getAction().substring(39) + (extra == null ? "" : " " + extra));
			}
		}, filter);
		return seen;
	}

	/**
	 * A negative index sends the action without EXTRA_TRACK_INDEX; STOP is sent this way.
	 */
	private void send(String action, int index) {
		Intent intent = new Intent(action, null, activity, AudioService.class);
		activity.startService(index < 0 ? intent : intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index));
		AppHost.settle();
	}

	private void tap(int row) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
		// tapped row must be on screen.
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		AppHost.settle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		AppHost.settle();
	}

	/**
	 * idleFor moves the main looper's clock by ms and runs whatever falls due, so playback
	 * progress and the end of a track happen on demand.
	 */
	private static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		AppHost.settle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
