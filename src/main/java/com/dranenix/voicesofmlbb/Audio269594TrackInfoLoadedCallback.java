/*
 * Handles a finished track-info lookup for one AudioItem on an Audio269594. It finishes the
 * pending load, replaces dialog 3 with dialog 2, and fills the fields from the item and the
 * TrackInfo, with shoutcast always empty.
 */
package com.dranenix.voicesofmlbb;

final class Audio269594TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio269594 audio;
    final AudioItem item;
	
	Audio269594TrackInfoLoadedCallback(Audio269594 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo info) {
    	audio.removeDialog(3);
    	audio.finishTrackInfoLoad();
	    audio.trackInfoTitle = item.title;
	    // A null info still opens the dialog. Artist, album and year are blanked so values from an
	    // earlier track are not shown.
	    if (info != null) {
	      audio.trackInfoArtist = info.artist;
	      audio.trackInfoAlbum = info.album;
	      audio.trackInfoYear = info.year;
	    } else {
	    	audio.trackInfoArtist = "";
		    audio.trackInfoAlbum = "";
		    audio.trackInfoYear = "";
	    }
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    // Runs once every field is set, before showingTrackInfo and prepareTrackInfoDialog.
	    audio.refreshTrackInfoViews();
	    audio.showingTrackInfo = true;
	    audio.prepareTrackInfoDialog();
	    audio.showDialog(2);
    }
}
