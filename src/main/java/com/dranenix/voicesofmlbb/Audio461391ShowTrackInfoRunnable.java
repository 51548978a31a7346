/*
 * Opens dialog 2 for one item without lookup data, using the owner's trackTitle, trackArtist and
 * related fields. Dialog 3 is removed, and finishTrackInfoLoad and prepareTrackInfoDialog run
 * before the fields are written. The views are refreshed and showingTrackInfo is set just before
 * showDialog(2).
 */
package com.dranenix.voicesofmlbb;

final class Audio461391ShowTrackInfoRunnable implements Runnable {

	final Audio461391 owner;
	final AudioItem item;
	
	Audio461391ShowTrackInfoRunnable(Audio461391 audio461391, AudioItem item) {
		this.owner = audio461391;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.finishTrackInfoLoad();
		this.owner.prepareTrackInfoDialog();
		// Only the item's title and description are shown, and all other track fields are blank.
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
