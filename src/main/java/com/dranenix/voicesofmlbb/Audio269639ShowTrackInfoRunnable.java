/*
 * Opens Audio269639's dialog 2 from an AudioItem's own data. prepareTrackInfoDialog runs before
 * trackTitle and the other fields are written. Audio269639TrackInfoLoadedCallback runs it only
 * after refreshTrackInfoViews.
 */
package com.dranenix.voicesofmlbb;

final class Audio269639ShowTrackInfoRunnable implements Runnable {
	final Audio269639 audio;
	final AudioItem item;

	Audio269639ShowTrackInfoRunnable(Audio269639 _audio, AudioItem audioItem) {
		audio = _audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Used when no track info is available: title and description come from the item, and
		// every other field is blanked.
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
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
