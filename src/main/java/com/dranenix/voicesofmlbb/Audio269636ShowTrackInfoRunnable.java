/*
 * Opens Audio269636's dialog 2 for a track without looked-up info. The order is: remove dialog 3,
 * finish the load, prepare the dialog, write the fields, refresh the views, set showingTrackInfo,
 * then show dialog 2. So the dialog is prepared before any field changes.
 */
package com.dranenix.voicesofmlbb;

final class Audio269636ShowTrackInfoRunnable implements Runnable {
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		owner.prepareTrackInfoDialog();
		// Only title and description come from the track. Every other field is blanked so earlier
		// values do not remain.
		owner.trackInfoTitle = this.track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.track.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio269636ShowTrackInfoRunnable(Audio269636 audio, AudioItem item)
	{
		owner = audio;
		track = item;
	}

	final Audio269636 owner;
	final AudioItem track;
}
