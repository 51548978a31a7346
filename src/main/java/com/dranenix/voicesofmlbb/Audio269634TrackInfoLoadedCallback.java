/*
 * Moves Audio269634 from dialog 3 to dialog 2 once a track-info lookup for the stored track ends.
 * Title and description always come from the track, and shoutcast is always blanked. Artist, album
 * and year come from trackInfo when it is non-null.
 */
package com.dranenix.voicesofmlbb;

final class Audio269634TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final Audio269634 activity;
    final AudioItem track;
    
    
    
    Audio269634TrackInfoLoadedCallback(Audio269634 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }
    
    
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 opens. When no info was found, empty strings replace
        // the previous track's artist, album and year so they are not shown again.
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoLoad();
        this.activity.trackInfoTitle = this.track.title;
        if (trackInfo != null) {
            // Copied as is, so a non-null trackInfo with a null album stores null, not an empty
            // string.
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        this.activity.refreshTrackInfoViews();
        // Set before showDialog so the flag is already true while dialog 2 is being built.
        this.activity.showingTrackInfo = true;
        // Prepared after refreshTrackInfoViews here, whereas Audio269634ShowTrackInfoRunnable
        // prepares the dialog before writing any field.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
