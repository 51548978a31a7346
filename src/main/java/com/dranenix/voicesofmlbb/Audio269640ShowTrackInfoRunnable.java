/*
 * Opens Audio269640's dialog 2 for an AudioItem without looked-up data. The order is: remove
 * dialog 3, finishTrackInfoLoad, prepareTrackInfoDialog, field writes, refreshTrackInfoViews,
 * showingTrackInfo, then showDialog(2). The result matches Audio269640TrackInfoLoadedCallback
 * given null info, except that the dialog is prepared before the fields change.
 */
package com.dranenix.voicesofmlbb;

final class Audio269640ShowTrackInfoRunnable implements Runnable {
	final Audio269640 outer;
	final AudioItem item;

	Audio269640ShowTrackInfoRunnable(Audio269640 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the panel with only the item's title and description. Artist, album, year and
		// trackInfoShoutcast are blanked.
		this.outer.removeDialog(3);
		this.outer.finishTrackInfoLoad();
		this.outer.prepareTrackInfoDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
