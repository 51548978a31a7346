package com.dranenix.voicesofmlbb;

/**
 * Shows the track info without any downloaded details.
 */
final class Audio453869$17 implements Runnable {
    final Audio453869 activity;
    final AudioItem item;

    Audio453869$17(final Audio453869 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        // refresh track info
        activity.resetTrackInfo();
        // Unlike the details callback, prepareTrackInfo runs here before the fields are filled and
        // before showingTrackInfo is set.
        activity.prepareTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoView();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
