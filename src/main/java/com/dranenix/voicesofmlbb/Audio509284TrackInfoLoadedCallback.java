/*
 * Applies a TrackInfo for the captured item to an Audio509284 and opens dialog 2. Dialog 3 is
 * removed and finishTrackInfoLoad runs first. Title and description always come from the item, and
 * shoutcast is always empty. Then the views are refreshed, showingTrackInfo is set, and
 * prepareTrackInfoDialog and showDialog(2) are called.
 */
package com.dranenix.voicesofmlbb;

final class Audio509284TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio509284 outer;
    final AudioItem item;

    Audio509284TrackInfoLoadedCallback(Audio509284 owner, AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    /**
     * All track-info fields are filled before showDialog(2), so the dialog is built from this
     * item's data.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.finishTrackInfoLoad();
        outer.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked, so values left from an earlier
        // item are not shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Emptied on both branches of the null check.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
