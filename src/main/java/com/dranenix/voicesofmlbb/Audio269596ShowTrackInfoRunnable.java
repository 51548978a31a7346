/*
 * Runs on an Audio269596 when track info is shown from the item alone. It clears the old state and
 * fills the fields, then sets showingTrackInfo before dialog 2 appears.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fallback that shows only the item's title and description, with every other field empty, then
 * replaces dialog 3 with dialog 2.
 */
final class Audio269596ShowTrackInfoRunnable implements Runnable {
	final Audio269596 outer;
	final AudioItem item;

	Audio269596ShowTrackInfoRunnable(Audio269596 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);

		this.outer.clearTrackInfo();
		// Called here before any field is written, whereas Audio269596TrackInfoLoadedCallback
		// calls it after showingTrackInfo is set.
		this.outer.refreshTrackInfoView();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		this.outer.buildTrackInfoDescription();
		
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
