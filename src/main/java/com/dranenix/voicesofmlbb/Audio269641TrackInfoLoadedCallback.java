package com.dranenix.voicesofmlbb;

final class Audio269641TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audio269641 this$0;
   final AudioItem val$element;

   Audio269641TrackInfoLoadedCallback(Audio269641 audio, AudioItem item) {
	   this.this$0 = audio;
      this.val$element = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed first; dialog 2 opens only after every field below is set.
      this.this$0.removeDialog(3);
      this.this$0.finishTrackInfoLoad();
      this.this$0.trackInfoTitle = this.val$element.title;
      // A null result still opens the dialog, with artist, album and year blanked so values from
      // an earlier track do not remain.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$element.description;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
