/*
 * Runnable that shows dialog 2 in Audio617807 from an AudioItem alone, after removing dialog 3 and
 * calling finishTrackInfoLoad.
 */
package com.dranenix.voicesofmlbb;

final class Audio617807ShowTrackInfoRunnable
        implements Runnable {

    Audio617807ShowTrackInfoRunnable(Audio617807 audio617807, AudioItem audioitem) {
        owner = audio617807;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This shows only title and description and blanks every other field. Unlike the callback
        // path, it prepares the dialog before filling the fields.
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Called after all six fields are written, so the views show title and description from
        // this item and blanks elsewhere; showingTrackInfo follows, then showDialog(2).
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio617807 owner;
    final AudioItem item;

}
