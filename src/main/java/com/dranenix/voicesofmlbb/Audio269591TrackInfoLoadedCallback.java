/*
 * Handles a finished track-info lookup for one AudioItem on an Audio269591, writing trackTitle
 * through trackDescription and then showing dialog 2. The item supplies the title and description,
 * and the TrackInfo supplies artist, album and year. trackShoutcast is always set to an empty
 * string.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the track info fields, with empty strings when no info came back, then shows dialog 2.
 */
final class Audio269591TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio269591 trackList;
    final AudioItem trackItem;

    Audio269591TrackInfoLoadedCallback(Audio269591 trackList, AudioItem trackItem) {
        this.trackList = trackList;
        this.trackItem = trackItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the pending request released before dialog 2 is shown.
        trackList.removeDialog(3);
        trackList.releaseTrackInfoRequest();
        trackList.trackTitle = this.trackItem.title;
        if (trackInfo != null) {
            trackList.trackArtist = trackInfo.artist;
            trackList.trackAlbum = trackInfo.album;
            trackList.trackYear = trackInfo.year;
        } else {
            trackList.trackArtist = "";
            trackList.trackAlbum = "";
            trackList.trackYear = "";
        }
        trackList.trackShoutcast = "";
        trackList.trackDescription = this.trackItem.description;
        // refreshTrackInfo reads the fields just written. showingTrackInfo is then set before
        // prepareTrackInfoDialog and showDialog(2) run.
        trackList.refreshTrackInfo();
        trackList.showingTrackInfo = true;
        trackList.prepareTrackInfoDialog();
        trackList.showDialog(2);
    }
}
