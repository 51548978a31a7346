/*
 * Callback for a finished track-info lookup on one item. It removes dialog 3 and ends the load. It
 * takes title and description from the item and artist, album and year from the TrackInfo when
 * there is one. It then refreshes the views, raises showingTrackInfo, and prepares and shows
 * dialog 2.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the track-info fields from the item and the returned TrackInfo, then shows dialog 2.
 */
final class Audio269614TrackInfoLoadedCallback implements TrackInfoCallback {
    /**
     * Captured at construction, so onTrackInfo always reads this item and not whatever the owner
     * holds later.
     */
    final AudioItem audioItem;
    final Audio269614 owner;

    Audio269614TrackInfoLoadedCallback(Audio269614 audio269614, AudioItem audioitem)
    {
        this.owner = audio269614;
        this.audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.trackInfoTitle = audioItem.title;
        // A null TrackInfo blanks artist, album and year. Title and description always come from
        // the audio item.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared for these items.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Comes after the fields are written here, the reverse of the order in
        // Audio269614ShowTrackInfoRunnable.
        owner.prepareTrackInfoDialog();
        // All fields are set first so the dialog shows this item's values.
        owner.showDialog(2);
    }
}
