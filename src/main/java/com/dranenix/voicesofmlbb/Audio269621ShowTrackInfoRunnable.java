/*
 * Runnable that shows dialog 2 for one item on Audio269621 with no metadata, blanking artist,
 * album, year and shoutcast.
 */
package com.dranenix.voicesofmlbb;

final class Audio269621ShowTrackInfoRunnable implements Runnable {

	private final Audio269621 audio;
	private final AudioItem item;

	Audio269621ShowTrackInfoRunnable(Audio269621 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.finishTrackInfoLoad();
		// Here the dialog is prepared before the fields are filled. Only title and description
		// come from the item.
		audio.prepareTrackInfoDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfoViews();
		// This owner pairs track-prefixed text fields with a flag named showingTrackInfo.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
