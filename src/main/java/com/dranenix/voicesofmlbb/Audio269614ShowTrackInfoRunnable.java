/*
 * Runnable that ends the owner's pending track-info load, resets the dialog, writes this item's
 * title and description into the owner's shared fields, refreshes the views and shows dialog 2 in
 * place of dialog 3.
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows dialog 2 with only title and description, leaving artist, album, year and shoutcast blank.
 */
final class Audio269614ShowTrackInfoRunnable
    implements Runnable
{

    final AudioItem audioItem;
    final Audio269614 owner;

    Audio269614ShowTrackInfoRunnable(Audio269614 audio269614, AudioItem audioitem)
    {
        this.owner = audio269614;
        this.audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        // Here this runs before the fields are set and showingTrackInfo is raised.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = audioItem.title;
        // Blanks are written rather than skipped because these fields live on the owner and would
        // otherwise keep the last track's values.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
