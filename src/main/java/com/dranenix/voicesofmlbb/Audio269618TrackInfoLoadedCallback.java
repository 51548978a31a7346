/*
 * Callback bound to one Audio269618 and one item. It removes dialog 3 and ends the load, then
 * writes title and description from the item and artist, album and year from the TrackInfo or
 * blanks. It refreshes the views, raises showingTrackInfo, and prepares and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the activity's track-info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audio269618TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio269618 activity;
	final AudioItem trackInfoLoadedCallbackTrackItem;

	Audio269618TrackInfoLoadedCallback(Audio269618 activity, AudioItem item) {
		this.activity = activity;
		this.trackInfoLoadedCallbackTrackItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		// Ended before any field is written.
		activity.finishTrackInfoLoad();

		activity.trackInfoTitle = trackInfoLoadedCallbackTrackItem.title;
		// A null TrackInfo blanks these fields, so values from an earlier track are never reused.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always empty here; only the item's title and description come from outside TrackInfo.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = trackInfoLoadedCallbackTrackItem.description;

		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		// Prepared only after every field and the flag have been set.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
