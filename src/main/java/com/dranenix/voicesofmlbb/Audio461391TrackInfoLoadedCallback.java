/*
 * Success path of a track-info lookup for one item, writing the owner's track fields. Dialog 3 is
 * removed and finishTrackInfoLoad is called first. Title and description come from the item,
 * artist, album and year from trackInfo, and shoutcast is blanked. Afterwards showingTrackInfo is
 * set and prepareTrackInfoDialog is called before showDialog(2).
 */
package com.dranenix.voicesofmlbb;

final class Audio461391TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio461391 owner;
	final AudioItem item;
	
	Audio461391TrackInfoLoadedCallback(Audio461391 audio461391, AudioItem item) {
		this.owner = audio461391;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.finishTrackInfoLoad();
		this.owner.trackTitle = this.item.title;
		// Without track info, the fields are cleared so the dialog shows no values left from an
		// earlier track.
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackYear = trackInfo.year;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		// Blank on both branches.
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		// All fields are set before refreshTrackInfoViews and showDialog, so the dialog reads the new
		// values.
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}

}
