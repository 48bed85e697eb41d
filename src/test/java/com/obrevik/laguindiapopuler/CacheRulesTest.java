/*
 * Exercises the audio cache from several sides: how AudioCacheMap evicts by capacity and merges
 * with another map, the save-then-load round trip through AudioCacheSaver and AudioCacheLoader,
 * the updater recording a finished download in a named file, and the downloader turning away a
 * non-audio page. The service tests share one static registry, AudioCacheService.registerCache and
 * getCache, keyed by file name. Each step that starts a service therefore waits through
 * AppHost.settleUntil before the next step reads what that service left behind.
 */
package com.obrevik.laguindiapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cache map's rules, the cache file round trip, the updater, and the downloader's refusal and
 * cancel rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
	/**
	 * Prefix of every extra key the cache services read; the tests append FILENAME, KEY, PATH and
	 * so on.
	 */
	private static final String EXTRA = "com.obrevik.laguindiapopuler.extra.";
	private final Context app = RuntimeEnvironment.getApplication();

	@Rule
	public final TestRule host = AppHost.rule();

	/**
	 * With capacity 2 the map holds two keys. Reading a makes b the least recently used, so adding
	 * c evicts b. Adding d then evicts a, whose file is deleted and reported through the listener
	 * passed to the constructor.
	 */
	@Test
	public void mapDropsTheLeastRecentlyUsedAndReports() throws Exception {
		List<String> reports = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(2, (from, path, result) -> reports.add(from + " deleted " + result));
		map.statusListener = (key, state) -> reports.add(key + " " + state);
		new File(map.getDirectory()).mkdirs();
		map.setFileName("a", "a.wav");
		File file = new File(map.getFilePath("a"));
		Files.write(file.toPath(), new byte[1]);
		// Setting the same state twice reports only once, since the expected list holds a single b
		// QUEUED.
		map.setItemState("b", CacheItem.CacheState.QUEUED);
		map.setItemState("b", CacheItem.CacheState.QUEUED);
		// Reading a counts as a use, so b becomes the eldest entry.
		map.getItem("a");
		map.setItemState("c", CacheItem.CacheState.QUEUED);
		assertFalse(map.hasItem("b"));
		// Evicting b, which never had a file, leaves a's file in place.
		assertTrue(file.exists());
		map.setItemState("d", CacheItem.CacheState.QUEUED);
		assertFalse(file.exists());
		// setFileName on a reported nothing, so only the status changes of b, c and d and the
		// delete of a appear, in the order they happened.
		assertEquals(Arrays.asList("b QUEUED", "c QUEUED", "a deleted true", "d QUEUED"), reports);
	}

	/**
	 * Merging active into loaded: x keeps loaded's cached flag and position but takes active's
	 * PLAYING state. y takes active's cached DOWNLOADED over loaded's ERROR. z, present only in
	 * active, is added.
	 */
	@Test
	public void mergeKeepsADownloadTheOtherMapLacks() {
		AudioCacheMap loaded = new AudioCacheMap(9, null);
		AudioCacheMap active = new AudioCacheMap(9, null);
		loaded.setCached("x", true);
		loaded.setPosition("x", 5);
		active.setItemState("x", CacheItem.CacheState.PLAYING);
		loaded.setItemState("y", CacheItem.CacheState.ERROR);
		active.setCached("y", true);
		active.setItemState("y", CacheItem.CacheState.DOWNLOADED);
		active.setItemState("z", CacheItem.CacheState.QUEUED);
		loaded.merge(active);
		assertTrue(loaded.isCached("x") && loaded.getItem("x").position == 5);
		assertEquals(CacheItem.CacheState.PLAYING, loaded.getState("x"));
		assertTrue(loaded.isCached("y") && loaded.getState("y") == CacheItem.CacheState.DOWNLOADED);
		assertEquals(CacheItem.CacheState.QUEUED, loaded.getState("z"));
	}

	/**
	 * The map includes a key with a space and an entry u that has only a position, so the file
	 * format must carry both.
	 */
	@Test
	public void saverAndLoaderRoundTrip() throws Exception {
		AudioCacheMap map = new AudioCacheMap(9, null);
		map.setCached("http://h/a b.wav", true);
		map.setFileName("http://h/a b.wav", "1_a b.wav");
		map.setItemSizeAndState("http://h/a b.wav", 7, CacheItem.CacheState.DOWNLOADED);
		map.setPosition("u", 42);
		AudioCacheService.registerCache("t.dat", map);
		app.startService(new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "t.dat"));
		// settleUntil returns whether the condition became true, so the assert fails if the saver
		// never wrote the file.
		assertTrue(AppHost.settleUntil(() -> app.getFileStreamPath("t.dat").length() > 0));
		// Clearing the entry first means the next wait can only succeed once the loader has
		// registered a map read from the file.
		AudioCacheService.registerCache("t.dat", null);
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "t.dat"));
		assertTrue(AppHost.settleUntil(() -> AudioCacheService.getCache("t.dat") != null));
		assertEquals(text(map), text(AudioCacheService.getCache("t.dat")));
		assertEquals(42, AudioCacheService.getCache("t.dat").getItem("u").position);
	}

	@Test
	public void updaterRecordsADownloadInTheNamedFile() throws Exception {
		app.startService(new Intent("com.obrevik.laguindiapopuler.AudioCacheUpdater.action.SET_DOWNLOADED", null,
				app, AudioCacheUpdater.class).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "u.dat")
				.putExtra(EXTRA + "KEY", "http://h/s.wav").putExtra(EXTRA + "PATH", "/cache/9_s.wav"));
		assertTrue(AppHost.settleUntil(() -> app.getFileStreamPath("u.dat").length() > 0));
		AudioCacheMap saved = AudioCacheLoader.readFile(app, "u.dat");
		assertTrue(saved.isCached("http://h/s.wav") && "9_s.wav".equals(saved.getFileName("http://h/s.wav")));
	}

	/**
	 * The HTML page must end in ERROR with no file on disk. A CANCEL sent for song before its
	 * download starts must not stop a later download of it.
	 */
	@Test
	public void downloaderRefusesHtmlAndForgetsAnEarlierCancel() {
		AudioCacheService cache = AppHost.service(AudioCacheService.class);
		String page = "http://localhost:8612/page.html";
		cache.downloadDefault(page);
		assertTrue(AppHost.settleUntil(() -> cache.cache.getState(page) == CacheItem.CacheState.ERROR));
		assertFalse(new File(cache.getFilePath(page)).exists());

		String song = "http://localhost:8612/media/song.wav";
		app.startService(new Intent("com.obrevik.laguindiapopuler.FileDownloader.action.CANCEL", null, app,
				FileDownloader.class).putExtra(EXTRA + "FROM_URI", song));
		cache.downloadDefault(song);
		assertTrue(AppHost.settleUntil(() -> cache.isCachedFile(song)));
	}

	/**
	 * Serialises a map through its own write method, so two maps can be compared as strings.
	 */
	private static String text(AudioCacheMap map) throws Exception {
		StringWriter out = new StringWriter();
		map.write(out);
		return out.toString();
	}
}
