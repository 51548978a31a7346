/*
 * Closes dialog 3 on an Audio451223 and opens dialog 2 for one AudioItem with no downloaded
 * metadata, so artist, album, year and shoutcast are left blank.
 */
package com.dranenix.voicesofmlbb;

final class Audio451223ShowTrackInfoTask implements Runnable {
	final Audio451223 owner;
	final AudioItem t;
	Audio451223ShowTrackInfoTask(Audio451223 context, AudioItem t) {
		this.owner = context;
		this.t = t;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		// prepareTrackInfoDialog runs here before showingTrackInfo is set, unlike in
		// TrackInfoLoadedHandler.
		owner.prepareTrackInfoDialog();
		
		// The title always comes from the AudioItem
		owner.trackTitle = t.title;
				
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		
		owner.trackShoutcast = "";
		
		owner.trackDescription = t.description;
		// The refresh comes only after every field is set, so the views never show a mix of old
		// and new values.
		owner.refreshTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
