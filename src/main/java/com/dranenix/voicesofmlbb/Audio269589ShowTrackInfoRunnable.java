/*
 * Runs on the owner to swap dialog 3 for dialog 2, filling the six trackInfo fields from the item
 * alone and setting artist, album, year and shoutcast to empty strings. The result matches
 * Audio269589TrackInfoLoadedCallback given a null result, apart from when prepareTrackInfoDialog
 * runs.
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows dialog 2 with only the item's title and description. Every looked-up field stays empty.
 */
final class Audio269589ShowTrackInfoRunnable implements Runnable {
    final Audio269589 audio;
    final AudioItem item;

    Audio269589ShowTrackInfoRunnable(Audio269589 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // Runs before the fields are set and before showingTrackInfo is true. The callback in
        // Audio269589TrackInfoLoadedCallback runs it after both.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Runs after all six fields are written, so it reads this item's values.
        this.audio.refreshTrackInfoView();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
