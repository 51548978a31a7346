package com.dranenix.voicesofmlbb;

/**
 * Fills the audioplayer's track fields from a TrackInfo lookup for one AudioItem. Dialog 3 is
 * replaced by dialog 2.
 */
final class AudioplayerTrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1620050568_584c21769e audioplayer;
	final AudioItem audioItem;

	AudioplayerTrackInfoCallback(Audioplayer_1620050568_584c21769e audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audioplayer.removeDialog(3);

		audioplayer.cancelTrackInfoRequest();
		audioplayer.trackTitle = audioItem.title;
		// A null TrackInfo leaves artist, album and genre blank instead of failing.
		if (trackInfo != null) {
			audioplayer.trackArtist = trackInfo.artist;
			audioplayer.trackAlbum = trackInfo.album;
			audioplayer.trackGenre = trackInfo.genre;
		} else {
			audioplayer.trackArtist = "";
			audioplayer.trackAlbum = "";
			audioplayer.trackGenre = "";
		}
		audioplayer.trackComment = "";
		audioplayer.trackFileName = audioItem.uri;

		audioplayer.updateLabels();

		// Set after the labels are updated and before the options menu is refreshed.
		audioplayer.trackInfoLoaded = true;

		audioplayer.refreshOptionsMenu();

		audioplayer.showDialog(2);
	}
}
