/*
 * Shows dialog 2 for an AudioItem in Audio521662 straight from the item, without a TrackInfo: the
 * title and description are copied and the other four fields blanked.
 */
package com.dranenix.voicesofmlbb;

final class Audio521662ShowTrackInfoRunnable implements Runnable {
	final Audio521662 activity;
	
	final AudioItem item;
	
	Audio521662ShowTrackInfoRunnable(Audio521662 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Same dialog as AudioItemTrackInfoCallback without fetched details. Artist, album, year and
	 * shoutcast stay empty, and title and description come from the item.
	 */
	@Override
	public void run() {
		activity.removeDialog(3);
		activity.finishTrackInfoLoad();
		// Runs before the fields below are written, so at this point the owner still holds the
		// previous track's values.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
