/*
 * Used when no downloaded details apply to an Audio450610. It ends the pending load, closes dialog
 * 3 and fills the owner's track fields from the item alone before showing dialog 2.
 */
package com.dranenix.voicesofmlbb;

/**
 * Runnable that opens dialog 2 with only the item's title and description.
 */
final class Audio450610ShowTrackInfoRunnable
implements Runnable
{
   final AudioItem item;
   final Audio450610 owner;

   Audio450610ShowTrackInfoRunnable(Audio450610 audio, AudioItem audioItem)
   {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      owner.finishTrackInfoLoad();
      // The dialog is prepared here before any field is set, the reverse of the loaded callback.
      owner.prepareTrackInfoDialog();
      owner.trackTitle = item.title;
      // Metadata fields are blanked so nothing from a previous track shows.
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
      owner.trackShoutcast = "";
      owner.trackDescription = item.description;
      owner.refreshTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
