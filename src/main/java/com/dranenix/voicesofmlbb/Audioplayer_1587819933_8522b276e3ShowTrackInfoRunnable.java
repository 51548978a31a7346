/*
 * Opens the info dialog for one item when no metadata is used: it closes dialog 3, ends the load,
 * prepares the dialog, then sets title and description from the item and blanks the other four
 * fields before showDialog(2).
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1587819933_8522b276e3ShowTrackInfoRunnable implements Runnable
{
    final Audioplayer_1587819933_8522b276e3 activity;
    final AudioItem item;
    
    Audioplayer_1587819933_8522b276e3ShowTrackInfoRunnable(final Audioplayer_1587819933_8522b276e3 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoLoad();
        // prepareTrackInfoDialog runs here before the fields change, the reverse of the callback's
        // order.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.uri;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
