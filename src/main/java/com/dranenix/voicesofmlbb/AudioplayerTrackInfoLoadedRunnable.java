package com.dranenix.voicesofmlbb;

/**
 * Like AudioplayerTrackInfoCallback, but without track info. Only the title and file name come
 * from the AudioItem.
 */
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

		audioplayer.cancelTrackInfoRequest();

		// Here the menu is refreshed before trackInfoLoaded is set, the reverse of the callback's
		// order.
		audioplayer.refreshOptionsMenu();

		audioplayer.trackTitle = audioItem.title;
		audioplayer.trackArtist = "";
		audioplayer.trackAlbum = "";
		audioplayer.trackGenre = "";
		audioplayer.trackComment = "";
		audioplayer.trackFileName = audioItem.uri;

		audioplayer.updateLabels();

		audioplayer.trackInfoLoaded = true;

		audioplayer.showDialog(2);
	}
}
