/*
 * Writes a track-info lookup result for one AudioItem into Audio269639's track fields and opens
 * dialog 2. trackTitle and trackDescription always come from the item. trackArtist, trackAlbum and
 * trackYear come from trackInfo when it is non-null, copied as given.
 */
package com.dranenix.voicesofmlbb;

final class Audio269639TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio269639 audio;
	final AudioItem item;

	Audio269639TrackInfoLoadedCallback(Audio269639 _audio, AudioItem audioItem) {
		audio = _audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.finishTrackInfoLoad();
		audio.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		// The Shoutcast text is always cleared.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
