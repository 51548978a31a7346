package com.dranenix.voicesofmlbb;

final class Audio269641ShowTrackInfoRunnable implements Runnable {
   final Audio269641 this$0;
   final AudioItem val$element;

   Audio269641ShowTrackInfoRunnable(Audio269641 audio, AudioItem item) {
	   this.this$0 = audio;
      this.val$element = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.finishTrackInfoLoad();
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$element.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$element.description;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
