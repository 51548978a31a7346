package com.dranenix.voicesofmlbb;

/**
 * Fills the activity's track-info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio269618 activity;
	final AudioItem trackInfoLoadedCallbackTrackItem;

	TrackInfoLoadedCallback(Audio269618 activity, AudioItem item) {
		this.activity = activity;
		this.trackInfoLoadedCallbackTrackItem = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.removeTrackInfoProgressBarRunnable();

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

		activity.removeTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showTrackInfoRunnable();
		activity.showDialog(2);
	}
}
