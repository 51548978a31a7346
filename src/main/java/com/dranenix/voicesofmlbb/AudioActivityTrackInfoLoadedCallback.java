/*
 * Takes a finished track info lookup for one item, copies its fields into AudioActivity's track
 * info fields and opens dialog 2 once they are all filled.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the track fields from the lookup result, with empty artist, album and year when the result
 * is null, then shows dialog 2.
 */
final class AudioActivityTrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioActivity owner;
	final AudioItem item;
	
	AudioActivityTrackInfoLoadedCallback(AudioActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();

		// The title always comes from the item, not from the lookup, so it is shown even when the
		// lookup returned null.
		final String title = item.title;
		owner.trackInfoTitle = title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// This field is always cleared for an item lookup.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Every field is set before the views are refreshed and dialog 2 is shown, so the dialog
		// opens on this item's values.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();

		owner.showDialog(2);
	}
}
