/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * set empty, then closes dialog 3 and shows dialog 2; prepareTrackInfoDialog runs before the
 * fields are set.
 */
package com.dranenix.voicesofmlbb;

final class Audio269633ShowInfoRunnable implements Runnable {
	final Audio269633 owner;
	final AudioItem item;
	Audio269633ShowInfoRunnable(Audio269633 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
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
