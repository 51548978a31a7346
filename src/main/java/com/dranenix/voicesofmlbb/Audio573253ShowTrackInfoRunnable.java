package com.dranenix.voicesofmlbb;

/**
 * Shows only the item's title and description, with the other track fields empty.
 */
final class Audio573253ShowTrackInfoRunnable implements Runnable {
   final Audio573253 this$0;
   final AudioItem val$item;

   Audio573253ShowTrackInfoRunnable(Audio573253 this$0, AudioItem item) {
      this.this$0 = this$0;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.finishTrackInfoLoad();
      // Unlike the TrackInfoCallback path, prepareTrackInfoDialog runs here before the fields are set
      // and formatted.
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
