/*
 * Receives a track-info lookup result for one AudioItem and turns it into dialog 2 on the owner.
 * Title and description always come from the item. Artist, album and year come from the result, or
 * are empty strings when the result is null.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the track-info fields from the lookup result, then replaces dialog 3 with dialog 2.
 */
final class Audio269589TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio269589 audio;
    final AudioItem item;

    Audio269589TrackInfoLoadedCallback(Audio269589 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always cleared, whatever the lookup returned.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Runs once every field is set. showingTrackInfo and prepareTrackInfoDialog follow, which
        // is the reverse of the order in Audio269589ShowTrackInfoRunnable.
        this.audio.refreshTrackInfoView();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
