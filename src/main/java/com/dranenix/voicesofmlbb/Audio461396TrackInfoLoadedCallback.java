/*
 * Handles the answer of a track info lookup for the item captured at construction. It closes
 * dialog 3 and calls finishTrackInfoLoad. It then writes the six trackInfo fields on the activity
 * and refreshes the views. Only after that does it set showingTrackInfo, prepare dialog 2 and show
 * it.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the activity's track info fields for one item and then shows dialog 2 in place of dialog
 * 3.
 */
final class Audio461396TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio461396   activity;
    final AudioItem       item;

    Audio461396TrackInfoLoadedCallback(final Audio461396 main, final AudioItem requestItem) {
        this.activity = main;
        this.item = requestItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);

        activity.finishTrackInfoLoad();

        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty. Title and description always come
        // from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every call, whether or not trackInfo is null.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfoViews();

        // Set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
