/*
 * Fills the activity's track info fields from the AudioItem alone, taking title and description
 * from it and blanking artist, album, year and shoutcast, then prepares the dialog, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

	final class Audio461400ShowInfoRunnable implements Runnable {
		
		private final Audio461400 activity;
		private final AudioItem item;
		
		Audio461400ShowInfoRunnable(final Audio461400 pThis, final AudioItem a) {
			activity = pThis;
			item = a;
		}
		
		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.finishTrackInfoLoad();
			activity.refreshTrackInfoViews();
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.prepareTrackInfoDialog();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}
