/*
 * Each test launches the player through AppHost, drives it by long-pressing list rows and picking
 * titles from the context menu dialog, then waits with settleUntil for the cache service or player
 * to reach the expected state. The rule gives every test a fresh host and server, so services and
 * chunk delays start from scratch.
 */
package com.obrevik.laguindiapopuler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Adapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Download, cancel, delete and reset from the start, through the context menu, the real services and
 * the media server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CacheJobTest {
	/**
	 * Served from stubs/media by the local media server; row 2 of the playlist is this track.
	 */
	private static final String SONG = "http://localhost:8612/media/song.wav";
	private Audio612426 activity;
	private AudioCacheService cache;

	@Rule
	public final TestRule host = AppHost.rule();

	private void launch() {
		activity = AppHost.launch(null).get();
		// The same instance the activity bound to, since AppHost creates one per class.
		cache = AppHost.service(AudioCacheService.class);
	}

	@Test
	public void downloadIsOfferedSavedAndLoadedAgain() throws Exception {
		launch();
		// Rows 0 and 3 offer no download, while row 2 offers both download entries.
		assertFalse(menu(0).contains("Download"));
		assertFalse(menu(3).contains("Download"));
		assertTrue(menu(2).contains("Download and play"));
		// 50 ms per chunk keeps the download running long enough for a progress notification to
		// appear.
		AppHost.server.delayPerChunkMs = 50;
		click(2, "Download");
		NotificationManager notifications = cache.getSystemService(NotificationManager.class);
		assertTrue(AppHost.settleUntil(() -> shadowOf(notifications).getAllNotifications().stream()
				.anyMatch(n -> n.extras.getInt(Notification.EXTRA_PROGRESS) > 0)));
		File saved = activity.getFileStreamPath("audio_cache.dat");
		// Waits for both the item's flag and a non-empty saved cache file, then compares the bytes
		// with the served file.
		assertTrue(AppHost.settleUntil(() -> cache.getItem(SONG).downloaded && saved.length() > 0));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/song.wav")),
				Files.readAllBytes(Paths.get(cache.getFilePath(SONG))));
		// A file already in the cache downloads nothing and leaves no download notification.
		assertTrue(cache.downloadDefault(SONG));
		assertTrue(shadowOf(cache).isForegroundStopped());

		// A full restart: the track must come back as downloaded from what was saved.
		AppHost.stop();
		AudioCacheService.registerCache("audio_cache.dat", null);
		AppHost.start();
		launch();
		assertTrue(AppHost.settleUntil(() -> cache.getItem(SONG).downloaded));
	}

	@Test
	public void downloadAndPlayPlaysTheFile() {
		launch();
		choose(2, "Download and play");
		AudioService player = AppHost.service(AudioService.class);
		assertTrue(AppHost.settleUntil(() -> player.isPlaying() && SONG.equals(player.getCurrentItem().uri)));
		assertFalse(player.isStreaming());
	}

	@Test
	public void cancelAndDeleteDownloads() {
		launch();
		// 200 ms per chunk keeps the download in progress while it is cancelled.
		AppHost.server.delayPerChunkMs = 200;
		choose(2, "Download");
		assertTrue(AppHost.settleUntil(() -> cache.cache.getState(SONG) == CacheItem.CacheState.DOWNLOADING));
		// The path is taken mid-download so the check below covers the partial file.
		File file = new File(cache.getFilePath(SONG));
		choose(2, "Cancel download");
		assertTrue(AppHost.settleUntil(() -> cache.cache.getState(SONG) == CacheItem.CacheState.CANCELLED));
		assertFalse(file.exists());

		AppHost.server.delayPerChunkMs = 0;
		choose(2, "Download");
		// file.exists() is checked once, after the wait returns.
		assertTrue(AppHost.settleUntil(() -> cache.isCachedFile(SONG)) && file.exists());
		choose(2, "Delete download");
		assertTrue(AppHost.settleUntil(() -> !cache.isCachedFile(SONG)));
		assertFalse(file.exists());
	}

	@Test
	public void pausedTrackKeepsItsPositionUntilReset() {
		launch();
		AudioService player = AppHost.service(AudioService.class);
		String tone = player.getPlaylist().getTrackKey(1);
		choose(1, "Play");
		// Three seconds of looper time pass while playing, so the saved position is at least 3000
		// ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		choose(1, "Pause");
		int kept = cache.getItem(tone).position;
		assertTrue(kept >= 3000);
		// Playing row 0 moves away from row 1, so coming back shows whether the position was kept.
		choose(0, "Play");
		choose(1, "Play");
		assertTrue(player.getPosition() >= kept);
		choose(0, "Play");
		// After the reset, playing again starts before the kept position.
		choose(1, "Reset playback position");
		assertEquals(0, cache.getItem(tone).position);
		choose(1, "Play");
		assertTrue(player.isPlaying() && player.getPosition() < kept);
	}

	@Test
	public void oldActivityCacheIsMergedAndDeleted() throws Exception {
		File old = RuntimeEnvironment.getApplication().getFileStreamPath("Audio612426_cache.dat");
		// One tab-separated line in the old file; the test expects its entry downloaded with
		// position 1500.
		Files.write(old.toPath(), (SONG + "\ttrue\tDOWNLOADED\tsong.wav\t64044\t1500\n").getBytes());
		launch();
		assertTrue(AppHost.settleUntil(() -> cache.getItem(SONG).position == 1500 && !old.exists()));
		assertTrue(cache.getItem(SONG).downloaded);
	}

	/** The titles of the row's context menu. */
	private List<String> menu(int row) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
		Adapter items = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(items.getItem(i).toString());
		}
		return titles;
	}

	private void click(int row, String title) {
		int index = menu(row).indexOf(title);
		// The title is the assertion message when the menu lacks it.
		assertTrue(title, index >= 0);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(index);
	}

	private void choose(int row, String title) {
		// Settles after each choice so the services have acted before the next check.
		click(row, title);
		AppHost.settle();
	}
}
