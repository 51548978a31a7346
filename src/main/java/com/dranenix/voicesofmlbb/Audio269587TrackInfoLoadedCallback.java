/*
 * TrackInfoCallback for Audio269587: it removes dialog 3 and clears pending state, writes title
 * and description from the item and artist, album and year from the result, and always blanks
 * shoutcast. Here prepareTrackInfoDialog runs after the fields, the view refresh and the
 * showingTrackInfo flag, whereas the show runnable prepares the dialog before filling the fields.
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows dialog 2 with track info for one item after dismissing dialog 3.
 */
final class Audio269587TrackInfoLoadedCallback implements TrackInfoCallback
{

final Audio269587 activity;
final AudioItem item;
	   
Audio269587TrackInfoLoadedCallback (Audio269587 audio269587, AudioItem audioItem)
{
    activity = audio269587;
    item = audioItem;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo)
{
       activity.removeDialog(3);
       activity.clearPendingState();
       activity.trackInfoTitle = item.title;
       // With no trackInfo, artist, album and year are blanked so values from an earlier item
       // don't linger.
       if(trackInfo != null)
       {
           activity.trackInfoArtist = trackInfo.artist;
           activity.trackInfoAlbum = trackInfo.album;
           activity.trackInfoYear = trackInfo.year;
       } else
       {
           activity.trackInfoArtist = "";
           activity.trackInfoAlbum = "";
           activity.trackInfoYear = "";
       }
       // Shoutcast is set blank whatever trackInfo holds.
       activity.trackInfoShoutcast = "";
       activity.trackInfoDescription = item.description;
       // The fields are set and the view refreshed before showDialog(2), so the dialog shows this
       // item.
       activity.refreshTrackInfoView();
       activity.showingTrackInfo = true;
       activity.prepareTrackInfoDialog();
       activity.showDialog(2);
}
}
