package com.dranenix.voicesofmlbb;

final class ShowTrackInfoTask implements Runnable {
	final Audio451223 owner;
	final AudioItem t;
	ShowTrackInfoTask(Audio451223 context, AudioItem t) {
		this.owner = context;
		this.t = t;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLoading();
		// refreshControls runs here before showingTrackInfo is set, unlike in
		// TrackInfoLoadedHandler.
		owner.refreshControls();
		
		// The title always comes from the AudioItem
		owner.trackTitle = t.title;
				
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		
		owner.trackShoutcast = "";
		
		owner.trackDescription = t.description;
		owner.updateTrackInfoView();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
