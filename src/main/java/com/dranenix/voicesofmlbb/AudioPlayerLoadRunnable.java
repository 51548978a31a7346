package com.dranenix.voicesofmlbb;

/**
 * Prepares the player for an audio item without track info.
 */
final class AudioPlayerLoadRunnable implements Runnable {

	/**
	 * Instance of the Player Activity for which this class is a support class.
	 */
	final Audioplayer_1620050465_d07dbc4743 owner;

	/**
	 * Audio item that will be prepared for playback.
	 */
	final AudioItem item;

	/**
	 * Creates an instance associated with a given Player Activity and Audio Item.
	 * @param owner The instance of the Player Activity.
	 * @param item The Audio Item.
	 */
	AudioPlayerLoadRunnable(Audioplayer_1620050465_d07dbc4743 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	/**
	 * Sets empty track info tags and prepares the audio item for playback.
	 */
	@Override
	public final void run() {

		owner.removeDialog(3);
		// Unlike AudioPlayerTrackInfoListener, this prepares playback before the tags are filled
		// in and before trackInfoReady is set. Every tag except the item's title and description
		// is empty.
		Audioplayer_1620050465_d07dbc4743.resetPlayback(owner);
		Audioplayer_1620050465_d07dbc4743.preparePlayback(owner);

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audioplayer_1620050465_d07dbc4743.updateTrackInfo(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}

}
