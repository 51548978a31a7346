/*
 * Success path of a track-info lookup for the item captured at construction. It closes dialog 3,
 * calls finishTrackInfoLoad, copies artist, album and year from the lookup, and takes title and
 * description from the item. It refreshes the views before flagging trackInfoShowing and opening
 * dialog 2.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the owner's track-info fields from a lookup, then shows the info dialog.
 */
final class Audio454012TrackInfoLoadedCallback implements TrackInfoCallback {

	final AudioItem item;

	Audio454012TrackInfoLoadedCallback(Audio454012 maudio454012, AudioItem audioitem) {
		owner = maudio454012;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always empty from this path.
		owner.trackInfoShoutcast = "";
		// The description is taken from the item, so it does not depend on the lookup.
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.trackInfoShowing = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

	final Audio454012 owner;
}
