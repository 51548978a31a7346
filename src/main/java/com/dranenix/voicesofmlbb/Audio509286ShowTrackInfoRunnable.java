/*
 * Opens dialog 2 on an Audio509286 for the captured currentTrack without a TrackInfo. Title and
 * description are copied from currentTrack, and the other four fields are emptied.
 * refreshTrackInfoViews runs after all six are set, and showingTrackInfo is set to true just
 * before showDialog(2).
 */
package com.dranenix.voicesofmlbb;

final class Audio509286ShowTrackInfoRunnable implements Runnable {
    final AudioItem currentTrack;
    final Audio509286 audio ;
    Audio509286ShowTrackInfoRunnable(Audio509286 audio, AudioItem currentTrack) {
        this.audio = audio ;
        this.currentTrack = currentTrack;
    }

    @Override
    public final void run() {
        // Same result as the callback without a lookup: only the title and description are filled.
        // Here prepareTrackInfoDialog runs before the fields are set.
        audio.removeDialog(3) ;
        audio.finishTrackInfoLoad();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = currentTrack.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = currentTrack.description;
        audio.refreshTrackInfoViews() ;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
