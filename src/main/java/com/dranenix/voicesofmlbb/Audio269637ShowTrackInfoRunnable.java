/*
 * Fills Audio269637's trackTitle and trackDescription from one AudioItem, blanks trackArtist,
 * trackAlbum, trackYear and trackShoutcast, and opens dialog 2. The flag it sets on this screen is
 * trackInfoShowing.
 */
package com.dranenix.voicesofmlbb;

final class Audio269637ShowTrackInfoRunnable implements Runnable {
	final Audio269637 audio;
	final AudioItem item;

	Audio269637ShowTrackInfoRunnable(Audio269637 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 waits for the track info, dialog 2 shows it.
		audio.removeDialog(3);
		audio.finishTrackInfoLoad();
		audio.prepareTrackInfoDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.trackInfoShowing = true;
		audio.showDialog(2);
	}
}
