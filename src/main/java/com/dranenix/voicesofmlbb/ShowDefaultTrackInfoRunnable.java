/*
 * Removes dialog 3 and the track info progress, then fills the activity's track info fields from
 * the item's title and description alone, blanking artist, album, year and shoutcast, before
 * marking info as showing and opening dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class ShowDefaultTrackInfoRunnable implements Runnable {
	final Audio269608 activity;
	final AudioItem item;

	ShowDefaultTrackInfoRunnable(
			final Audio269608  activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.dismissTrackInfoProgress();
		activity.prepareTrackInfoDialog();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
