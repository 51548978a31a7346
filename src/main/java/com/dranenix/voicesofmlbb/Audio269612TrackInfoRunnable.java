/*
 * Shows the track-info dialog with only what the item itself knows. It closes dialog 3, clears the
 * loading state and refreshes the views. It sets the title and description from the item and
 * blanks artist, album, year and Shoutcast, then prepares and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class Audio269612TrackInfoRunnable implements Runnable {
    final Audio269612 audio;
    final AudioItem item;

    Audio269612TrackInfoRunnable(Audio269612 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoLoading();
        audio.updateTrackInfoViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
