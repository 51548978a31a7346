/*
 * Callback that fills the activity's track info fields from a TrackInfo lookup plus the item's own
 * title and description, then shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

//notifies the current activity when track info is ready
final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio269563 activity;
    final AudioItem now;

    TrackInfoReadyCallback(final Audio269563 activity, final AudioItem now){
        this.activity = activity;
        this.now = now;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = now.title;
        // A null trackInfo still shows the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null){
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = now.description;
        activity.fillTrackInfoFields();
        activity.showingTrackInfo = true;
        // Unlike ShowEmptyTrackInfoRunnable, this callback runs prepareTrackInfoDialog after the
        // fields are filled rather than before.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
