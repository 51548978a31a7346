/*
 * Turns a track-info lookup for one AudioItem into dialog 2 on an Audio269593. The pending load is
 * finished and dialog 3 removed, then the six fields are filled from the item and the TrackInfo.
 * Finally the views are refreshed and the dialog is prepared and shown.
 */
package com.dranenix.voicesofmlbb;

final class Audio269593TrackInfoLoadedCallback
implements TrackInfoCallback {
	final Audio269593 owner;
	final AudioItem item;

	Audio269593TrackInfoLoadedCallback(Audio269593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.dranenix.voicesofmlbb.TrackInfoCallback#onTrackInfo(com.dranenix.voicesofmlbb.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();

		owner.trackInfoTitle = item.title;

		// Without info, artist, album and year become empty strings. Shoutcast is always empty on
		// this path.
		String na = "";

		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = na;
			owner.trackInfoAlbum = na;
			owner.trackInfoYear = na;
		}

		owner.trackInfoShoutcast = na;
		owner.trackInfoDescription = item.description;
		
		// Refreshed only after every field holds this track's value. prepareTrackInfoDialog comes
		// after showingTrackInfo is true.
		owner.refreshTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		
		owner.showDialog(2);
	}
}
