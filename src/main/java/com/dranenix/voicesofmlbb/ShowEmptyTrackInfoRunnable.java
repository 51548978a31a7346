/*
 * Runnable that fills the activity's track info fields from the item's title and description
 * alone, then opens dialog 2 for it.
 */
package com.dranenix.voicesofmlbb;

// shows the track info dialog with only the item's title and description
final class ShowEmptyTrackInfoRunnable implements Runnable {
    final Audio269563 activity;
    final AudioItem item;

    ShowEmptyTrackInfoRunnable(final Audio269563 activity, final AudioItem item){
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the old fields are cleared before the new values are set;
        // fillTrackInfoFields must run after the assignments in order to show them.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.fillTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
