package com.dranenix.voicesofmlbb;

    final class Audio461394ShowTrackInfoRunnable implements Runnable {
    final Audio461394 this$0;
    final AudioItem val$item;

    Audio461394ShowTrackInfoRunnable(Audio461394 activity, AudioItem item) {
      this$0 = activity;
      val$item = item;
    }
    
    @Override
    public final void run() {
      this$0.removeDialog(3);
      this$0.finishTrackInfoLoad();
      this$0.prepareTrackInfoDialog();

      // Same fields as the track-info callback, but with every detail left empty. Only the title
      // and path come from the item.
      this$0.trackInfoTitle = val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.uri;
      this$0.refreshTrackInfoViews();
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
    }
  }
