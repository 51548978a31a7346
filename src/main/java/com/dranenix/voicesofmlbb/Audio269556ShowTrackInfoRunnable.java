/*
 * Runnable that shows dialog 2 for an item without a lookup result: it removes dialog 3, lets the
 * owner finish its load and prepare the dialog, and then fills the owner's shared trackInfo fields
 * and refreshes the views before showDialog(2).
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are cleared to empty strings.
 */
final class Audio269556ShowTrackInfoRunnable implements Runnable {
	
	final Audio269556 owner;
	
	final AudioItem item;

	Audio269556ShowTrackInfoRunnable(Audio269556 audio, AudioItem audioitem) {
		super();
		this.owner = audio;
		this.item = audioitem;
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
		owner.trackInfoDescription =
			item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
