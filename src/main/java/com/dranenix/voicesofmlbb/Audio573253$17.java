package com.dranenix.voicesofmlbb;

/**
 * Shows only the item's title and description, with the other track fields empty.
 */
final class Audio573253$17 implements Runnable {
   final Audio573253 this$0;
   final AudioItem val$item;

   Audio573253$17(Audio573253 this$0, AudioItem item) {
      this.this$0 = this$0;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.blankDialog();
      // Unlike the TrackInfoCallback path, createDialogCache runs here before the fields are set
      // and formatted.
      this.this$0.createDialogCache();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.formatDialog();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
