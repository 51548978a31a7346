/*
 * Opens Audio269610's track-info dialog for one item without TrackInfo data. Only the item's title
 * and description are filled, and every other track-info field is set to an empty string.
 */
package com.dranenix.voicesofmlbb;

// Referenced classes of package com.dranenix.voicesofmlbb:
//            Audio269610, AudioItem

final class Audio269610ShowTrackInfoRunnable
    implements Runnable
{

    final Audio269610 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Shows the track info with only title and description from the item and every other field
        // empty.
        activity.removeDialog(3);
        activity.finishTrackInfoLoad();
        // Unlike the TrackInfo callback, the dialog scroll is reset before the dialog is rebuilt.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views are refreshed after all six fields are set, and trackInfoShowing is raised just
        // before showDialog(2).
        activity.refreshTrackInfoViews();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }

    /**
     * Both fields are fixed here, so run always uses this item.
     */
    Audio269610ShowTrackInfoRunnable(Audio269610 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
