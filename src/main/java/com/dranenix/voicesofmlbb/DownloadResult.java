/*
 * An immutable value. Every field is final, and the title is never null because the constructor
 * turns null into "". The constructor's parameters come in a different order from the fields:
 * current listeners first, then status, peak, max, unique, bitrate and title.
 */
package com.dranenix.voicesofmlbb;

/**
 * A live stream server's status, as read from its status page by StreamInfoTask: whether the
 * stream is up, the listener counts, the bitrate and the title of the song now playing.
 * {@link #empty()} stands for "no status"; screens compare against it by reference.
 */
public final class DownloadResult {

	/**
	 * All counts are zero and the title is "". Because screens compare by reference, a separately
	 * built result with the same zeros is not treated as empty; only this instance is.
	 */
	private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

	/** Non-zero when the server reports the stream as up. */
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	/**
	 * Example: new DownloadResult(12, 1, 40, 100, 30, 128, "Song") means 12 current listeners,
	 * stream up, peak 40, maximum 100, 30 unique listeners and 128 kbit/s.
	 */
	DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The shared result that carries no status. */
	public static DownloadResult empty() {
		return EMPTY;
	}

	/** The song now playing, or "" when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}
}
