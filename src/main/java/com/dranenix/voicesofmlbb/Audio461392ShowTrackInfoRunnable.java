/*
 * Opens dialog 2 for one item without lookup data. Title and description come from the item, and
 * the other four fields become empty strings. Views are refreshed after every field is set, and
 * showingTrackInfo is set right before showDialog(2).
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows the track info dialog for an item without any extra info.
 */
final class Audio461392ShowTrackInfoRunnable implements Runnable {

    Audio461392ShowTrackInfoRunnable(Audio461392 param, AudioItem item) {
        this.owner = param;
        this.item = item;
    }

    @Override
    public final void run() {
        // This matches the info callback with null info, except that prepareTrackInfoDialog runs before the
        // fields are filled rather than after.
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

    /**
     * Assigned in the constructor and read by run; neither field is reassigned.
     */
    final Audio461392 owner;
    final AudioItem item;
}
