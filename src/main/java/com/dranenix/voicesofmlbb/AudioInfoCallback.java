/*
 * Fills the activity's track-info fields from a TrackInfo lookup and uses empty artist, album and
 * year when the lookup returns null; it then redraws the views and swaps dialog 3 for dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class AudioInfoCallback implements TrackInfoCallback {
	final Audio269632 audio;
	final AudioItem item;
	
	AudioInfoCallback(final Audio269632 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.finishTrackInfoLoad();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The fields are set before this call and before prepareTrackInfoDialog, so the dialog
		// shows the new values.
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();

		audio.showDialog(2);
	}
}
