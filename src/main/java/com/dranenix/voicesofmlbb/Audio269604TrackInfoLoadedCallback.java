/*
 * Turns a finished track-info lookup for Audio269604 into its track-info fields and opens dialog
 * 2. Title and description always come from the item captured at construction; artist, album and
 * year come from the TrackInfo when present.
 */
package com.dranenix.voicesofmlbb;

final class Audio269604TrackInfoLoadedCallback implements TrackInfoCallback {
	private final Audio269604 audio;
	private final AudioItem item;

	Audio269604TrackInfoLoadedCallback( Audio269604 audio,  AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo) {
		// Dialog 3 is the wait dialog, dialog 2 shows the track info.
		this.audio.removeDialog(3);
		// Cleared first so no field from an earlier track survives.
		this.audio.clearTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with the item's title and description and empty
		// artist, album and year.
		if (trackInfo == null) {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		} else {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		// Shoutcast is emptied on both branches.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoState();
		// The flag is set after updateTrackInfoState and before notifyTrackInfoChanged and
		// showDialog(2), so those last two run with it set.
		this.audio.showingTrackInfo = true;
		this.audio.notifyTrackInfoChanged();
		this.audio.showDialog(2);
	}
}
