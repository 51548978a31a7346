/*
 * Runnable that shows dialog 2 in Audio620822 straight from an AudioItem, without a looked-up
 * TrackInfo.
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows the track dialog with only the title and description; artist, album and year are empty.
 */
final class Audio620822ShowTrackInfoRunnable implements Runnable {
    final Audio620822 outer;
    final AudioItem item;

	Audio620822ShowTrackInfoRunnable( Audio620822 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog( 3);
		outer.finishTrackInfoLoad();
		// Prepared before the fields are written, the reverse of
		// Audio620822TrackInfoLoadedCallback, so it still sees the previous values.
		outer.prepareTrackInfoDialog();
		outer.trackTitle = item.title;
	    outer.trackArtist = "";
	    outer.trackAlbum = "";
	    outer.trackYear = "";
	    outer.trackShoutcast = "";
	    outer.trackDescription = item.description;
	    outer.refreshTrackInfoViews();
	    outer.showingTrackInfo = true;
	    outer.showDialog( 2);
	}
}
