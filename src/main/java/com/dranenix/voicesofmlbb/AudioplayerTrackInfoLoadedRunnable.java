/*
 * Shows the player's track-info dialog for an item from the item alone: the title and uri come
 * from the AudioItem, and artist, album, year and shoutcast are set to empty strings.
 */
package com.dranenix.voicesofmlbb;

final class AudioplayerTrackInfoLoadedRunnable implements Runnable {
	final Audioplayer_1620050568_584c21769e audioplayer;
	final AudioItem audioItem;

	AudioplayerTrackInfoLoadedRunnable(Audioplayer_1620050568_584c21769e audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);

		audioplayer.finishTrackInfoLoad();

		// Here the dialog is prepared before showingTrackInfo is set, the reverse of the callback's
		// order.
		audioplayer.prepareTrackInfoDialog();

		// No TrackInfo is consulted on this path, so these four fields are blank on every run,
		// unlike the callback, which fills them when it gets a TrackInfo.
		audioplayer.trackInfoTitle = audioItem.title;
		audioplayer.trackInfoArtist = "";
		audioplayer.trackInfoAlbum = "";
		audioplayer.trackInfoYear = "";
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = audioItem.uri;

		audioplayer.refreshTrackInfoViews();

		audioplayer.showingTrackInfo = true;

		audioplayer.showDialog(2);
	}
}
