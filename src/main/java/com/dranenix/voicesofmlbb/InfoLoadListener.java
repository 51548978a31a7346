/*
 * Callback for a track info lookup that fills the owner's track info fields, using the result when
 * there is one, and then shows dialog 2. Title and description always come from the AudioItem
 * given at construction, and trackInfoShoutcast is cleared in either case.
 */
package com.dranenix.voicesofmlbb;

final class InfoLoadListener implements TrackInfoCallback {
    final Audio509285                           owner;
    final AudioItem item;

    InfoLoadListener(final Audio509285 audio509285, final AudioItem trackItem) {
        owner = audio509285;
        item = trackItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed and the lookup ended before any field changes. Dialog 2 comes back
        // only after all fields are set.
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            // With no result, artist, album and year are set to empty strings, so values from an
            // earlier lookup do not show for this track.
            owner.trackInfoYear = (owner.trackInfoAlbum = (owner.trackInfoArtist = ""));
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
