/*
 * Runnable that opens the track info dialog for one item without looked-up metadata: it drops
 * dialog 3, ends the pending load, fills the owner's info fields and sets showingTrackInfo before
 * calling showDialog(2).
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1583010066_3aedb43a4cShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1583010066_3aedb43a4c owner;
    final AudioItem item;

    Audioplayer_1583010066_3aedb43a4cShowTrackInfoRunnable(Audioplayer_1583010066_3aedb43a4c audioplayer_1583010066_3aedb43a4c, AudioItem audioitem) {
        this.owner = audioplayer_1583010066_3aedb43a4c;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        // removeDialog discards the managed dialog 3 instead of only hiding it.
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.uri;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.uri;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
