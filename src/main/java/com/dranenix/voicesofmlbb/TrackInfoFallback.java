/*
 * When run, removes dialog 3, ends the activity's track-info load and prepares its dialog, fills
 * the track-info fields from one AudioItem, then refreshes the views and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows the same dialog as Audio269618TrackInfoLoadedCallback, built only from the item's title and
 * description.
 */
final class TrackInfoFallback implements Runnable {
	final Audio269618 activity;
	final AudioItem trackInfoFallbackTrackItem;

	TrackInfoFallback(Audio269618 activity, AudioItem item) {
		this.activity = activity;
		this.trackInfoFallbackTrackItem= item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.finishTrackInfoLoad();
		activity.prepareTrackInfoDialog();

		activity.trackInfoTitle = trackInfoFallbackTrackItem.title;
		// Fields the item does not carry are set to empty strings, so no value from an earlier
		// track stays in place.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = trackInfoFallbackTrackItem.description;

		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
