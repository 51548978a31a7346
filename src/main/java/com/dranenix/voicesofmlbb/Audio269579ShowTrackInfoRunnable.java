/*
 * Runnable for Audio269579 that shows dialog 2 without a lookup result: it removes dialog 3 and
 * the other visible dialogs, calls showArtInfo, writes the item's title and description into the
 * track fields with the rest blank, then calls showTrackDetailsWhenPrepared and sets
 * showingTrackInfo before showDialog(2).
 */
package com.dranenix.voicesofmlbb;

/** Shows the track info dialog without extra track details */
final class Audio269579ShowTrackInfoRunnable implements Runnable {
	final Audio269579 activity;
	final AudioItem audioItem;
	
    Audio269579ShowTrackInfoRunnable(Audio269579 audio, AudioItem item) {
        activity = audio;
        audioItem = item;
    }

    @Override
	public final void run() {
        // Same sequence as the callback in Audio269579TrackInfoLoadedCallback, but with every detail blank and
        // showArtInfo called before the fields are set.
        activity.removeDialog(3);
        activity.removeVisibleDialogs();
        activity.showArtInfo();
        activity.trackTitle  = audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum  = "";
        activity.trackYear   = "";
        activity.trackShoutcast = "";
        activity.trackDescription = audioItem.description;
        activity.showTrackDetailsWhenPrepared();
        activity.showingTrackInfo = true;
		activity.showDialog(2);
    }
}
