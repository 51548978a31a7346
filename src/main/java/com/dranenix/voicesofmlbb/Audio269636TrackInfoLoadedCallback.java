/*
 * Applies a track-info lookup result for the stored track to Audio269636 and opens dialog 2. Title
 * and description come from the track on every call, and shoutcast is always blanked. Artist,
 * album and year come from trackInfo only when it is non-null.
 */
package com.dranenix.voicesofmlbb;

final class Audio269636TrackInfoLoadedCallback implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		owner.trackInfoTitle = this.track.title;
		// A null trackInfo blanks artist, album and year so values from a previous track are not
		// shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.track.description;
		// All trackInfo fields must be set before refreshTrackInfoViews.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		// Dialog preparation comes after the refresh here, the reverse of
		// Audio269636ShowTrackInfoRunnable.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

	Audio269636TrackInfoLoadedCallback(Audio269636 audio, AudioItem item)
	{
		this.owner = audio;
		this.track = item;
	}

	final Audio269636 owner;
	final AudioItem track;
}
