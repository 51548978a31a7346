package com.dranenix.voicesofmlbb;

final class Audio573253TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audio573253 this$0;
   final AudioItem val$item;

   Audio573253TrackInfoLoadedCallback(Audio573253 this$0, AudioItem item) {
      this.this$0 = this$0;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Title and description always come from the item. Artist, album and year come from info, or
      // are empty strings when info is null.
      this.this$0.removeDialog(3);
      this.this$0.finishTrackInfoLoad();
      this.this$0.trackInfoTitle = this.val$item.title;
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared here.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshTrackInfoViews();
      // The flag is set before prepareTrackInfoDialog and showDialog run.
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
