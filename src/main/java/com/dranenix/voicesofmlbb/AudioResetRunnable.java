/*
 * Shows the track info dialog for an item without lookup data: removes dialog 3, takes title and
 * description from the item, blanks the other fields, refreshes the views and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class AudioResetRunnable implements Runnable {
    AudioResetRunnable(Audio549284 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
            owner.removeDialog(3);
            owner.finishTrackInfoLoad();

            // Unlike AudioInfoListener, this prepares the dialog before the fields are set and the
            // views refreshed.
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
    private final Audio549284 owner;
    private final AudioItem item;
}
