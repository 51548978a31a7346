/*
 * Shows dialog 2 for an item without looked-up data: title and description come from the item, and
 * artist, album, year and the shoutcast field are left blank.
 */
package com.dranenix.voicesofmlbb;

final class ItemPlayRunnable
implements Runnable {
    ItemPlayRunnable(Audio269557 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Unlike ItemInfoCallback, the dialog is prepared before the fields are filled.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoFields();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    private final Audio269557 owner;
    private final AudioItem item;
}
