/*
 * Callback tied to one outer screen and one AudioItem for a finished metadata lookup. It drops
 * dialog 3, calls finishTrackInfoLoad and writes title and uri from the item and year, artist and
 * album from TrackInfo. It then refreshes the views and prepares and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the track info fields for the item and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1627147175_f8c48fbfa9TrackInfoLoadedCallback implements TrackInfoCallback
{
	Audioplayer_1627147175_f8c48fbfa9  outer;
	AudioItem item;

    Audioplayer_1627147175_f8c48fbfa9TrackInfoLoadedCallback(Audioplayer_1627147175_f8c48fbfa9  audioplayer_1627147175_f8c48fbfa, AudioItem audioItem )
    {
    super();
    
    outer = audioplayer_1627147175_f8c48fbfa;
    item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        // Called before any field is written, the same order the fallback Runnable uses.
        outer.finishTrackInfoLoad();
        outer.trackInfoTitle = item.title;
        // A missing TrackInfo leaves the tag fields as empty strings rather than null.
        if (trackInfo != null)
        {
            outer.trackInfoYear = trackInfo.year;
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
        } else
        {
            outer.trackInfoYear = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
        }
        // Shoutcast is blank on both branches, and the description takes the item's uri, not its
        // description.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.uri;
        outer.refreshTrackInfoViews();
        // Set before prepareTrackInfoDialog and showDialog, so both see the info as loaded.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
