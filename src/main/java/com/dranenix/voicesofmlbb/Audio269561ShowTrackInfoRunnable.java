/*
 * Runnable for Audio269561's path without a lookup result: it removes dialog 3, resets the owner's
 * track info and prepares the dialog, then fills the shared fields and refreshes the view before
 * showing dialog 2.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fallback that shows dialog 2 with only the item's title and URL and blank tag fields.
 */
final class Audio269561ShowTrackInfoRunnable
        implements Runnable
{
    private final Audio269561 owner;
    private final AudioItem item;

    Audio269561ShowTrackInfoRunnable(com.dranenix.voicesofmlbb.Audio269561 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The dialog is prepared here before the fields are filled.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        // For this owner the description slot shows the item's uri rather than a description text.
        owner.trackInfoDescription = item.uri;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
