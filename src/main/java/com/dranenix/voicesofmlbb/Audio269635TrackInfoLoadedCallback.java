/*
 * Writes a track-info lookup result for one AudioItem into Audio269635's fields and opens dialog
 * 2. Title and description always come from the item, and shoutcast is always blanked. Only
 * artist, album and year depend on trackInfo.
 */
package com.dranenix.voicesofmlbb;

final class Audio269635TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio269635 owner;
	final AudioItem item;
	Audio269635TrackInfoLoadedCallback(Audio269635 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	} // SHOWING MUSIC PROPERTIES
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year so an earlier track's values don't
		// remain. The fields are set before refreshTrackInfoViews and showDialog(2) run.
		if (trackInfo != null) {
			// Copied as given, so null fields inside a non-null trackInfo stay null rather than
			// becoming empty strings.
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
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
