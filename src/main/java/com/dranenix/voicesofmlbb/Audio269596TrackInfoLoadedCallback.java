/*
 * Handles a finished track-info lookup for one AudioItem on an Audio269596. clearTrackInfo runs
 * first, then the six fields are written from the item and the TrackInfo, with shoutcast always
 * empty. buildTrackInfoDescription runs once they are all set.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the outer track-info fields from the result, then replaces dialog 3 with dialog 2.
 */
final class Audio269596TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio269596 outer;
    final AudioItem item;

    Audio269596TrackInfoLoadedCallback(Audio269596 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);

        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty, but the item's title and
        // description still show.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        // Runs after every field is written. Audio269596ShowTrackInfoRunnable also makes this call
        // after the fields, but it calls refreshTrackInfoView before them instead of after.
        this.outer.buildTrackInfoDescription();

        // The flag is set before the view refresh so the refresh sees track info as shown.
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfoView();
        this.outer.showDialog(2);
    }
}
