/*
 * Completes a lookup for the item captured at construction: the pending load is ended, title and
 * uri are copied from the item, year, artist and album from trackInfo when present, and the views
 * are refreshed before showingTrackInfo is set and dialog 2 is prepared and shown.
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows the track info dialog for an audio item once its track info arrives.
 */
final class Audioplayer_1614425494_c7a038fa18TrackInfoLoadedCallback implements TrackInfoCallback {

	/**
	 * Initializes a new instance of the
	 * Audioplayer_1614425494_c7a038fa18TrackInfoLoadedCallback class.
	 * 
	 * @param audioplayer
	 *            the Audioplayer object used in the track info callback
	 * @param audio
	 *            the AudioItem used in the track info callback
	 */
	Audioplayer_1614425494_c7a038fa18TrackInfoLoadedCallback(Audioplayer_1614425494_c7a038fa18 audioplayer,
			AudioItem audio) {
		audioPlayer = audioplayer;
		item = audio;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so both are never on screen together.
		audioPlayer.removeDialog(3);
		// The load is ended before any field is written.
		audioPlayer.finishTrackInfoLoad();
		
		// Display track info
		audioPlayer.trackInfoTitle = item.title;
		
		// A null trackInfo still opens the dialog. The metadata fields are blanked so values from
		// an earlier item are not shown.
		if (trackInfo != null) {
			audioPlayer.trackInfoYear = trackInfo.year;
			audioPlayer.trackInfoArtist = trackInfo.artist;
			audioPlayer.trackInfoAlbum = trackInfo.album;
		} else {
			audioPlayer.trackInfoYear = "";
			audioPlayer.trackInfoArtist = "";
			audioPlayer.trackInfoAlbum = "";
		}
		
		// The comment field is always cleared here, whatever trackInfo holds.
		audioPlayer.trackInfoShoutcast = "";
		// The description always holds the item's uri, never a trackInfo value.
		audioPlayer.trackInfoDescription = item.uri;
		audioPlayer.refreshTrackInfoViews();
		audioPlayer.showingTrackInfo = true;		
		// Preparation comes after the views are refreshed and the flag set.
		audioPlayer.prepareTrackInfoDialog();
		audioPlayer.showDialog(2);
	}

	final Audioplayer_1614425494_c7a038fa18 audioPlayer;

	final AudioItem item;

}
