/*
 * Runnable that shows dialog 2 on Audio269625 with no metadata. After dropping dialog 3 and ending
 * the load, it resets the dialog and writes the item's title and description. It then blanks the
 * rest, refreshes and raises trackInfoShowing.
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows the track info dialog with only the item's own title and
 * description.
 */
final class Audio269625ShowTrackInfoRunnable implements Runnable
{
    final Audio269625 owner;
    final AudioItem item;

    Audio269625ShowTrackInfoRunnable(Audio269625 audio, AudioItem item)
    {
        // Explicit call to Object's constructor, with no effect beyond what Java inserts anyway.
        super();
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        // The dialog is prepared before the fields are set, unlike in Audio269625TrackInfoLoadedCallback.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are cleared, so only the item's title and description
        // show.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.trackInfoShowing = true;
        owner.showDialog(2);

        // Explicit return at the end of a void method; removing it changes nothing.
        return;
    }
}
