/*
 * Turns a track-info lookup result for one AudioItem into dialog 2 on an Audio269590. Title and
 * description always come from the item, and artist, album and year come from the result.
 * Shoutcast is set to an empty string either way, and updateTrackInfo then refreshes the view from
 * those fields.
 */
package com.dranenix.voicesofmlbb;

final class Audio269590TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio269590 activity;
    final AudioItem item;

    Audio269590TrackInfoLoadedCallback(Audio269590 audio269590, AudioItem audioitem)
    {
        activity = audio269590;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The pending request is dismissed and cancelled before dialog 2 is shown.
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        // A null result clears artist, album and year so values from an earlier track are not
        // shown.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs after all six fields are assigned, so the refreshed view holds this track's values.
        activity.updateTrackInfo();
        // Set before updateControls so the controls reflect the open track info.
        activity.showingTrackInfo = true;
        activity.updateControls();
        activity.showDialog(2);
    }
}
