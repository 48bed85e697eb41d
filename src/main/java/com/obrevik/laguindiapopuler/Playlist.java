/*
 * Keeps an ordered list of AudioItems with a current index, a shuffle permutation and repeat and
 * shuffle modes. next and previous map the current index to a position in the play order, step,
 * and map back. In SEQUENTIAL mode position and index are the same; in SHUFFLE mode shuffleOrder
 * does the mapping, so it must hold every index. PlaylistBuilder makes a playlist from parallel
 * arrays and shuffles it once. PlaylistLoader writes it with toJson plus a savedAt time and reads
 * it back with read, after which Playlist(loader, context) takes over the loaded fields.
 */
package com.obrevik.laguindiapopuler;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A named list of tracks with a current track and repeat and shuffle modes. PlaylistBuilder makes
 * one from the track resource arrays, and PlaylistLoader keeps it in a JSON file.
 */
public class Playlist {
	/**
	 * OFF stops after the last track, ONE_TRACK plays a completed track again, ALL_TRACKS wraps.
	 */
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * SHUFFLE plays the tracks in the order of shuffleOrder.
	 */
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum PlaylistKind {
		AUTOMATIC
	}

	/**
	 * MANUAL is a next asked for by the user; COMPLETED is the end of the current track.
	 */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	/**
	 * Shared by all playlists and created lazily; shuffle calls ensureInitialized first, so the
	 * field is set before Collections.shuffle uses it.
	 */
	private static Random random;

	/**
	 * The same value as playlistId, and the name the playlist was built with.
	 */
	public String id;
	public String playlistId;
	public String title;
	/**
	 * The part of the name before '/'; bundled tracks are assets under it.
	 */
	public String folder;
	public String name;
	public String description;
	public String group;
	public String type;
	public String source;
	public String activityClassName;
	public PlaylistKind kind;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	/**
	 * The current index, -1 for none.
	 */
	public int currentTrack = -1;
	/**
	 * Every index that became the current one, in order.
	 */
	public List<Integer> history = new ArrayList<>();
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * A permutation of the item indexes, followed in SHUFFLE mode.
	 */
	public List<Integer> shuffleOrder = new ArrayList<>();
	/**
	 * Like history, this is not written by toJson and not copied by the loader constructor, so a
	 * loaded playlist starts Stopped with an empty history.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Package-private: build and load create playlists through this and fill the fields
	 * themselves.
	 */
	Playlist() {
	}

	/**
	 * Takes the playlist the loader has read from its file.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		// Call only after load has completed without cancellation, so loader.playlist is set. The
		// lists are taken over, not copied: items and shuffleOrder become the loader's own list
		// objects.
		Playlist loaded = loader.playlist;
		id = loaded.id;
		playlistId = loaded.playlistId;
		title = loaded.title;
		folder = loaded.folder;
		name = loaded.name;
		description = loaded.description;
		group = loaded.group;
		type = loaded.type;
		source = loaded.source;
		activityClassName = loaded.activityClassName;
		kind = loaded.kind;
		shuffleMode = loaded.shuffleMode;
		repeatMode = loaded.repeatMode;
		currentTrack = loaded.currentTrack;
		items = loaded.items;
		shuffleOrder = loaded.shuffleOrder;
		loader.state = PlaylistLoader.LoadState.DONE;
	}

	/**
	 * The app's setting R.bool.playlist_expandable: true makes the playlist manager load, expand
	 * and save the playlist.
	 */
	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/**
	 * Creates the random source of shuffle() on first use.
	 */
	public static synchronized void ensureInitialized() {
		// synchronized makes the null check and the creation one step, so concurrent first calls
		// still create a single Random.
		if (random == null) {
			random = new Random();
		}
	}

	public int size() {
		return items.size();
	}

	/**
	 * The same playlist by its id, whatever its fields hold now. A null playlist is not the same.
	 */
	public boolean isSameAs(Playlist other) {
		// A playlist matches itself even with a null id, but two different playlists with null ids
		// do not match.
		return other != null && (other == this || id != null && id.equals(other.id));
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/**
	 * Null when there is no item at that index.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentTrack;
	}

	/**
	 * -1 clears the current track. A valid index is added to the history.
	 */
	public void setCurrentIndex(int index) {
		// The index is stored even when out of range; only history is guarded. For example, 5 on a
		// 3-item list makes getCurrentItem return null and adds nothing to history.
		currentTrack = index;
		if (isValidIndex(index)) {
			history.add(index);
		}
	}

	public boolean isCurrentIndex(int index) {
		return index == currentTrack;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentTrack);
	}

