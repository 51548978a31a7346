/*
 * Callback for a finished lookup on one AudioItem. It drops dialog 3 and rewrites every trackInfo
 * field on the owner, taking title and uri from the item and the tags from TrackInfo or as empty
 * strings. It then refreshes the views, sets showingTrackInfo and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1614426380_016a3e17bbTrackInfoLoadedCallback implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled, and dialog 2 is shown only after
        // showingTrackInfo is set.
        owner.removeDialog(3);
	owner.finishTrackInfoLoad();
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year become empty strings rather than null.
        if(trackinfo != null)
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
        // Shoutcast is blank on both branches, and the description takes the item's uri rather
        // than its description.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.uri;
	// Called only after all six fields above are written, so the views get the new values.
	owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
	// Called after all info fields are assigned.
	owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audioplayer_1614426380_016a3e17bb owner;
    final AudioItem item;

    Audioplayer_1614426380_016a3e17bbTrackInfoLoadedCallback(Audioplayer_1614426380_016a3e17bb audioplayer_1614426380_016a3e17bb, AudioItem audioitem)
    {
	owner = audioplayer_1614426380_016a3e17bb;
	item = audioitem;
    }
}
