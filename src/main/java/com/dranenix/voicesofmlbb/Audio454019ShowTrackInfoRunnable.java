/*
 * Fallback that opens dialog 2 for one item when no lookup result is used. The captured item
 * supplies the title and description. Artist, album, year and shoutcast are blanked, and
 * showingTrackInfo is set just before showDialog(2).
 */
package com.dranenix.voicesofmlbb;

final class Audio454019ShowTrackInfoRunnable implements Runnable { final Audio454019 owner;
	final AudioItem item;

	Audio454019ShowTrackInfoRunnable(Audio454019 owner, AudioItem trackInfo) {
		this.owner = owner;
		this.item = trackInfo;
	}

	/** Shows the track info dialog with only the item's own title and description. */
	@Override
	public final void run() {
		// This shows the dialog using only the item's own title and description. Unlike the
		// TrackInfoCallback path, prepareTrackInfoDialog runs before the fields are set.
		this.owner.removeDialog(3);
		this.owner.finishTrackInfoLoad();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The views are refreshed only after every field is written.
		this.owner.refreshTrackInfoViews();

		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
