/*
 * Runnable that shows dialog 2 in AudioActivity from an AudioItem alone: it removes dialog 3, ends
 * the load and prepares the dialog, then writes the fields, refreshes the views and shows it.
 */
package com.dranenix.voicesofmlbb;

/**
 * Same as the lookup callback without any result: only the title and description come from the
 * item, and the rest are empty.
 */
final class AudioActivityShowTrackInfoRunnable implements Runnable {
	final AudioActivity owner;
	final AudioItem item;
	
	AudioActivityShowTrackInfoRunnable(AudioActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		// Runs before the fields below change, so it sees the previous values.
		owner.prepareTrackInfoDialog();

		final String title = item.title;
		owner.trackInfoTitle = title;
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
