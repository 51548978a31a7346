package com.dranenix.voicesofmlbb;

/**
 * Fills the activity's track info fields from the details, then swaps dialog 3 for dialog 2.
 */
final class Audio453869$16 implements TrackInfoListener {
    final Audio453869 activity;
    final AudioItem item;

    Audio453869$16(final Audio453869 listener, final AudioItem item) {
        this.activity = listener;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo details) {
        activity.removeDialog(3);

        // refresh track info
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // Null details leave artist, album and year as empty strings rather than null.
        if (details != null) {
            activity.trackInfoArtist = details.artist;
            activity.trackInfoAlbum = details.album;
            activity.trackInfoYear = details.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoView();

        // Set before prepareTrackInfo and showDialog run.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfo();
        activity.showDialog(2);
    }
}
