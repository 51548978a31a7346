/*
 * Shows Audio269629's dialog 2 for an AudioItem without any looked-up data. It removes dialog 3,
 * finishes the load and prepares the dialog. It then copies title and description from the item
 * and sets artist, album, year and shoutcast to empty strings.
 */
package com.dranenix.voicesofmlbb;

final class Audio269629ShowTrackInfoRunnable implements Runnable {
    final Audio269629 owner;
    final AudioItem item;

    Audio269629ShowTrackInfoRunnable(Audio269629 audio269629, AudioItem audioitem) {
        this.owner = audio269629;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
