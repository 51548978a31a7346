package com.dranenix.voicesofmlbb;

/**
 * Fills the activity's track info fields for one item and then shows dialog 2 in place of dialog
 * 3.
 */
final class Audio461396$16 implements TrackInfoCallback {
    final Audio461396   activity;
    final AudioItem       item;

    Audio461396$16(final Audio461396 main, final AudioItem requestItem) {
        this.activity = main;
        this.item = requestItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);

        Audio461396.access$4600(activity);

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
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio461396.access$4400(activity);

        // Set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        Audio461396.access$4800(activity);
        activity.showDialog(2);
    }
}
