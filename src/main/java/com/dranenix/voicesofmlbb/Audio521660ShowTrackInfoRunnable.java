/*
 * Opens dialog 2 on an Audio521660 for the captured item when there is no lookup result. Dialog 3
 * is removed, finishTrackInfoLoad runs, and then prepareTrackInfoDialog. The title and description
 * come from the item and the other four fields become empty strings. The views are then refreshed,
 * and showingTrackInfo is set before showDialog(2).
 */
package com.dranenix.voicesofmlbb;

/**
 * Displays track info taken from the {@link AudioItem} alone.
 */
final class Audio521660ShowTrackInfoRunnable implements Runnable {
    final Audio521660 owner;
    final AudioItem item;

    Audio521660ShowTrackInfoRunnable(Audio521660 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the same fields as the null-info path of Audio521660TrackInfoLoadedCallback, but calls access$4800
        // before filling them instead of after.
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
