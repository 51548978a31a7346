/*
 * Shows dialog 2 on an Audio509284 with only the captured item's title and description, and sets
 * artist, album, year and shoutcast to empty strings. prepareTrackInfoDialog runs before the
 * fields are written, and refreshTrackInfoViews runs after.
 */
package com.dranenix.voicesofmlbb;

final class Audio509284ShowTrackInfoRunnable implements Runnable {
    final Audio509284 outer;
    final AudioItem item;

    Audio509284ShowTrackInfoRunnable(Audio509284 owner, AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.finishTrackInfoLoad();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
