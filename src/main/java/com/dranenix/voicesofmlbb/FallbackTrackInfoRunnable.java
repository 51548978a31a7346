package com.dranenix.voicesofmlbb;

/**
 * Shows the track-info dialog with only the item's title and description, like a null result in
 * Audio269604TrackInfoLoadedCallback.
 */
final class FallbackTrackInfoRunnable implements Runnable {
	private final Audio269604 audio;
	private final AudioItem item;

	FallbackTrackInfoRunnable( Audio269604 audio,  AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is the wait dialog, dialog 2 shows the track info.
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		// Listeners are notified of the cleared state, before the new fields are set.
		this.audio.notifyTrackInfoChanged();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoState();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
