/*
 * Opens dialog 2 for one item without lookup data. It removes dialog 3 and calls
 * finishTrackInfoLoad and prepareTrackInfoDialog first. It then writes the fields, refreshes the
 * views and sets showingTrackInfo right before showDialog(2). The callback class calls
 * prepareTrackInfoDialog after the fields instead.
 */
package com.dranenix.voicesofmlbb;

final class Audio454032ShowTrackInfoRunnable implements Runnable {
    final Audio454032 owner;
    final AudioItem item;

    Audio454032ShowTrackInfoRunnable(Audio454032 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    /**
     * This is the path with no track info: the same dialog as the callback, with only title and
     * description filled and all other fields empty.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoLoad();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
