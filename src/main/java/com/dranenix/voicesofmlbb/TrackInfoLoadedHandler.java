/*
 * Callback that fills the owner's track fields when track info arrives: it closes dialog 3, copies
 * the item's title and description, and copies artist, album and year from the info, using empty
 * strings when none came. It then refreshes the views and prepares and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class TrackInfoLoadedHandler implements TrackInfoCallback {
	
	final Audio451223 owner;
	final AudioItem t;
	
	TrackInfoLoadedHandler(Audio451223 context, AudioItem t) {
		this.owner = context;
		this.t = t;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {				
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		
		// The title always comes from the AudioItem, not from the track info
		owner.trackTitle = t.title;
		
		if(trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		
		owner.trackShoutcast = "";
		
		owner.trackDescription = t.description;
		owner.refreshTrackInfoViews();
		
		// Set before prepareTrackInfoDialog runs.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
