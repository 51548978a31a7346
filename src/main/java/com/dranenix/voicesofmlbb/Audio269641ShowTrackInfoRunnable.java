/*
 * Shows Audio269641's dialog 2 for one AudioItem using only its title and description. Artist,
 * album, year and shoutcast are set to empty strings so that values from an earlier track do not
 * remain. The dialog is prepared before the fields are written.
 */
package com.dranenix.voicesofmlbb;

final class Audio269641ShowTrackInfoRunnable implements Runnable {
   final Audio269641 owner;
   final AudioItem element;

   Audio269641ShowTrackInfoRunnable(Audio269641 audio, AudioItem item) {
	   this.owner = audio;
      this.element = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.finishTrackInfoLoad();
      this.owner.prepareTrackInfoDialog();
      this.owner.trackInfoTitle = this.element.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.element.description;
      this.owner.refreshTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
