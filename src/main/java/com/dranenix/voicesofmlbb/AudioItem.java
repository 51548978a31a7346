/*
 * Holds one track's address, texts and kind, and travels between components as a Parcelable. The
 * kind decides how the track is played and whether it can be cached: only http or https addresses
 * of kind URL qualify. For playback, two items are compared by address and kind only, and titles
 * and other texts are ignored.
 */
package com.dranenix.voicesofmlbb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or a remote playlist.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, named in the screen's track types array by its lower-case name
	 * ("asset", "url", "live_stream", "playlist").
	 */
	public enum TrackType {
		ASSET, URL, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * Reads a track types array entry. An empty or unknown entry is worked out from the file:
		 * ".m3u" is a playlist, an http or https address a remote file, anything else an asset.
		 */
		public static TrackType parse(String type, String file) {
			if (type != null) {
				for (TrackType t : values()) {
					if (t.name().equalsIgnoreCase(type.trim())) {
						return t;
					}
				}
			}
			if (file != null && file.toLowerCase().endsWith(".m3u")) {
				return PLAYLIST;
			}
			return isRemoteUri(file) ? URL : ASSET;
		}
	}

	/**
	 * One instance is shared by all empty() calls, so setting its public fields changes it for
	 * every caller.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null kind becomes ASSET, so type is never null here and writeToParcel can call
		// type.name().
		this.type = type != null ? type : TrackType.ASSET;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other would mix up the fields.
	 */
	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		type = TrackType.valueOf(in.readString());
	}

	/** The item that stands for "no track". */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are the same track, or both null. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same through a == b. A null on only one side gives false, because
		// isSameAs rejects a null other and a null a stops the check.
		return a == b || (a != null && a.isSameAs(b));
	}

	static boolean isRemoteUri(String uri) {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** True when the track lives at a web address, which can be shared. */
	public boolean isRemote() {
		return isRemoteUri(uri);
	}

	/** True when the track is a remote file that the download cache can hold. */
	public boolean isCacheable() {
		// A remote address of kind LIVE_STREAM or PLAYLIST is remote but not cacheable.
		return isRemote() && type == TrackType.URL;
	}

	/** True when the other item plays the same file. */
	public boolean isSameAs(AudioItem other) {
		// An item with a null address matches nothing, not even itself here, although areSame
		// still finds it the same as itself through ==.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
