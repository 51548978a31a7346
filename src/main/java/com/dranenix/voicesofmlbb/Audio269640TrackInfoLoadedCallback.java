/*
 * Applies a track-info lookup result for one AudioItem to Audio269640 and shows dialog 2. Title
 * and description are taken from the item on every call, and trackInfoShoutcast is always blanked.
 * Only artist, album and year depend on info.
 */
package com.dranenix.voicesofmlbb;

final class Audio269640TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio269640 outer;
	final AudioItem item;

	Audio269640TrackInfoLoadedCallback(Audio269640 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.finishTrackInfoLoad();
		this.outer.trackInfoTitle = this.item.title;
		// Null info blanks artist, album and year, so values from a previously shown track do not
		// remain.
		if (info != null) {
			// Copied unchanged, so a null album inside a non-null info is stored as null rather
			// than as an empty string.
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// The panel is prepared only after every field is assigned. The dialog is shown last,
		// after showingTrackInfo is set.
		this.outer.refreshTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
