/*
 * Success path of a track-info lookup for one item. It removes dialog 3, calls
 * finishTrackInfoLoad, then writes the trackInfo fields: title and description from the captured
 * item, artist, album and year from the details, and shoutcast always empty. Only after
 * refreshTrackInfoViews does it set showingTrackInfo, call prepareTrackInfoDialog and open dialog
 * 2.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the activity's track info fields from the details, then swaps dialog 3 for dialog 2.
 */
final class Audio453869TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio453869 activity;
    final AudioItem item;

    Audio453869TrackInfoLoadedCallback(final Audio453869 listener, final AudioItem item) {
        this.activity = listener;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo details) {
        activity.removeDialog(3);

        // refresh track info
        activity.finishTrackInfoLoad();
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
        // The description comes from the item, not from the lookup, so it is the same whether or
        // not details arrived.
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();

        // Set before prepareTrackInfoDialog and showDialog run.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
