/*
 * Receives fetched track info for an item, closes dialog 3, copies the item's title and
 * description plus the fetched artist, album and year into the owner, then prepares and shows
 * dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class Audio269633TrackInfoCallback implements TrackInfoCallback {
	final Audio269633 owner;
	final AudioItem item;
	Audio269633TrackInfoCallback(Audio269633 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		owner.trackInfoTitle = item.title;
		// A null trackInfo clears artist, album and year to empty strings rather than null.
		if (trackInfo != null) {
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
