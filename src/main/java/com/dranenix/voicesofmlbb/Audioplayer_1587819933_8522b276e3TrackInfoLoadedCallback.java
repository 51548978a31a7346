/*
 * Callback that turns a finished track info lookup for one item into dialog 2. It ends the load,
 * copies title and description from the item and artist, album and year from the result, blanks
 * the shoutcast field, refreshes the views and only then prepares and shows the dialog.
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1587819933_8522b276e3TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audioplayer_1587819933_8522b276e3 activity;
    final AudioItem item;
    
    Audioplayer_1587819933_8522b276e3TrackInfoLoadedCallback(final Audioplayer_1587819933_8522b276e3 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoLoad();
        this.activity.trackInfoTitle = this.item.title;
        // Null track info clears artist, album and year so that no values from an earlier track
        // remain.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast value is never read from trackInfo; it is cleared in every case.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.uri;
        this.activity.refreshTrackInfoViews();
        // The flag is set before showDialog so the dialog is seen as requested.
        this.activity.showingTrackInfo = true;
        // prepareTrackInfoDialog comes after the fields and views are updated, so it sees the new
        // track.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
