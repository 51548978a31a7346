/*
 * Fills the activity's track-info fields from the loaded TrackInfo and the AudioItem, refreshes
 * its views, then shows the info dialog.
 */
package com.dranenix.voicesofmlbb;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio617808 activity;
	final AudioItem item;

	TrackInfoLoadCallback(final Audio617808 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.finishTrackInfoLoad();
		activity.trackInfoTitle = item.title;

		// A null TrackInfo gives empty strings, so fields from an earlier track are not shown
		// again.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
