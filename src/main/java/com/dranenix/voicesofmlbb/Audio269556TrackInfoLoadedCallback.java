/*
 * TrackInfoCallback that turns a lookup result into the owner's track-info dialog: after it
 * removes dialog 3 and calls finishTrackInfoLoad, it writes the shared fields, refreshes the views
 * and sets showingTrackInfo, and only then prepares and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the track-info fields from the lookup result, clearing them when it is null, and then
 * shows dialog 2. Title and description always come from the item.
 */
final class Audio269556TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio269556 owner;
	
	final AudioItem item;

	Audio269556TrackInfoLoadedCallback(Audio269556 audio, AudioItem audioitem) {
		super();
		this.owner = audio;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is cleared on both paths.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		// prepareTrackInfoDialog runs here after the fields are filled, while the show runnable
		// calls it before filling them.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
