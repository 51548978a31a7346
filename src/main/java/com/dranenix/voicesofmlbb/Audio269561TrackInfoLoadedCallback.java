/*
 * TrackInfoCallback for Audio269561 that turns a lookup result, or null, into dialog 2: the title
 * comes from the item and the description slot from item.uri, while artist, album and year come
 * from the result. Shoutcast is always blank, and prepareTrackInfoDialog runs only after the view
 * has been refreshed.
 */
package com.dranenix.voicesofmlbb;

final class Audio269561TrackInfoLoadedCallback
        implements TrackInfoCallback
{
    private final Audio269561 owner;
    private final AudioItem item;

    Audio269561TrackInfoLoadedCallback(com.dranenix.voicesofmlbb.Audio269561 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and every track field reset first, so nothing from an earlier track
        // survives.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year become empty strings, never null.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        // The description slot shows item.uri for this owner, the same as in its show runnable.
        owner.trackInfoDescription = item.uri;
        owner.refreshTrackInfoView();
        // Set after the view refresh and before the dialog is prepared and shown.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
