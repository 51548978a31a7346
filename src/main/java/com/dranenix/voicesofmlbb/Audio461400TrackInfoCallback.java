/*
 * Handles a TrackInfo lookup result for an AudioItem: removes dialog 3, takes title and
 * description from the item and artist, album and year from the result, then prepares and shows
 * dialog 2.
 */
package com.dranenix.voicesofmlbb;

	final class Audio461400TrackInfoCallback implements TrackInfoCallback {
		
		private final Audio461400 activity;
		private final AudioItem item;
		
		Audio461400TrackInfoCallback(final Audio461400 pThis, final AudioItem a) {
			activity = pThis;
			item = a;
		}
		
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			activity.removeDialog(3);
			activity.finishTrackInfoLoad();
			activity.trackInfoTitle = item.title;
			// A null result still opens the dialog, with artist, album and year shown as empty
			// strings.
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.prepareTrackInfoDialog();
			activity.showingTrackInfo = true;
			activity.refreshTrackInfoViews();
			activity.showDialog(2);
		}
	}
