package com.dranenix.voicesofmlbb;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio521662 activity;
	
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio521662 activity, AudioItem item) {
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
		Audio521662.clearTrackInfoState(activity);
		Audio521662.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio521662.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
