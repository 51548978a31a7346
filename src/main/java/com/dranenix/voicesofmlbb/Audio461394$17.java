package com.dranenix.voicesofmlbb;

    final class Audio461394$17 implements Runnable {
    final Audio461394 this$0;
    final AudioItem val$item;

    Audio461394$17(Audio461394 activity, AudioItem item) {
      this$0 = activity;
      val$item = item;
    }
    
    @Override
    public final void run() {
      this$0.removeDialog(3);
      Audio461394.access$4600(this$0);
      Audio461394.access$4800(this$0);

      // Same fields as the track-info callback, but with every detail left empty. Only the title
      // and path come from the item.
      this$0.infoTitle = val$item.title;
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
      this$0.infoComment = "";
      this$0.infoPath = val$item.path;
      Audio461394.access$4400(this$0);
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
    }
  }
