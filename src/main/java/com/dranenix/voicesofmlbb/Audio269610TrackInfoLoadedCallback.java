/*
 * Applies a finished TrackInfo lookup for one item to Audio269610. It closes dialog 3 and calls
 * finishTrackInfoLoad, sets the six track-info fields from the captured item and the TrackInfo,
 * refreshes the views and opens dialog 2.
 */
package com.dranenix.voicesofmlbb;

// Referenced classes of package com.dranenix.voicesofmlbb:
//            Audio269610, AudioItem, TrackInfo, TrackInfoCallback

final class Audio269610TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Audio269610 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        activity.removeDialog(3);
        // The lookup is ended first. The dialog is rebuilt from the new fields and opens at its
        // top.
        activity.finishTrackInfoLoad();
        activity.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if(trackinfo == null)
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        } else
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        }
        // Always cleared here, whatever the callback received.
        activity.trackInfoShoutcast = "";
        // The description always comes from the item, never from trackinfo.
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        // trackInfoShowing is set after refreshTrackInfoViews and before prepareTrackInfoDialog
        // and showDialog(2).
        activity.trackInfoShowing = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    /**
     * Fixes the activity and item, so onTrackInfo always fills the fields for this item.
     */
    Audio269610TrackInfoLoadedCallback(Audio269610 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
