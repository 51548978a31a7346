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

		audioplayer.finishTrackInfoLoad();
		audioplayer.trackInfoTitle = audioItem.title;
		// A null TrackInfo leaves artist, album and year blank instead of failing.
		if (trackInfo != null) {
			audioplayer.trackInfoArtist = trackInfo.artist;
			audioplayer.trackInfoAlbum = trackInfo.album;
			audioplayer.trackInfoYear = trackInfo.year;
		} else {
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
		}
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = audioItem.uri;

		audioplayer.refreshTrackInfoViews();

		// Set after the views are refreshed and before the dialog is prepared.
		audioplayer.showingTrackInfo = true;

		audioplayer.prepareTrackInfoDialog();

		audioplayer.showDialog(2);
	}
}
