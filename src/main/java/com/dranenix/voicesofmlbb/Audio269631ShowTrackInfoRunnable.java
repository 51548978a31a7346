/*
 * Opens Audio269631's dialog 2 for an AudioItem without using looked-up track info. The steps run
 * in order: finishTrackInfoLoad, prepareTrackInfoDialog, the field writes, refreshTrackInfoViews,
 * then showDialog(2).
 */
package com.dranenix.voicesofmlbb;

final class Audio269631ShowTrackInfoRunnable implements Runnable {

    final Audio269631 audio;
    final AudioItem item;

    Audio269631ShowTrackInfoRunnable(Audio269631 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description; every looked-up field is left
        // empty.
        audio.removeDialog(3);
        audio.finishTrackInfoLoad();
        // Here the dialog is prepared before any field is written, while
        // Audio269631TrackInfoLoadedCallback prepares it after refreshTrackInfoViews.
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
