/*
 * Runnable tied to one outer screen and one AudioItem. Its run() swaps dialog 3 for dialog 2 after
 * rewriting the screen's shared trackInfo fields, and it takes no TrackInfo at all.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fallback that shows the item with only its title and path. Every other field is set to an empty
 * string.
 */
final class Audioplayer_1620050080_fa7f21d266ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1620050080_fa7f21d266 outer;
    final AudioItem audioItem;

    Audioplayer_1620050080_fa7f21d266ShowTrackInfoRunnable(Audioplayer_1620050080_fa7f21d266 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.finishTrackInfoLoad();
        // Unlike the lookup callback, this prepares the dialog before the fields are filled.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        // The item's uri, not its description, fills trackInfoDescription in this screen.
        outer.trackInfoDescription = audioItem.uri;
        outer.refreshTrackInfoViews();
        // Set after refreshTrackInfoViews and before showDialog(2).
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
