/*
 * Handles a finished track-info lookup for one track on an Audio269599. It finishes the load,
 * writes the six fields with shoutcast always empty and refreshes the views, then prepares and
 * shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

/**
	 * TrackInfoCallback to fill in TrackInfo dialog box
	 *
	 */
	final class Audio269599TrackInfoLoadedCallback implements TrackInfoCallback {
		final Audio269599 owner;
		private final AudioItem track;
		
		Audio269599TrackInfoLoadedCallback(Audio269599 owner, AudioItem track) {
			super();
			this.owner = owner;
			this.track = track;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown with the gathered fields.
			owner.removeDialog(3);
			owner.finishTrackInfoLoad();
			
			owner.trackInfoTitle = track.title;
			// A null trackInfo leaves artist, album and year empty. Title and description always
			// come from the track.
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
			owner.trackInfoDescription = track.description;
			
			owner.refreshTrackInfoViews();
			owner.showingTrackInfo = true;
			// Prepared after the fields and the flag are set, which is the reverse of
			// Audio269599ShowTrackInfoRunnable, where preparing comes first.
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
			return;
		}
	}
