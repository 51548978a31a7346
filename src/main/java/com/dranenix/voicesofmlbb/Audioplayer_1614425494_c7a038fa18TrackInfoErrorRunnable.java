/*
 * Failure runnable that needs only the player: it removes dialog 3 and shows the fixed
 * unable_to_get_track_info message as a long toast, leaving all info fields and showingTrackInfo
 * as they were.
 */
package com.dranenix.voicesofmlbb;

import android.widget.Toast;

/**
 * Reports that the track info could not be read.
 */
final class Audioplayer_1614425494_c7a038fa18TrackInfoErrorRunnable implements Runnable {

	/**
	 * Initializes a new instance of the
	 * Audioplayer_1614425494_c7a038fa18TrackInfoErrorRunnable class.
	 * 
	 * @param audioplayer
	 *            the AudioPlayer object used in run method
	 */
	Audioplayer_1614425494_c7a038fa18TrackInfoErrorRunnable(Audioplayer_1614425494_c7a038fa18 audioplayer) {
		// The player is both the owner of dialog 3 and the toast's Context.
		audioPlayer = audioplayer;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay open after the failure. No
		// info dialog follows.
		audioPlayer.removeDialog(3);
		
		// Display error message
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1614425494_c7a038fa18 audioPlayer;

}
