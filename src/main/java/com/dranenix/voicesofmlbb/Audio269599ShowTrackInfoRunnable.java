/*
 * Finishes the pending track-info load on an Audio269599, swaps dialog 3 for dialog 2 and fills
 * the owner's fields from the track alone.
 */
package com.dranenix.voicesofmlbb;

/**
	 * Runnable to replace TrackInfoCallback to fill TrackInfo dialog box with empty values in its fields
	 *
	 */
	final class Audio269599ShowTrackInfoRunnable implements Runnable {
		/**
		 * The owner whose dialogs and trackInfo fields run() changes.
		 */
		final Audio269599 owner;
		private final AudioItem track;
		
		Audio269599ShowTrackInfoRunnable(Audio269599 owner, AudioItem track) {
			super();
			this.owner = owner;
			this.track = track;
		}
		
		@Override
		public final void run() {
			// Same result as a TrackInfoCallback with no info: only the track's title and
			// description are filled, and every other field is empty.
			owner.removeDialog(3);
			owner.finishTrackInfoLoad();
			
			// Unlike Audio269599TrackInfoLoadedCallback, this call comes before the fields are set.
			owner.prepareTrackInfoDialog();

			owner.trackInfoTitle = track.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = track.description;
			// Runs after the six fields are set. showingTrackInfo is then raised before
			// showDialog(2).
			owner.refreshTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
			return;
		}
	}
