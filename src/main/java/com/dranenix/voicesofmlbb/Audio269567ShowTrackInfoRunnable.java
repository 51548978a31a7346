/*
 * Runnable for Audio269567 that shows dialog 2 without a lookup result: it removes dialog 3,
 * clears track info and prepares the dialog first, then fills the shared fields from the item and
 * refreshes the views.
 */
package com.dranenix.voicesofmlbb;

final class Audio269567ShowTrackInfoRunnable implements Runnable {

	final Audio269567 owner;
	private final AudioItem item;

	Audio269567ShowTrackInfoRunnable(Audio269567 audio269567, AudioItem item) {
		owner = audio269567;
		this.item = item;
	}

	/**
	 * This fallback shows only the item's title and description. Every fetched field is blanked.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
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
