package com.dranenix.voicesofmlbb;

/**
 * Shows the track-info dialog for an audio item without track info.
 */
final class AudioPlayerLoadRunnable implements Runnable {

	/**
	 * Instance of the Player Activity for which this class is a support class.
	 */
	final Audioplayer_1620050465_d07dbc4743 owner;

	/**
	 * Audio item whose track info is shown.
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
	 * Sets empty track info tags and shows the track-info dialog.
	 */
	@Override
	public final void run() {

		owner.removeDialog(3);
		// Unlike AudioPlayerTrackInfoListener, this prepares the dialog before the tags are filled
		// in and before showingTrackInfo is set. Every tag except the item's title and description
		// is empty.
		owner.finishTrackInfoLoad();
		owner.prepareTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
