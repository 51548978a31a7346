package com.dranenix.voicesofmlbb;

/**
 * Fills the track info fields, with empty strings when no info came back, then shows dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio269591 trackList;
    final AudioItem trackItem;

    TrackInfoLoadedCallback(Audio269591 trackList, AudioItem trackItem) {
        this.trackList = trackList;
        this.trackItem = trackItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed and the pending request released before dialog 2 is shown.
        trackList.removeDialog(3);
        trackList.releaseTrackInfoRequest();
        trackList.trackInfoTitle = this.trackItem.title;
        if (trackInfo != null) {
            trackList.trackInfoArtist = trackInfo.artist;
            trackList.trackInfoAlbum = trackInfo.album;
            trackList.trackInfoGenre = trackInfo.genre;
        } else {
            trackList.trackInfoArtist = "";
            trackList.trackInfoAlbum = "";
            trackList.trackInfoGenre = "";
        }
        trackList.trackInfoComment = "";
        trackList.trackInfoLocation = this.trackItem.location;
        trackList.refreshTrackInfo();
        trackList.trackInfoShown = true;
        trackList.prepareTrackInfoDialog();
        trackList.showDialog(2);
    }
}
