/*
 * TrackInfoCallback for Audio269567 that clears track info, takes title and description from the
 * item and artist, album and year from the result, and blanks shoutcast. The views are refreshed
 * and showingTrackInfo set before prepareTrackInfoDialog and showDialog(2), later than in the show
 * runnable, which prepares first.
 */
package com.dranenix.voicesofmlbb;

final class Audio269567TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio269567 owner;
	private final AudioItem item;

	Audio269567TrackInfoLoadedCallback(Audio269567 audio269567, AudioItem item) {
		owner = audio269567;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. When info is null, empty strings replace the
	 * previous track's values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
