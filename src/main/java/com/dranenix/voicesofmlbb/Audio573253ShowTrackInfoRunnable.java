/*
 * Runnable for Audio573253 that closes dialog 3, ends the load and shows dialog 2 filled from the
 * AudioItem without any looked-up track info.
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows only the item's title and description, with the other track fields empty.
 */
final class Audio573253ShowTrackInfoRunnable implements Runnable {
   final Audio573253 owner;
   final AudioItem item;

   Audio573253ShowTrackInfoRunnable(Audio573253 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.finishTrackInfoLoad();
      // Unlike the TrackInfoCallback path, prepareTrackInfoDialog runs here before the fields are set
      // and formatted.
      this.owner.prepareTrackInfoDialog();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // The views are refreshed only after all six fields hold this item's values, and
      // showingTrackInfo is set before showDialog(2).
      this.owner.refreshTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
