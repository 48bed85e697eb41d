/*
 * Checks Playlist and AudioItem without the player screen. It covers how next and previous move
 * under each repeat and shuffle mode, and what they record in history. It covers how
 * Audio612426_PlaylistManager classifies a saved file by the age in its savedAt field. It also
 * covers that a playlist and its items survive a save and load, and that an item survives a
 * Parcel. build gives each test the same three tracks under a chosen name.
 */
package com.obrevik.laguindiapopuler;

import static com.obrevik.laguindiapopuler.Playlist.AdvanceReason.COMPLETED;
import static com.obrevik.laguindiapopuler.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The file the manager is asked to load, the same one the tests save to.
	 */
	private static final String FILE = "Audio612426_playlist.json";
	private static final String EXTRA = "com.obrevik.laguindiapopuler.PlaylistManager.extra.";
	private static final long HOUR = 3600000L;
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Indexes 0 and 1 are assets a.wav and b.wav, and index 2 is a live stream. The type names are
	 * given in mixed case.
	 */
	private Playlist build(String name) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = name;
		builder.setTracks(new String[] {"a.wav", "b.wav", "http://h/live"}, new String[] {"A", "B", "C"},
				new String[] {"a", "b", "c"}, new String[] {"file", "FILE", "live_stream"});
		return builder.build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
		Playlist p = build("F/p");
		// OFF stops at both ends and keeps the index.
		assertEquals(Arrays.asList(0, 1, 2, -1), Arrays.asList(p.next(MANUAL), p.next(COMPLETED), p.next(MANUAL), p.next(COMPLETED)));
		// From 2, previous goes to 1 and 0, then returns -1 at the start while the current index
		// stays 0.
		assertEquals(Arrays.asList(1, 0, -1, 0), Arrays.asList(p.previous(), p.previous(), p.previous(), p.getCurrentIndex()));
		// ONE_TRACK repeats a completed track; a manual next moves on, and stops after the last.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(Arrays.asList(0, 1), Arrays.asList(p.next(COMPLETED), p.next(MANUAL)));
		p.setCurrentIndex(2);
		assertEquals(-1, p.next(MANUAL));
		// ALL_TRACKS wraps both ways.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(Arrays.asList(0, 2), Arrays.asList(p.next(COMPLETED), p.previous()));
		// history holds each index moved to and never the -1 refusals: 0,1,2 from next; 1,0 from
		// previous; 0 and 1 under ONE_TRACK; 2 from setCurrentIndex; then 0 and 2 from the wrap
		// both ways.
		assertEquals(Arrays.asList(0, 1, 2, 1, 0, 0, 1, 2, 0, 2), p.history);
		// SHUFFLE follows the new order, which starts at the current track.
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(1);
		// shuffle builds an order that starts with the current track, 1.
		p.shuffle();
		List<Integer> order = new ArrayList<>(p.shuffleOrder);
		assertEquals(1, (int) order.get(0));
		// Repeat is still ALL_TRACKS, so the third next wraps back to the order's first entry, 1.
		assertEquals(Arrays.asList(order.get(1), order.get(2), 1), Arrays.asList(p.next(MANUAL), p.next(MANUAL), p.next(MANUAL)));
		// previous steps back one place in the shuffle order, not in index order.
		assertEquals(order.get(2), (Integer) p.previous());
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(order.get(2));
		// With repeat OFF, the last entry of the shuffle order has no next.
		assertEquals(-1, p.next(MANUAL));
		Collections.sort(order);
		// Sorted, the order holds every index exactly once.
		assertEquals(Arrays.asList(0, 1, 2), order);
	}

	/**
	 * With a 24-hour limit: saved 1 hour ago is FRESH, saved 25 hours ago is STALE, and 1 hour in
	 * the future is also STALE. With a limit of 0, even a file saved 1000 hours ago is FRESH.
	 * Unparsable content gives ERROR_LOADING, and a deleted file gives NOT_FOUND.
	 */
	@Test
	public void managerLoadsByAgeAndReportsBadFiles() throws Exception {
		Audio612426_PlaylistManager manager = Robolectric.buildService(Audio612426_PlaylistManager.class).create().get();
		new Playlist.PlaylistLoader(build("F/p")).save(manager, FILE);
		Path path = manager.getFileStreamPath(FILE).toPath();
		assertEquals(PlaylistStatus.FRESH, load(manager, path, HOUR, 24 * HOUR));
		// A FRESH load also sets the manager's static current playlist.
		assertEquals("F/p", Audio612426_PlaylistManager.getCurrentPlaylist().playlistId);
		assertEquals(PlaylistStatus.STALE, load(manager, path, 25 * HOUR, 24 * HOUR));
		assertEquals(PlaylistStatus.STALE, load(manager, path, -HOUR, 24 * HOUR));
		assertEquals(PlaylistStatus.FRESH, load(manager, path, 1000 * HOUR, 0));
		Files.write(path, "not json".getBytes(StandardCharsets.UTF_8));
		assertEquals(PlaylistStatus.ERROR_LOADING, load(manager, path, 0, 0));
		Files.delete(path);
		assertEquals(PlaylistStatus.NOT_FOUND, load(manager, path, 0, 0));
	}

	/** Dates the saved file age ms back (when it is JSON), then asks the manager to LOAD it. */
	private static PlaylistStatus load(Audio612426_PlaylistManager manager, Path path, long age, long maxAge)
			throws Exception {
		try {
			JSONObject json = new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
			// Rewriting savedAt is what sets the age; a negative age puts the save time in the
			// future.
			Files.write(path, json.put("savedAt", System.currentTimeMillis() - age).toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception notJsonOrMissing) {
			// left as it is
		}
		// onHandleIntent is called directly, so the load finishes on the test thread before
		// getStatus reads the result.
		manager.onHandleIntent(new Intent("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.action.LOAD")
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
		return Audio612426_PlaylistManager.getStatus(manager);
	}

	/**
	 * A shuffled, repeating playlist on track 2 is saved and loaded back, with album, artist and
	 * year set on its first item. The id, playlistId, folder F taken from the name F/p, kind
	 * AUTOMATIC, both modes, the current track, the shuffle order and the items must all match.
	 */
	@Test
	public void saveAndLoadKeepThePlaylist() throws Exception {
		Playlist p = build("F/p");
		AudioItem item = p.getItem(0);
		item.album = "Al";
		item.artist = "Ar";
		item.year = "1999";
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(p).save(context, FILE);
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, FILE);
		// Right after load the loader is not yet DONE, yet a Playlist is still built from it.
		assertTrue(!loader.isDone() && loader.state != Playlist.PlaylistLoader.LoadState.DONE);
		// loadTime is taken during this load, between the two clock readings.
		assertTrue(loader.loadTime >= before && loader.loadTime <= System.currentTimeMillis());
		Playlist q = new Playlist(loader, context);
		assertEquals(Arrays.asList("F/p", "F/p", "F", Playlist.PlaylistKind.AUTOMATIC, Playlist.ShuffleMode.SHUFFLE,
				Playlist.RepeatMode.ALL_TRACKS, 2, p.shuffleOrder, p.items),
				Arrays.asList(q.id, q.playlistId, q.folder, q.kind, q.shuffleMode, q.repeatMode, q.currentTrack,
						q.shuffleOrder, q.items));
	}

	/**
	 * Playlists match by id alone, so clearing the items still matches. Items compare by every
	 * field, so a different year alone breaks equality.
	 */
	@Test
	public void playlistsMatchByIdAndItemsByValue() {
		Playlist p = build("F/p");
		Playlist same = build("F/p");
		same.items.clear();
		assertTrue(p.isSameAs(same));
		assertFalse(p.isSameAs(build("F/q")) || p.isSameAs(null));
		AudioItem a = p.getItem(0);
		AudioItem b = new AudioItem("a.wav", "A", "a", AudioItem.TrackType.FILE);
		assertTrue(a.equals(b) && AudioItem.isSame(null, null) && !AudioItem.isSame(a, null));
		b.year = "2000";
		assertNotEquals(a, b);
		// After normalizeUri, %20 and a space, a leading blank and letter case all compare equal
		// when case is ignored.
		assertTrue(AudioItem.normalizeUri("http://h/My%20Song.wav").equalsIgnoreCase(AudioItem.normalizeUri(" http://h/my song.WAV")));
		// An uppercase HTTPS scheme still counts as a web link and as downloadable.
		AudioItem web = new AudioItem("HTTPS://h/c.wav", "W", "", AudioItem.TrackType.FILE);
		AudioItem live = p.getItem(2);
		assertEquals(Arrays.asList(true, false, false), Arrays.asList(a.isAsset(), a.isWebLink(), a.isDownloadable()));
		assertEquals(Arrays.asList(false, true, true), Arrays.asList(web.isAsset(), web.isWebLink(), web.isDownloadable()));
		// A live stream is never downloadable.
		assertEquals(Arrays.asList(true, false), Arrays.asList(live.trackType.isLiveStream(), live.isDownloadable()));
	}

	@Test
	public void audioItemGoesThroughAParcel() {
		AudioItem item = new AudioItem("http://h/live", "T", "D", AudioItem.TrackType.LIVE_STREAM);
		item.album = "Al";
		item.artist = "Ar";
		item.year = "2001";
		// Writing the item and reading it back from position 0 of the same Parcel checks that
		// album, artist, year and the rest are written and read in matching order.
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		assertEquals(item, parcel.readParcelable(AudioItem.class.getClassLoader()));
	}
}
