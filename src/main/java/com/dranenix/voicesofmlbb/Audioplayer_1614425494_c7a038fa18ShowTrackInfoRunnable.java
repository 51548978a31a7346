/*
 * Runnable for one item that skips the lookup result: dialog 3 is discarded, the load ended and
 * the dialog prepared first, then the title and uri are written and the views refreshed before
 * showingTrackInfo is set and dialog 2 shown.
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows the track info dialog for an audio item without track metadata.
 */
final class Audioplayer_1614425494_c7a038fa18ShowTrackInfoRunnable implements Runnable {

	/**
	 * Initializes a new instance of the
	 * Audioplayer_1614425494_c7a038fa18ShowTrackInfoRunnable class.
	 * 
	 * @param audioplayer
	 *            the Audioplayer object used in run method
	 * @param audio
	 *            the AudioItem object used in run method
	 */
	Audioplayer_1614425494_c7a038fa18ShowTrackInfoRunnable(Audioplayer_1614425494_c7a038fa18 audioplayer,
			AudioItem audio) {
		audioPlayer = audioplayer;
		item = audio;
	}

	@Override
	public final void run() {
		// Follows the same dialog sequence as the track info callback, but with no metadata
		// available.
		audioPlayer.removeDialog(3);
		audioPlayer.finishTrackInfoLoad();
		// Here the dialog is prepared before the fields change, unlike the callback, which
		// prepares it after.
		audioPlayer.prepareTrackInfoDialog();
		
		// Display track info
		audioPlayer.trackInfoTitle = item.title;
		// Blanked so values left over from an earlier item do not appear in the dialog.
		audioPlayer.trackInfoYear = "";
		audioPlayer.trackInfoArtist = "";
		audioPlayer.trackInfoAlbum = "";
		audioPlayer.trackInfoShoutcast = "";
		audioPlayer.trackInfoDescription = item.uri;
		audioPlayer.refreshTrackInfoViews();
		audioPlayer.showingTrackInfo = true;
		audioPlayer.showDialog(2);
	}

	/**
	 * Both fields are final and set once in the constructor; they are declared after run but used
	 * there.
	 */
	final Audioplayer_1614425494_c7a038fa18 audioPlayer;

	final AudioItem item;

}
