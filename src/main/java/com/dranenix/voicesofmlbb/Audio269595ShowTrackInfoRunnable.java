/*
 * Shows track info for one AudioItem on an Audio269595 with no fetched data. It clears the loading
 * state, replaces dialog 3 with dialog 2, and fills title and description from the item and the
 * other four fields with empty strings.
 */
package com.dranenix.voicesofmlbb;

final class Audio269595ShowTrackInfoRunnable implements Runnable {

	Audio269595ShowTrackInfoRunnable(final Audio269595 audio_269595, AudioItem audioItem) {
		this.owner = audio_269595;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Only the item's title and description are known. prepareTrackInfoDialog runs before the
		// fields are filled, unlike Audio269595TrackInfoLoadedCallback.
		owner.removeDialog(3);
		owner.clearTrackInfoLoading();

		// Just show what we know about the item
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Reads the fields just written.
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final AudioItem item;
	private final Audio269595 owner;
}
