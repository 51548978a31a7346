/*
 * Opens dialog 2 on an Audio461399 using only the captured item's title and description, and sets
 * artist, album, year and shoutcast to empty strings. This owner's flag is named trackInfoShowing,
 * not showingTrackInfo. It is set to true after refreshTrackInfoViews and before showDialog(2).
 */
package com.dranenix.voicesofmlbb;

final class Audio461399ShowTrackInfoRunnable implements Runnable {
    final Audio461399 outer;
    final AudioItem item;

    Audio461399ShowTrackInfoRunnable(Audio461399 audio461399, AudioItem audioItem) {
        outer = audio461399;
        item = audioItem;
    }

    @Override
    public final void run() {
            outer.removeDialog(3);
            outer.finishTrackInfoLoad();
            // Saved right after the reset, before the fields below are filled, so the stored state
            // holds the reset values.
            outer.prepareTrackInfoDialog();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.refreshTrackInfoViews();
            outer.trackInfoShowing = true;
            outer.showDialog(2);
    }
}
