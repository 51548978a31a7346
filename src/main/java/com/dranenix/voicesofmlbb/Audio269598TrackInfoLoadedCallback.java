/*
 * Handles a finished track-info lookup for one AudioItem on an Audio269598. resetTrackInfo runs
 * first and the six fields are written, with shoutcast always empty. Then applyTrackInfo runs,
 * showingTrackInfo is set and updateTrackInfoState runs, in that order, before dialog 2 appears.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the owner's track info fields from the item and the fetched info, then replaces dialog 3
 * with dialog 2.
 */
final class Audio269598TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio269598 owner;
    final AudioItem audioItem;

    Audio269598TrackInfoLoadedCallback(Audio269598 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = audioItem.title;
        // A null TrackInfo leaves artist, album and year blank; title and description always come
        // from the AudioItem.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        // Comes after every field assignment, so it sees this track's values.
        owner.applyTrackInfo();
        // Set before updateTrackInfoState, so that call runs with the flag already true.
        owner.showingTrackInfo = true;
        owner.updateTrackInfoState();
        owner.showDialog(2);
    }
}
