/*
 * Success path of a track-info lookup for the item captured at construction. It removes dialog 3,
 * calls finishTrackInfoLoad, writes all six trackInfo fields and refreshes the views. It then sets
 * showingTrackInfo, calls prepareTrackInfoDialog and opens dialog 2, in that order.
 */
package com.dranenix.voicesofmlbb;

/** Shows the track info dialog once the track info is available. */
final class Audio454019TrackInfoLoadedCallback implements TrackInfoCallback { final Audio454019 owner;
	final AudioItem item;

	Audio454019TrackInfoLoadedCallback(Audio454019 a, AudioItem trackInfo) {
		this.owner = a;
		this.item = trackInfo;
	}

	/** Stores the new track info in the owner's fields. */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.finishTrackInfoLoad();
		this.owner.trackInfoTitle = this.item.title;
		// Artist, album and year are blanked when no info came back, so values from an earlier
		// item are never shown.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// This is always cleared.
		this.owner.trackInfoShoutcast = "";
		// Title and description always come from the item, so they are filled even when trackInfo
		// is null.
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.showDialog(2);
	}
}
