/*
 * Handles a track-info lookup result: it fills the activity's track fields from the item and the
 * result, refreshes the views, and replaces the waiting dialog with the info dialog.
 */
package com.dranenix.voicesofmlbb;

final class TrackInfoLoadListener implements TrackInfoCallback {
	final Audio269637 audio;
	final AudioItem item;

	TrackInfoLoadListener(Audio269637 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 waits for the track info, dialog 2 shows it.
		audio.removeDialog(3);
		audio.finishTrackInfoLoad();

		audio.trackTitle = item.title;
		// A null result blanks the artist, album and year instead of keeping the previous track's
		// values.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.trackInfoShowing = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
