/*
 * Shows track info for one AudioItem on an Audio269602 with no fetched data. After resetTrackInfo
 * it fills the fields from the item, leaves the rest empty, and replaces dialog 3 with dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class Audio269602ShowTrackInfoRunnable implements Runnable {
    final Audio269602 owner;
    final AudioItem item;

    Audio269602ShowTrackInfoRunnable(Audio269602 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Same fields as the callback with no track info, but here the dialog is prepared before
        // the fields are set.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs after all six fields are written, so it shows this item's values.
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
