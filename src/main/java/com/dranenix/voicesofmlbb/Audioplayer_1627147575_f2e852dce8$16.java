package com.dranenix.voicesofmlbb;

final class Audioplayer_1627147575_f2e852dce8$16 implements TrackInfoCallback {
	final AudioItem item;

	final Audioplayer_1627147575_f2e852dce8 activity;

	Audioplayer_1627147575_f2e852dce8$16(Audioplayer_1627147575_f2e852dce8 audioActivity, AudioItem param) {
		this.activity = audioActivity;
		item = param;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.finishTrackInfoLoad();
        activity.infoTitle = item.title;
		// A null trackInfo leaves artist, album and genre as empty strings, so the fields are
		// never null.
		if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
		} else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
		}
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.infoReady = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
	}
}
