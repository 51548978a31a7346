/*
 * Completes an Audio509286 track info lookup for the captured currentTrack and opens dialog 2.
 * After removing dialog 3 and calling finishTrackInfoLoad, it writes the six trackInfo fields. It
 * then refreshes the views, sets showingTrackInfo, and calls prepareTrackInfoDialog before
 * showDialog(2).
 */
package com.dranenix.voicesofmlbb;

final class Audio509286TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio509286 audio ;
    final AudioItem currentTrack;
    
    Audio509286TrackInfoLoadedCallback(Audio509286 audio, AudioItem currentTrack) {
        this.audio = audio ;
        this.currentTrack = currentTrack;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Title and description always come from the track captured when this callback was
        // created. A null trackInfo blanks the artist, album and year.
        audio.removeDialog(3) ;
        audio.finishTrackInfoLoad();
        audio.trackInfoTitle = currentTrack.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Emptied whether or not trackInfo was given, since neither TrackInfo nor currentTrack
        // supplies a value here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = currentTrack.description;
        // The view is filled and showingTrackInfo is set before showDialog(2), so the dialog opens
        // with current values.
        audio.refreshTrackInfoViews() ;
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog() ;
        audio.showDialog(2) ;
        
    }
}
