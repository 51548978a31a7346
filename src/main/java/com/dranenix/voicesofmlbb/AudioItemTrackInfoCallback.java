/*
 * Copies track details into the activity's fields, taking them from the item and the received
 * TrackInfo, then refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
	private final Audio521662 activity;
	
	private final AudioItem item;
	
	AudioItemTrackInfoCallback(Audio521662 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.finishTrackInfoLoad();
		activity.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year; the title and description always come
		// from the item.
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
		// Every field is set before prepareTrackInfoDialog and showDialog(2) run.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
