/*
 * Describes one playlist track and sorts its URI into asset, web link or other, which decides how
 * AudioService opens it and whether it may be cached. Equality and hashing cover every field, not
 * just the URI. It crosses component boundaries as a Parcelable, written and read in one fixed
 * field order.
 */
package com.obrevik.laguindiapopuler;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. The URI is a file name relative to the playlist folder (a bundled
 * asset), a web file or a live stream; it is also the track's cache key.
 */
public class AudioItem implements Parcelable {
	/**
	 * Parsed without case from the track types array ("file" or "live_stream").
	 */
	public enum TrackType {
		FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		static TrackType parse(String name) {
			// Locale.ROOT keeps upper-casing independent of the device language; a name matching
			// no constant throws IllegalArgumentException.
			return valueOf(name.toUpperCase(Locale.ROOT));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * A placeholder with no URI, so it matches no playlist item.
	 */
	public static AudioItem empty() {
		return new AudioItem(null, "", "", TrackType.FILE);
	}

	/**
	 * Either item may be null; two nulls are the same.
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		// Relies on equals, so every field must match, not only the URI.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Trims the URI and decodes its %-escapes, so "my%20song.wav" and " my song.wav" give the same
	 * text. Case is kept; callers compare the results without case.
	 */
	public static String normalizeUri(String uri) {
		// uri must not be null, as trim is called on it.
		return Uri.decode(uri.trim());
	}

	/**
	 * A name without scheme or leading slash, read from the assets under the playlist folder.
	 */
	public boolean isAsset() {
		return uri != null && !uri.isEmpty() && !uri.startsWith("/") && Uri.parse(uri).getScheme() == null;
	}

	public boolean isWebLink() {
		String lower = uri == null ? "" : uri.toLowerCase(Locale.ROOT);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * A web file can be downloaded into the cache; a live stream never ends, so it cannot.
	 */
	public boolean isDownloadable() {
		// Example: an https URI typed FILE is downloadable; the same URI typed LIVE_STREAM is not.
		return isWebLink() && !trackType.isLiveStream();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
				&& Objects.equals(description, other.description) && Objects.equals(album, other.album)
				&& Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
				&& trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, title, description, album, artist, year, trackType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// The type goes last as its name, and createFromParcel must read all seven fields in this
		// same order.
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The constructor takes the first three strings in write order; trackType starts null
			// and is set after the remaining strings are read.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
