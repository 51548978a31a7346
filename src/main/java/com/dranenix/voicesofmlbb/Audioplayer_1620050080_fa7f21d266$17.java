package com.dranenix.voicesofmlbb;

/**
 * Fallback that shows the item with only its title and path. Every other field is set to an empty
 * string.
 */
final class Audioplayer_1620050080_fa7f21d266$17 implements Runnable {
    final Audioplayer_1620050080_fa7f21d266 outer;
    final AudioItem audioItem;

    Audioplayer_1620050080_fa7f21d266$17(Audioplayer_1620050080_fa7f21d266 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Unlike the lookup callback, this resets the player before the fields are filled.
        outer.resetPlayer();
        outer.trackTitle = audioItem.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackPath = audioItem.uri;
        outer.updateTrackInfo();
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
