/*
 * Shows track info for one AudioItem on an Audio269594 without fetched data, finishing the pending
 * load and replacing dialog 3 with dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class Audio269594ShowTrackInfoRunnable implements Runnable {
	final Audio269594 audio;
    final AudioItem item;
	
	Audio269594ShowTrackInfoRunnable(Audio269594 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
	}
	
    @Override
    public final void run() {
    	// Only the title and description come from item. The other fields are cleared so values
    	// from an earlier track do not appear.
    	audio.removeDialog(3);
    	audio.finishTrackInfoLoad();
		// Prepared before the fields are set, whereas Audio269594TrackInfoLoadedCallback prepares
		// the dialog after them.
		audio.prepareTrackInfoDialog();
    	audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
