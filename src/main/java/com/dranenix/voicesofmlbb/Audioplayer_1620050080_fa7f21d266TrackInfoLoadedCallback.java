/*
 * Callback tied to one outer screen and one AudioItem, run when a metadata lookup ends with a
 * TrackInfo or null. It drops dialog 3, calls finishTrackInfoLoad, rewrites all six trackInfo
 * fields and refreshes the views. It then sets showingTrackInfo and only after that prepares and
 * shows dialog 2. This screen's ShowTrackInfoRunnable follows the same path but prepares dialog 2
 * before the fields are written.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the track details for one audio item from a metadata lookup, then shows dialog 2.
 */
final class Audioplayer_1620050080_fa7f21d266TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1620050080_fa7f21d266 outer;
    final AudioItem audioItem;

    Audioplayer_1620050080_fa7f21d266TrackInfoLoadedCallback(Audioplayer_1620050080_fa7f21d266 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo audioTrackInfo) {
        outer.removeDialog(3);
        // Cleared before the fields below are set, so the new values are not overwritten.
        outer.finishTrackInfoLoad();
        // Title and path always come from the audio item. Artist, album and year come from the
        // lookup, or are empty strings when it returned null.
        outer.trackInfoTitle = audioItem.title;
        if (audioTrackInfo != null) {
            outer.trackInfoArtist = audioTrackInfo.artist;
            outer.trackInfoAlbum = audioTrackInfo.album;
            outer.trackInfoYear = audioTrackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is blank whichever branch ran.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.uri;
        outer.refreshTrackInfoViews();
        // The flag is set only after refreshTrackInfoViews, and prepareTrackInfoDialog runs once
        // the details are in place.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
