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
			// Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album
			// and year as empty strings rather than null.
			activity.removeDialog(3);
			activity.resetTrackInfo();
			activity.title = item.title;
			if (trackInfo != null) {
				activity.artist = trackInfo.artist;
				activity.album = trackInfo.album;
				activity.year = trackInfo.year;
			} else {
				activity.artist = "";
				activity.album = "";
				activity.year = "";
			}
			activity.notes = "";
			activity.description = item.description;
			activity.prepareTrackDialog();
			activity.trackInfoShowing = true;
			activity.refreshTrackViews();
			activity.showDialog(2);
		}
	}
