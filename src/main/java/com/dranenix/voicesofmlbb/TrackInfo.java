/*
 * A plain holder for a track's text tags. from fills it from a MediaMetadataRetriever, and
 * addId3v1 can then fill whatever is still null from an MP3's ID3v1 block. The fields are public
 * and set directly.
 */
package com.dranenix.voicesofmlbb;

import android.media.MediaMetadataRetriever;

import java.nio.charset.Charset;

/**
 * A track's tags as the track-info dialog shows them. A field is null when the track does not
 * carry that tag.
 */
public final class TrackInfo {

	public String title;
	public String album;
	public String artist;
	public String year;
	public String comment;
	public String genre;

	/** Reads the tags that retriever holds for its data source. */
	static TrackInfo from(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		return info;
	}

	/**
	 * Fills the text fields still unset from an ID3v1 tag, the last 128 bytes of an MP3 file
	 * ("TAG", title 30, artist 30, album 30, year 4, comment 30, genre 1). MediaMetadataRetriever
	 * has no key for the comment, so it comes from here. Bytes without the tag change nothing.
	 */
	void addId3v1(byte[] tag) {
		// The length check keeps every offset read below inside the array, and the first three
		// bytes must spell the tag's marker.
		if (tag.length != 128 || tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
			return;
		}
		// Values already read from the retriever win; ID3v1 only fills gaps. The offsets follow
		// the layout: 3+30=33, 33+30=63, 63+30=93, 93+4=97.
		title = title != null ? title : id3v1Text(tag, 3, 30);
		artist = artist != null ? artist : id3v1Text(tag, 33, 30);
		album = album != null ? album : id3v1Text(tag, 63, 30);
		year = year != null ? year : id3v1Text(tag, 93, 4);
		comment = comment != null ? comment : id3v1Text(tag, 97, 30);
	}

	/** A zero-padded Latin-1 field; null when empty. */
	private static String id3v1Text(byte[] tag, int start, int length) {
		int end = start;
		// A field ends at its first zero byte or at its fixed width, whichever comes first.
		while (end < start + length && tag[end] != 0) {
			end++;
		}
		// Latin-1 maps each byte to one char, so a field always decodes. trim also drops space
		// padding, and a blank field becomes null.
		String text = new String(tag, start, end - start, Charset.forName("ISO-8859-1")).trim();
		return text.length() > 0 ? text : null;
	}
}
