/*
 * Shows track info for one AudioItem on an Audio269593 without any fetched data. It finishes the
 * pending load, swaps dialog 3 for dialog 2 and fills the fields from the item alone.
 */
package com.dranenix.voicesofmlbb;

final class Audio269593ShowTrackInfoRunnable
implements Runnable {
	final Audio269593 owner;
	final AudioItem item;

	Audio269593ShowTrackInfoRunnable(Audio269593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows the track info with only the item's title and description.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();

		// Called before the fields are filled, whereas Audio269593TrackInfoLoadedCallback calls it
		// last.
		owner.prepareTrackInfoDialog();

		owner.trackInfoTitle = item.title;

		// Clears the fields a previously shown track may have set, so its artist, album or year do
		// not appear.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast  = "";		
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfoViews();
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
