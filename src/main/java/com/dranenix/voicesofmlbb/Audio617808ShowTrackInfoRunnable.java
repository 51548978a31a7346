/*
 * Runnable that shows dialog 2 in Audio617808 from an AudioItem alone, replacing dialog 3 and
 * ending the load first.
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows the item's title and description in dialog 2 without fetched artist, album or year.
 */
final class Audio617808ShowTrackInfoRunnable implements Runnable {
	final Audio617808 activity;
	final AudioItem item;

	Audio617808ShowTrackInfoRunnable(final Audio617808 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.finishTrackInfoLoad();
		// Runs before the fields below are written, unlike the order in the lookup callbacks, so
		// it sees the activity's previous values.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// These stay empty because no track info is fetched on this path.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
