/*
 * Callback tied to one activity and one AudioItem for a finished metadata lookup. It drops dialog
 * 3, writes title and description from the item and the tags from TrackInfo or as empty strings,
 * and refreshes the views. It then sets showingTrackInfo and prepares and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1627147575_f2e852dce8TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem item;

	final Audioplayer_1627147575_f2e852dce8 activity;

	Audioplayer_1627147575_f2e852dce8TrackInfoLoadedCallback(Audioplayer_1627147575_f2e852dce8 audioActivity, AudioItem param) {
		this.activity = audioActivity;
		item = param;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.finishTrackInfoLoad();
        activity.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings, so the fields are
		// never null.
		if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
		} else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
		}
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // Runs after every field is written, unlike the fallback Runnable, which calls it first.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
	}
}
