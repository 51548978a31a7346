/*
 * Fallback Runnable tied to one activity and one AudioItem. It drops dialog 3 and writes the
 * activity's shared trackInfo fields with the item's title and description and empty tags. It then
 * refreshes the views and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1627147575_f2e852dce8ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;

	final Audioplayer_1627147575_f2e852dce8 activity;

	Audioplayer_1627147575_f2e852dce8ShowTrackInfoRunnable(Audioplayer_1627147575_f2e852dce8 audioActivity, AudioItem param) {
		this.activity = audioActivity;
		item = param;
	}

	@Override
	public final void run() {
        activity.removeDialog(3);
        activity.finishTrackInfoLoad();
        // Unlike the track-info callback, this runs before the info fields are filled.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        // Set just before showDialog(2), after the views are refreshed.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
}
