/*
 * Handles a finished track-info lookup for one AudioItem on an Audio269595. It clears the loading
 * state and fills the six fields from the item and the TrackInfo before dialog 2 is shown.
 */
package com.dranenix.voicesofmlbb;

final class Audio269595TrackInfoLoadedCallback implements TrackInfoCallback {

	Audio269595TrackInfoLoadedCallback(final Audio269595 audio_269595, AudioItem audioItem) {
		this.owner = audio_269595;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, artist, album and
		// year are shown as empty strings.
		owner.removeDialog(3);
		owner.clearTrackInfoLoading();

		// Show the dialog
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs after every field is set and before showingTrackInfo becomes true, so the text is
		// built from this track's values.
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		// The dialog is prepared only after all trackInfo fields are set.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

	private final AudioItem item;
	private final Audio269595 owner;
}
