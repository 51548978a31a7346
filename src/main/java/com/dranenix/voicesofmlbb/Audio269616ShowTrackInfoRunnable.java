/*
 * Runnable that shows dialog 2 for one item without metadata. It clears dialog 3, ends the load
 * and resets the dialog, then takes title and description from the item and blanks the other
 * fields before refreshing.
 */
package com.dranenix.voicesofmlbb;

final class Audio269616ShowTrackInfoRunnable implements Runnable {

	final Audio269616 owner;
	final AudioItem item;

	Audio269616ShowTrackInfoRunnable(Audio269616 audio269614, AudioItem audioitem) {
		owner = audio269614;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
