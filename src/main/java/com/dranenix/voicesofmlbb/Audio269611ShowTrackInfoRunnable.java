/*
 * Opens Audio269611's track-info dialog for one item when no TrackInfo is used, after closing
 * dialog 3 and calling finishTrackInfoLoad.
 */
package com.dranenix.voicesofmlbb;

final class Audio269611ShowTrackInfoRunnable implements Runnable
{
    final Audio269611 audio;
    final AudioItem item;

    Audio269611ShowTrackInfoRunnable(Audio269611 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    /**
     * Shows only the item's title and description. Every other field is cleared so nothing from an
     * earlier item is shown.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.finishTrackInfoLoad();
        // Here the dialog scroll is reset before mShowingTrackInfo becomes true.
        audio.prepareTrackInfoDialog();
        audio.mTrackInfoTitle = item.title;
        
        audio.mTrackInfoArtist = "";
        audio.mTrackInfoAlbum = "";
        audio.mTrackInfoYear = "";
        audio.mTrackInfoShoutcast = "";
        audio.mTrackInfoDescription = item.description;
        
        // Views are updated after all six fields are written, so they show this item.
        audio.updateTrackInfoViews();
        audio.mShowingTrackInfo = true;
        
        // Dialog 2 opens last, after mShowingTrackInfo is set.
        audio.showDialog(2);
    }
}
