/*
 * Tracks each track's cache record, keyed by URI, in an access-ordered LinkedHashMap whose
 * removeEldestEntry enforces the capacity. Setters create missing items through item(), while
 * getters fall back to CacheItem.empty() and never add one. write and read turn the map into and
 * out of tab-separated lines, and merge folds another map in, taking the two maps' locks one at a
 * time.
 */
package com.obrevik.laguindiapopuler;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's items, keyed by URI. It holds at most maxItems items; adding one more drops
 * the least recently used, deletes its file and reports that deletion to deleteListener. Every
 * state change is reported to statusListener. Methods are synchronized, because the loader, saver,
 * updater and the activity's cache sync use a map off the main thread.
 */
public class AudioCacheMap {
	public interface CacheDeleteListener {
		void onDeleted(String from, String path, boolean result);
	}

	/**
	 * A shared placeholder, compared by reference.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Either listener may be null; both are checked before each call.
	 */
	public CacheDeleteListener deleteListener;
	public AudioCacheListener.StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxItems, CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// Access order: every get moves the item to the end, so the first entry is the least
		// recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Example: with maxItems 10, the eleventh distinct URI makes size 11 and drops the
				// first entry, unless a get had moved that entry to the end.
				if (size() <= maxItems) {
					return false;
				}
				File file = new File(getDirectory(), eldest.getValue().filename);
				// An empty file name means no file was stored, so nothing is deleted, yet the
				// entry is still removed.
				if (eldest.getValue().filename.length() > 0 && file.exists()) {
					boolean result = file.delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getPath(), result);
					}
				}
				return true;
			}
		};
	}

	/**
	 * The item of uri, added in state NONE when missing.
	 */
	private CacheItem item(String uri) {
		// The get also moves an existing item to the end of the access order.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Copies other's items into this map. On a key both hold, other's item wins, except that an
	 * item downloaded here and not in other keeps its download and position and takes only other's
	 * state.
	 */
	public void merge(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		// other's entries are copied under its lock, then applied under this one, so the two locks
		// are never held at once and two maps merging into each other cannot deadlock.
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				CacheItem mine = items.get(entry.getKey());
				if (mine != null && mine.downloaded && !entry.getValue().downloaded) {
					mine.state = entry.getValue().state;
				} else {
					// The CacheItem object itself is put, so both maps then share it and a later
					// change through either shows in both.
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	public synchronized void setItemState(String uri, CacheItem.CacheState state) {
		CacheItem item = item(uri);
		// Setting the current state again reports nothing.
		if (item.state != state) {
			item.state = state;
			if (statusListener != null) {
				statusListener.onStatusChanged(uri, state);
			}
		}
	}

	public synchronized CacheItem.CacheState getState(String uri) {
		// getItem adds nothing, so asking about an unknown URI leaves the map unchanged.
		return getItem(uri).state;
	}

	public synchronized void setCached(String uri, boolean cached) {
		item(uri).downloaded = cached;
	}

	public synchronized boolean isCached(String uri) {
		return getItem(uri).downloaded;
	}

	/**
	 * The full path of the file of the item keyed by name, or of name itself when no item has that
	 * key (a bare file name, as in CacheItem.filename). Empty when there is no file name.
	 */
	public synchronized String getFilePath(String name) {
		CacheItem item = items.get(name);
		String filename = item != null ? item.filename : name;
		// Example: with no item keyed "a.mp3", getFilePath("a.mp3") gives the cache folder joined
		// with a.mp3.
		return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
	}

	public synchronized String getFileName(String uri) {
		return getItem(uri).filename;
	}

	/**
	 * The cache folder, in this app's folder on external storage.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.obrevik.laguindiapopuler/files/audio_cache").getPath();
	}

	/**
	 * A file name for uri: its hash, then its last path segment.
	 */
	public String newFileName(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		// The hash prefix keeps two URIs ending in the same name apart; a URI with no path segment
		// gives only the hash and an underscore.
		return Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "");
	}

	public synchronized void setFileName(String uri, String name) {
		item(uri).filename = name;
	}

	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	/**
	 * The item of uri, or CacheItem.empty() when the map has none.
	 */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized void setItemSize(String uri, int size) {
		item(uri).size = size;
	}

	public synchronized void setItemSizeAndState(String uri, int size, CacheItem.CacheState state) {
		// The size is stored before the state change, so a status listener already sees the new
		// size.
		setItemSize(uri, size);
		setItemState(uri, state);
	}

	public synchronized void setPosition(String uri, int position) {
		item(uri).position = position;
	}

	/**
	 * Writes one line per item, least recently used first: URI, downloaded, state, file name, size
	 * and position, separated by tabs. This is the cache file format of AudioCacheLoader,
	 * AudioCacheSaver and AudioCacheUpdater.
	 */
	synchronized void write(Writer out) throws IOException {
		// Iterating does not count as access, so writing leaves the eviction order as it was,
		// least recently used first.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.write(entry.getKey() + "\t" + item.downloaded + "\t" + item.state.name() + "\t"
					+ item.filename + "\t" + item.size + "\t" + item.position + "\n");
		}
	}

	/**
	 * Adds the items read from a file that write wrote, without reporting them.
	 */
	synchronized void read(BufferedReader in) throws IOException {
		String line;
		while ((line = in.readLine()) != null) {
			// The -1 limit keeps empty trailing fields rather than dropping them.
			String[] field = line.split("\t", -1);
			CacheItem item = new CacheItem();
			item.downloaded = Boolean.parseBoolean(field[1]);
			item.state = CacheItem.CacheState.valueOf(field[2]);
			item.filename = field[3];
			item.size = Integer.parseInt(field[4]);
			item.position = Integer.parseInt(field[5]);
			// Lines come least recently used first, so putting them in file order rebuilds the
			// saved order; each put may evict as the constructor describes, and no status is
			// reported.
			items.put(field[0], item);
		}
	}
}
