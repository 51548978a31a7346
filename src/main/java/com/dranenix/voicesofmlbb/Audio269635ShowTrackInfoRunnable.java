/*
 * Shows Audio269635's dialog 2 for an AudioItem using only the item's own title and description.
 * Artist, album, year and shoutcast are set to empty strings so that no earlier track's values
 * remain. Dialog 3 is removed and finishTrackInfoLoad is called first.
 */
package com.dranenix.voicesofmlbb;

final class Audio269635ShowTrackInfoRunnable implements Runnable {
	final Audio269635 owner;
	final AudioItem item;
	Audio269635ShowTrackInfoRunnable(Audio269635 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		// Shows only the item's own title and description. Unlike the callback path,
		// prepareTrackInfoDialog runs before the fields are filled.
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
