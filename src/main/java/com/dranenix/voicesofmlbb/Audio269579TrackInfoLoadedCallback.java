/*
 * TrackInfoCallback for Audio269579: after clearing dialogs it takes title and description from
 * the item and artist, album and year from the result, and blanks shoutcast. It then calls
 * showTrackDetailsWhenPrepared, sets showingTrackInfo and calls showArtInfo before showDialog(2).
 */
package com.dranenix.voicesofmlbb;

/** Shows the track info dialog once the track details have been fetched */
final class Audio269579TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio269579 activity;
	final AudioItem audioItem;
	
    Audio269579TrackInfoLoadedCallback(Audio269579 audio, AudioItem item) {
        activity = audio;
        audioItem = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 and other visible dialogs are cleared before dialog 2 is shown at the end.
        activity.removeDialog(3);
        activity.removeVisibleDialogs();
        activity.trackTitle = audioItem.title;
        // A null trackInfo still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum  = trackInfo.album;
            activity.trackYear   = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum  = "";
            activity.trackYear   = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = audioItem.description;
        activity.showTrackDetailsWhenPrepared();
        activity.showingTrackInfo = true;
        // Here showArtInfo comes after the fields are set, while the show runnable calls it before
        // setting them.
        activity.showArtInfo();
		activity.showDialog(2);
    }
}
