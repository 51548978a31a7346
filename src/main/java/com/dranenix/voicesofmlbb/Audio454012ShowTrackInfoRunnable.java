/*
 * Shows the info dialog for one item without a lookup result. It runs the same steps as the
 * track-info callback with null info, but calls prepareTrackInfoDialog before the fields are
 * written rather than after.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fallback that shows the info dialog with only the item's title and description.
 */
final class Audio454012ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;

	Audio454012ShowTrackInfoRunnable(Audio454012 maudio454012, AudioItem audioitem) {
		owner = maudio454012;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// Blank instead of null, matching the null-result path of the track-info callback.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}

	final Audio454012 owner;
}
