package com.dranenix.voicesofmlbb;

/**
 * Fills the track fields from the lookup result, with empty artist, album and year when the result
 * is null, then shows dialog 2.
 */
final class AudioActivity$16 implements TrackInfoCallback {
	final AudioActivity owner;
	final AudioItem item;
	
	AudioActivity$16(AudioActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();

		final String title = item.title;
		owner.trackTitle = title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// This field is always cleared for an item lookup.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoText();

		owner.showDialog(2);
	}
}
