/*
 * Completes a track-info lookup for Audio269608. It closes dialog 3 and calls
 * dismissTrackInfoProgress, fills the six track-info fields from the captured item and the
 * TrackInfo, then opens dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class Audio269608TrackInfoLoadedCallback implements 
TrackInfoCallback {
	final Audio269608 activity;
	final AudioItem item;

	Audio269608TrackInfoLoadedCallback(
			final Audio269608  activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.dismissTrackInfoProgress();
		activity.trackInfoTitle = item.title;
		// A null trackInfo still shows dialog 2, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared so nothing from an earlier track stays.
		activity.trackInfoShoutcast = "";
		// Title and description come from the item on both branches, never from trackInfo.
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		// The flag is set after updateTrackInfo and before prepareTrackInfoDialog and
		// showDialog(2).
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
