/*
 * Fallback runnable for one item: it discards dialog 3, ends the pending load, prepares dialog 2,
 * writes the item's title and uri with artist, album, year and shoutcast blanked, refreshes the
 * views and shows the dialog.
 */
package com.dranenix.voicesofmlbb;

/**
 * The info dialog still opens, with only title and URL filled and the other fields blank.
 */
final class Audioplayer_1594382920_8d494c0641ShowTrackInfoRunnable implements Runnable {

    Audioplayer_1594382920_8d494c0641ShowTrackInfoRunnable(Audioplayer_1594382920_8d494c0641 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;

    }

    /**
     * Declared after the constructor, these fields are still final and set exactly once there.
     */
    final AudioItem item;
    final Audioplayer_1594382920_8d494c0641 player;

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Unlike the metadata path, prepareTrackInfoDialog runs here before the info fields are set.
        this.player.finishTrackInfoLoad();
        this.player.prepareTrackInfoDialog();

        // show info dialog anyway, without metadata
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.uri;
        this.player.refreshTrackInfoViews();
        // The flag is raised just before showDialog(2).
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