	/**
	 * The cache key of the item at that index: its URI.
	 */
	public String getTrackKey(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/**
	 * Makes a new random order. The current track comes first, so the others follow it.
	 */
	public void shuffle() {
		ensureInitialized();
		// Example: with 4 items and current 2, the others [0,1,3] are shuffled, say to [3,0,1],
		// and 2 is put in front, giving [2,3,0,1], so next from 2 goes to 3. With no valid current
		// track every index is shuffled and nothing is put in front.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			if (i != currentTrack) {
				order.add(i);
			}
		}
		Collections.shuffle(order, random);
		if (isValidIndex(currentTrack)) {
			order.add(0, currentTrack);
		}
		// A new list is assigned rather than the old one being changed, so a list shared with a
		// loader keeps its contents.
		shuffleOrder = order;
	}

	/**
	 * Moves to the track that follows and returns its index. A completed track is played again
	 * under ONE_TRACK. After the last track ALL_TRACKS starts again at the first; otherwise -1 is
	 * returned, the index is kept and playback should stop. Without a current track the first
	 * one follows.
	 */
	public int next(AdvanceReason reason) {
		// ONE_TRACK repeats only on COMPLETED; a MANUAL next under ONE_TRACK moves on and at the
		// end stops as under OFF.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
			return moveTo(currentTrack);
		}
		// With no current track, positionOf gives -1 in both modes, so position is 0 and the first
		// track in play order follows. Example: 3 tracks, SEQUENTIAL, current 2: position 3 >= 3,
		// so OFF returns -1 and ALL_TRACKS moves to 0.
		int position = positionOf(currentTrack) + 1;
		if (position >= size()) {
			// The size() test stops ALL_TRACKS from wrapping to position 0 of an empty list.
			if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) {
				return -1;
			}
			position = 0;
		}
		return moveTo(trackAt(position));
	}

	/**
	 * Moves to the track before and returns its index. Before the first track ALL_TRACKS goes to
	 * the last; otherwise -1 is returned and the index is kept.
	 */
	public int previous() {
		// Example: current 0 in SEQUENTIAL gives position -1, so OFF returns -1 and ALL_TRACKS
		// moves to size() - 1. With no current track the position is -2, which is handled the same
		// way.
		int position = positionOf(currentTrack) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) {
				return -1;
			}
			position = size() - 1;
		}
		return moveTo(trackAt(position));
	}

	/**
	 * The place of a track in the play order, -1 for none.
	 */
	private int positionOf(int index) {
		// indexOf gives -1 when the index is not in shuffleOrder, which next and previous then
		// treat as having no current track.
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
	}

	private int trackAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
	}

	/**
	 * Both next and previous move through here, so every successful move is added to history.
	 */
	private int moveTo(int index) {
		setCurrentIndex(index);
		return index;
	}

	/**
	 * Writes every field that read restores; playlistId is left out because read copies it from
	 * id. org.json's put with a null value leaves the key out, which is why read treats an absent
	 * string as null. kind, shuffleMode and repeatMode are written by name, so they must be set.
	 */
	JSONObject toJson() throws JSONException {
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			// trackType is stored by its enum name so read can restore it with TrackType.valueOf.
			tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("album", item.album).put("artist", item.artist)
					.put("year", item.year).put("trackType", item.trackType.name()));
		}
		return new JSONObject().put("id", id).put("title", title).put("folder", folder).put("name", name)
				.put("description", description).put("group", group).put("type", type).put("source", source)
				.put("activityClassName", activityClassName).put("kind", kind.name())
				.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
				.put("currentTrack", currentTrack).put("shuffleOrder", new JSONArray(shuffleOrder))
				.put("items", tracks);
	}

	/**
	 * Absent strings were null when saved.
	 */
	void read(JSONObject json) throws JSONException {
		// id and playlistId get the same value, as they do in build; optString with a null
		// fallback gives null for a missing key.
		id = playlistId = json.optString("id", null);
		title = json.optString("title", null);
		folder = json.optString("folder", null);
		name = json.optString("name", null);
		description = json.optString("description", null);
		group = json.optString("group", null);
		type = json.optString("type", null);
		source = json.optString("source", null);
		activityClassName = json.optString("activityClassName", null);
		// valueOf throws IllegalArgumentException for an unknown name; load turns that exception
		// and JSONException into IOException.
		kind = PlaylistKind.valueOf(json.getString("kind"));
		shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		currentTrack = json.getInt("currentTrack");
		// read appends to shuffleOrder and items, so it needs a fresh Playlist with empty lists,
		// as load provides.
		JSONArray order = json.getJSONArray("shuffleOrder");
		for (int i = 0; i < order.length(); i++) {
			shuffleOrder.add(order.getInt(i));
		}
		JSONArray tracks = json.getJSONArray("items");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			// Only trackType is required for each track; a missing uri, title, description, album,
			// artist or year comes back as null.
			AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
					track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType")));
			item.album = track.optString("album", null);
			item.artist = track.optString("artist", null);
			item.year = track.optString("year", null);
			items.add(item);
		}
	}

	/**
	 * Makes a playlist from the four parallel track arrays (files, titles, descriptions, types).
	 */
	public static class PlaylistBuilder {
		public enum BuilderSourceType {
			RESOURCES, FILES
		}

		/**
		 * Becomes the playlist's name and id; "Audio612426/playlist_0" gives the folder
		 * "Audio612426".
		 */
		public String name;
		public String description;
		public String group;
		public String type;
		public String activityClassName;
		public BuilderSourceType sourceType = BuilderSourceType.RESOURCES;
		public PlaylistKind kind = PlaylistKind.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private String source;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile because cancel is called from another thread than the build.
		 */
		private volatile boolean cancelled;

		/**
		 * name stays null here, and build reads name.indexOf, so name must be set before build.
		 */
		public PlaylistBuilder(Context context) {
		}

		/**
		 * Builds the playlist with this id again from its source.
		 */
		public PlaylistBuilder(String playlistId, String source) {
			// The id becomes the name, so build gives the rebuilt playlist the same id.
			this.name = playlistId;
			this.source = source;
		}

		/**
		 * Same as addEntries, without the builder returned for chaining.
		 */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			addEntries(files, titles, descriptions, types);
		}

		/**
		 * Adds one item per entry, in order, until cancelled.
		 */
		public PlaylistBuilder addEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
			// All four arrays are read by the same index, so titles, descriptions and types need
			// at least files.length entries. A cancel during the loop keeps the items added so
			// far, but build then returns null.
			for (int i = 0; i < files.length && !cancelled; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
			}
			return this;
		}

		/**
		 * Null once cancelled. The playlist has no current track.
		 */
		public Playlist build() {
			if (cancelled) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = playlist.playlistId = playlist.name = name;
			// Math.max keeps the end at 0 when there is no '/': "Audio612426/playlist_0" gives
			// "Audio612426", and a name without '/' gives an empty folder.
			playlist.folder = name.substring(0, Math.max(0, name.indexOf('/')));
			playlist.description = description;
			playlist.group = group;
			playlist.type = type;
			playlist.source = source;
			playlist.activityClassName = activityClassName;
			playlist.kind = kind;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The items are copied so that later addEntries calls do not change a playlist already
			// built.
			playlist.items = new ArrayList<>(items);
			// shuffle runs while currentTrack is still -1, so shuffleOrder covers every index in
			// random order, even in SEQUENTIAL mode, ready for a switch to SHUFFLE.
			playlist.shuffle();
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Saves a playlist to, or loads one from, a JSON file in the app's files folder.
	 */
	public static class PlaylistLoader {
		/**
		 * QUEUED until load or save runs, RUNNING while it does, DONE after a save or once the
		 * loaded playlist is taken, CANCELLED when stopped from another thread.
		 */
		public enum LoadState {
			QUEUED, RUNNING, DONE, CANCELLED
		}

		/**
		 * volatile so a CANCELLED set from another thread is seen by the read loop in load.
		 */
		public volatile LoadState state = LoadState.QUEUED;
		/**
		 * When the loaded file was saved, in ms since the epoch.
		 */
		public long loadTime;
		/**
		 * Set by the saving constructor or by a completed load, and read by the Playlist(loader,
		 * context) constructor.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * True when the load was cancelled: it ended with nothing to build.
		 */
		public boolean isDone() {
			return state == LoadState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException for a missing file and IOException for one that cannot be
		 * read or is not a saved playlist.
		 */
		public void load(Context context, String filename) throws IOException {
			// From here only another thread setting CANCELLED stops the read, checked between
			// reads of up to 4096 characters.
			state = LoadState.RUNNING;
			StringBuilder text = new StringBuilder();
			try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
				char[] buffer = new char[4096];
				for (int n; state != LoadState.CANCELLED && (n = reader.read(buffer)) != -1;) {
					text.append(buffer, 0, n);
				}
			}
			// A cancelled load returns without an exception and leaves playlist as it was, so
			// callers must check state.
			if (state == LoadState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				Playlist loaded = new Playlist();
				loaded.read(json);
				// A missing savedAt throws JSONException, which becomes an IOException before
				// playlist is assigned.
				loadTime = json.getLong("savedAt");
				// Assigned last, so a failed parse never leaves a half-read playlist in place.
				playlist = loaded;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Writes the playlist and the time of saving.
		 */
		public void save(Context context, String filename) throws IOException {
			// Needs the playlist given to the saving constructor.
			state = LoadState.RUNNING;
			try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
					StandardCharsets.UTF_8)) {
				// savedAt is added to the JSON from toJson, and load reads it back into loadTime.
				writer.write(playlist.toJson().put("savedAt", System.currentTimeMillis()).toString());
			} catch (JSONException e) {
				throw new IOException(e);
			}
			// An IOException while writing skips this step, leaving state RUNNING.
			state = LoadState.DONE;
		}
	}
}
