/*
 * Fallback that opens dialog 2 on an Audio509280 for one item without any TrackInfo. It calls
 * prepareTrackInfoDialog before writing any field. It then sets the title and description from the
 * item, empties the other four fields, refreshes the views, and sets showingTrackInfo before
 * showDialog(2).
 */
package com.dranenix.voicesofmlbb;

final class Audio509280ShowTrackInfoRunnable implements Runnable {

    final Audio509280 audio;
    final AudioItem item;


    Audio509280ShowTrackInfoRunnable(Audio509280 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void run() {
        // The same steps as the track-information callback, but using only the playlist's own
        // title and description.
        audio.removeDialog(3);
        audio.finishTrackInfoLoad();
        audio.prepareTrackInfoDialog();

        // Fall back to the information set for the item on the playlist.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
