/*
 * Success callback for the Audio620822 track-info lookup. It removes dialog 3, calls
 * finishTrackInfoLoad, copies the item's title and description and the TrackInfo's artist, album
 * and year into the activity, refreshes the views and opens dialog 2.
 */
package com.dranenix.voicesofmlbb;

// Callback for the track info lookup
final class Audio620822TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio620822 outer;
	final AudioItem item;

	Audio620822TrackInfoLoadedCallback( Audio620822 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}
	// Sets the track fields from the received info and shows the track info dialog
	@Override
	public void onTrackInfo( TrackInfo info) {
		// Remove the "preparing" dialog
		outer.removeDialog( 3);
		// Reset first so that values from a previously shown track do not remain.
		outer.finishTrackInfoLoad();
		outer.trackTitle = item.title;
		// Without info, artist, album and year become empty strings, not null.
		if( info != null) {
	        outer.trackArtist = info.artist;
		    outer.trackAlbum = info.album;
		    outer.trackYear = info.year;
		} else {
		    outer.trackArtist = "";
	        outer.trackAlbum = "";
	        outer.trackYear = "";
		}
	    // Always blank on this path, whatever info holds.
	    outer.trackShoutcast = "";
	    outer.trackDescription = item.description;
	    outer.refreshTrackInfoViews();
	    // Set before prepareTrackInfoDialog and showDialog, so it is already true when they run.
	    outer.showingTrackInfo = true;
	    outer.prepareTrackInfoDialog();
	    // The display and dialog are prepared before showDialog() so that the dialog shows the new
	    // values.
	    outer.showDialog( 2);
	}
}
