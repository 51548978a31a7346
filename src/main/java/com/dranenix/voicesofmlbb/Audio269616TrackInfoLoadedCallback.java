/*
 * Callback that turns a lookup result for one item into dialog 2. Title and description always
 * come from the item. Artist, album and year come from the TrackInfo when it is not null, and
 * shoutcast is always blank.
 */
package com.dranenix.voicesofmlbb;

final class Audio269616TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio269616 owner;
	final AudioItem item;

	Audio269616TrackInfoLoadedCallback(Audio269616 Audio269616, AudioItem audioitem) {
		owner = Audio269616;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		owner.trackInfoTitle = item.title;
		// A null trackinfo still shows the dialog. Artist, album and year are blanked so values
		// from an earlier track do not remain.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		// Raised before the dialog is prepared and shown, as on the other completion paths.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
