/*
 * Takes the TrackInfo that arrives for one track and writes the owner's trackInfo fields before
 * showing dialog 2. Title and description (the track's uri) come from the AudioItem. Artist, album
 * and year come from the TrackInfo. trackInfoShoutcast is cleared on both branches.
 */
package com.dranenix.voicesofmlbb;

// Fills in the track info dialog from the received track info
final class Audioplayer_1631051558_da11c60133TrackInfoLoadedCallback implements TrackInfoCallback { final Audioplayer_1631051558_da11c60133 owner;
	final AudioItem track;
	
	Audioplayer_1631051558_da11c60133TrackInfoLoadedCallback(Audioplayer_1631051558_da11c60133 activity, AudioItem audioitem) {
		this.owner = activity;
		this.track = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		owner.trackInfoTitle = track.title;
		// Without received info, artist, album and year become empty strings, so no values from an
		// earlier track remain.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.uri;
		owner.refreshTrackInfoViews();
		// The ready flag is set only after every field has been filled and before dialog 2 is
		// shown.
		owner.showingTrackInfo = true;
		// Here prepareTrackInfoDialog runs after the fields are filled and the views refreshed,
		// which is the reverse of the order in the show-track-info runnable.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
