package com.dranenix.voicesofmlbb;

/**
 * Fills the track details for one audio item from a metadata lookup, then shows dialog 2.
 */
final class Audioplayer_1620050080_fa7f21d266$16 implements TrackInfoCallback {
    final Audioplayer_1620050080_fa7f21d266 outer;
    final AudioItem audioItem;

    Audioplayer_1620050080_fa7f21d266$16(Audioplayer_1620050080_fa7f21d266 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo audioTrackInfo) {
        outer.removeDialog(3);
        // Cleared before the fields below are set, so the new values are not overwritten.
        outer.clearTrackInfo();
        // Title and path always come from the audio item. Artist, album and year come from the
        // lookup, or are empty strings when it returned null.
        outer.trackTitle = audioItem.title;
        if (audioTrackInfo != null) {
            outer.trackArtist = audioTrackInfo.artist;
            outer.trackAlbum = audioTrackInfo.album;
            outer.trackYear = audioTrackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackPath = audioItem.uri;
        outer.updateTrackInfo();
        // The flag is set only after updateTrackInfo, and resetPlayer runs once the details are in
        // place.
        outer.trackInfoLoaded = true;
        outer.resetPlayer();
        outer.showDialog(2);
    }
}
