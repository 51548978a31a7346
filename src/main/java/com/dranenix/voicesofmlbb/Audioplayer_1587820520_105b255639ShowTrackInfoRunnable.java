/*
 * Opens dialog 2 for one item when no metadata is available: the pending load is ended and the
 * dialog prepared before the item's title and uri are stored and the four metadata fields blanked.
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1587820520_105b255639ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1587820520_105b255639 player;
    final AudioItem item;
    
    Audioplayer_1587820520_105b255639ShowTrackInfoRunnable(Audioplayer_1587820520_105b255639 audioplayer_1587820520_105b, AudioItem audioitem) {
        player = audioplayer_1587820520_105b;
        item = audioitem;
    }
    
    /**
     * Shows dialog 2 with only title and file name, the same as a null result in the track info
     * callback.
     */
    @Override
    public final void run() {
        // Dialog 3 is discarded first so it is not left open behind dialog 2.
        player.removeDialog(3);
        player.finishTrackInfoLoad();
        player.prepareTrackInfoDialog();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.uri;
        player.refreshTrackInfoViews();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
