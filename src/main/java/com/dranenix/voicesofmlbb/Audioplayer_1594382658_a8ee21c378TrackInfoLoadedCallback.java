/*
 * Handles a finished track info lookup for the item captured at construction; the result may be
 * null, in which case dialog 2 still opens with only the item's title and uri.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the activity's track fields from the item and the looked-up info, then marks them
 * available and shows dialog 2.
 */
final class Audioplayer_1594382658_a8ee21c378TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1594382658_a8ee21c378 owner;

    Audioplayer_1594382658_a8ee21c378TrackInfoLoadedCallback(final Audioplayer_1594382658_a8ee21c378 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo_) 
    {
        // Removing dialog 3 first means it is rebuilt, not reused, if shown again.
        owner.removeDialog(3);

        owner.finishTrackInfoLoad();

        owner.trackInfoTitle = item.title;

        if (trackInfo_ != null) {
            owner.trackInfoYear = trackInfo_.year;
            owner.trackInfoArtist = trackInfo_.artist;
            owner.trackInfoAlbum = trackInfo_.album;
        } else {
            // Without info the track fields are cleared to empty strings, so nothing from an
            // earlier track remains.
            owner.trackInfoYear = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
        }

        // The shoutcast field is blanked on both branches, since the result never supplies it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.uri;

        owner.refreshTrackInfoViews();

        // Set only after every track field has been assigned.
        owner.showingTrackInfo = true;

        // The dialog is prepared after the views are refreshed and the flag set, then shown.
        owner.prepareTrackInfoDialog();

        owner.showDialog(2);
    }
}
