/*
 * Runnable that shows dialog 2 for one item without metadata. It clears dialog 3, ends the load
 * and prepares the dialog first. It then writes the item's title and description and blanks the
 * other fields before refreshing and raising the flag.
 */
package com.dranenix.voicesofmlbb;

final class Audio269617ShowTrackInfoRunnable implements Runnable {
    final Audio269617 audio;
    final AudioItem item;

    Audio269617ShowTrackInfoRunnable(Audio269617 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same as the null-metadata path of the listener, except the fragment opens before the
        // fields are filled.
        audio.removeDialog(3);
        audio.finishTrackInfoLoad();
        audio.prepareTrackInfoDialog();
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
