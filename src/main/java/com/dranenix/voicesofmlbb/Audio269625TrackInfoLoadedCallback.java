/*
 * Callback that completes a lookup for one item on Audio269625. It removes dialog 3, ends the
 * load, and fills the trackInfo fields from the item and the TrackInfo. It then refreshes the
 * views, raises trackInfoShowing, and prepares and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the track info fields with the received info and shows the track
 * info dialog.
 */
final class Audio269625TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio269625 owner;
    /**
     * Fixed at construction; title and description are always read from it, never from the
     * TrackInfo.
     */
    final AudioItem item;

    Audio269625TrackInfoLoadedCallback(Audio269625 audio, AudioItem item)
    {
        super();
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // Ended before any field is written.
        owner.finishTrackInfoLoad();
        owner.trackInfoTitle = item.title;
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            // A null info clears artist, album and year, so values from an earlier track are not
            // shown.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always empty on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.trackInfoShowing = true;
        // Here the views are updated before the dialog is prepared. The Audio269625ShowTrackInfoRunnable path does
        // the reverse.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);

        return;
    }
}
